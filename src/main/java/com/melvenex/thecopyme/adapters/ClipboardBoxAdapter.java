/*
 * Shows a list of ClipboardBox entries as RecyclerView rows and gives each row's button an action
 * chosen by the entry's DataType. onCreateViewHolder inflates a row, and ViewHolder caches its
 * child views. onBindViewHolder fills the text fields and calls initCopyButton, which sets the
 * icon and a click listener. That listener copies text to the clipboard and shows a snackbar,
 * opens a link, or queues a download. The list, context and coordinator layout are kept from
 * construction, and the list is read by position on every bind.
 */
package com.melvenex.thecopyme.adapters;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvenex.thecopyme.R;
import com.melvenex.thecopyme.models.ClipboardBox;
import com.melvenex.thecopyme.models.DataType;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class ClipboardBoxAdapter extends RecyclerView.Adapter<ClipboardBoxAdapter.ViewHolder> {

    /**
     * Kept as the same reference the caller passed, so getItemCount and onBindViewHolder always
     * see the caller's current list.
     */
    private List<ClipboardBox> mClipboardBoxes;
    private Context context;

    /**
     * Anchor view for the copy confirmation; showCopiedSnackbar needs it attached to a visible
     * hierarchy when a text row is clicked.
     */
    private CoordinatorLayout coordinatorLayout;

    public ClipboardBoxAdapter(List<ClipboardBox> clipboardBoxes, Context context, CoordinatorLayout coordinatorLayout) {
        mClipboardBoxes = clipboardBoxes;
        this.context = context;
        this.coordinatorLayout = coordinatorLayout;
    }

    /**
     * Child views are looked up once per inflated row, so rebinding a recycled row skips the
     * findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView clipboardContent;
        public TextView deviceView;
        public TextView publishedDate;
        public RelativeLayout copyBoxBtn;
        public ImageView copyBoxIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            clipboardContent = itemView.findViewById(R.id.clipboardContent);
            deviceView = itemView.findViewById(R.id.deviceView);
            publishedDate = itemView.findViewById(R.id.publishedDate);
            copyBoxBtn = itemView.findViewById(R.id.copyBoxBtn);
            copyBoxIcon = itemView.findViewById(R.id.copyBoxIcon);
        }

    }

    @NonNull
    @Override
    public ClipboardBoxAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing the parent with attachToRoot false gives the row layout params from the parent,
        // while RecyclerView does the actual attaching itself.
        View clipboardBoxView = inflater.inflate(R.layout.clipboard_box, parent, false);
        ViewHolder viewHolder = new ViewHolder(clipboardBoxView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ClipboardBoxAdapter.ViewHolder viewHolder, int position) {
        ClipboardBox clipboardBox = mClipboardBoxes.get(position);

        TextView textView = viewHolder.clipboardContent;

        // File entries show their extra because their content is the URI that handleDownloadFile
        // downloads, while the extra also becomes the download's title.
        if (clipboardBox.getType() == DataType.file) {
            textView.setText(clipboardBox.getExtra());
        } else {
            textView.setText(clipboardBox.getContent());
        }
        viewHolder.deviceView.setText(clipboardBox.getDevice());
        viewHolder.publishedDate.setText(clipboardBox.getDateTime());

        // A new listener is set on every bind, so a recycled row never keeps the previous entry's
        // action.
        initCopyButton(viewHolder.copyBoxBtn, viewHolder.copyBoxIcon, clipboardBox);

    }

    @Override
    public int getItemCount() {
        return mClipboardBoxes.size();
    }


    /**
     * Puts the entry's content on the system clipboard as plain text; the null check skips the
     * copy when the service is unavailable.
     */
    private void handleCopyText(ClipboardBox clipboardBox) {
        ClipboardManager clipboard = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData copyClip = ClipData.newPlainText("TheCopyMeData", clipboardBox.getContent());
        if (clipboard != null) clipboard.setPrimaryClip(copyClip);
        showCopiedSnackbar();
    }

    /**
     * Sends the content as a VIEW intent, so any app that handles that URI opens it, such as a
     * browser for an http link; startActivity throws if no app can handle it.
     */
    private void handleCopyUrl(ClipboardBox clipboardBox) {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clipboardBox.getContent()));
        context.startActivity(browseIntent);
    }

    /**
     * Queues the content URI with the system download manager and returns at once; the
     * notification stays after completion, and the file is hidden from the Downloads app list.
     */
    private void handleDownloadFile(ClipboardBox clipboardBox) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(clipboardBox.getContent());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(clipboardBox.getExtra());
        request.setDescription("Downloading");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(false);
        downloadManager.enqueue(request);
    }

    /**
     * Maps text to a copy icon and clipboard copy, url to a web icon and opening the link, and
     * file to a download icon and a queued download; each listener captures the entry bound at
     * this moment.
     */
    private void initCopyButton(RelativeLayout copyBoxBtn, ImageView imageView, ClipboardBox clipboardBox) {
        switch (clipboardBox.getType()) {
            case text:
                imageView.setImageResource(R.drawable.ic_copy);
                copyBoxBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleCopyText(clipboardBox);
                    }
                });
                break;

            case url:
                imageView.setImageResource(R.drawable.ic_web);
                copyBoxBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleCopyUrl(clipboardBox);
                    }
                });
                break;

            case file:
                imageView.setImageResource(R.drawable.ic_download);
                copyBoxBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleDownloadFile(clipboardBox);
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Restyles the snackbar by finding its text view through the Material snackbar_text id, then
     * making the text bold and setting the text and background colors.
     */
    private void showCopiedSnackbar() {

        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, "Text Copied to Clipboard.", Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        TextView tv = snackbarView.findViewById(R.id.snackbar_text);
        tv.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.snake_bar_white));
        snackbar.show();
    }
}
