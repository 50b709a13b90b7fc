/*
 * Screen shown when content is shared into the app. onCreate reads the share intent's MIME type,
 * fills the preview labels and wires the send button for text, links or files. Text and links are
 * encrypted with SimpleEncryptionService and sent through CloudAPIService; a file is first
 * uploaded to Firebase Storage, and its download URL is then sent the same way together with the
 * file name. The activity itself is the NetworkResultCallback for those sends: it swaps the send
 * icon and progress bar, and closes itself 1.5 seconds after a success.
 */
package com.melvenex.thecopyme.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.melvenex.thecopyme.R;
import com.melvenex.thecopyme.models.DataType;
import com.melvenex.thecopyme.service.APIService;
import com.melvenex.thecopyme.service.CloudAPIService;
import com.melvenex.thecopyme.service.OrientationService;
import com.melvenex.thecopyme.service.ScreenOrientationService;
import com.melvenex.thecopyme.service.callback.NetworkResultCallback;
import com.melvenex.thecopyme.service.security.EncryptionService;
import com.melvenex.thecopyme.service.security.SimpleEncryptionService;
import com.melvenex.thecopyme.util.FileInspector;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.UUID;

public class ShareCopyActivity extends AppCompatActivity implements NetworkResultCallback {

    private TextView content;
    private TextView contentHeader;
    private TextView contentType;
    /**
     * The send area is a RelativeLayout used as the button; sendIcon and progressBar swap
     * visibility while a request runs.
     */
    private RelativeLayout button;
    private ProgressBar progressBar;
    private ImageView sendIcon;

    private EncryptionService encryptionService;
    private APIService apiService;
    /**
     * Created along with the activity on the main thread, so finishRunnable runs on the main
     * looper.
     */
    private Handler finishHandler = new Handler();
    /**
     * Closes the screen; success() posts it with a delay.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_copy_activity);
        content = findViewById(R.id.content);
        contentType = findViewById(R.id.contentType);
        contentHeader = findViewById(R.id.contentHeading);
        button = findViewById(R.id.shareSendBtn);
        progressBar = findViewById(R.id.progressBar);
        sendIcon = findViewById(R.id.nextIcon);

        apiService = new CloudAPIService();

        Intent intent = getIntent();

        // Hidden until a send starts; fail and noConnection hide it again.
        progressBar.setVisibility(View.GONE);

        encryptionService = new SimpleEncryptionService();
        // figure out what to do based on the intent type
        if (intent.getType().startsWith("text/")) {
            // Text shares arrive in EXTRA_TEXT. If it is missing, startsWith in processContent
            // throws NullPointerException, which the catch turns into an error dialog instead of a
            // crash.
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            try {
                processContent(sharedText);
            } catch (NullPointerException e) {
                showErrorMsg("There is problem with content you copied.");
            }

        } else if (intent.getType().startsWith("image/")) {
            // Image, video, PDF and zip shares differ only in their label text; each goes through
            // processFile and is uploaded as a file. Any other MIME type sets no click listener,
            // so the button does nothing.
            contentHeader.setText("File Path");
            contentType.setText("Image");
            processFile(intent);
        } else if (intent.getType().startsWith("video/")) {
            contentHeader.setText("File Path");
            contentType.setText("Video");
            processFile(intent);
        } else if (intent.getType().startsWith("application/pdf")) {
            contentHeader.setText("File Path");
            contentType.setText("PDF Document");
            processFile(intent);
        } else if (intent.getType().startsWith("application/zip")) {
            contentHeader.setText("File Path");
            contentType.setText("Compressed");
            processFile(intent);
        }

        // Locks the screen to portrait or landscape according to the R.bool.portrait resource.
        OrientationService orientationService = new ScreenOrientationService();
        orientationService.manageScreen(this, this);

        getSupportActionBar().hide();
    }

    /**
     * Reads the file Uri from EXTRA_STREAM and shows its name through FileInspector before the
     * null check. When the Uri is null, no listener is set and the button does nothing.
     */
    public void processFile(Intent intent) {
        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        FileInspector fileInspector = new FileInspector();
        content.setText(fileInspector.getFileName(this, fileUri));

        if (fileUri != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The spinner replaces the icon until a callback or the upload's failure
                    // listener restores it.
                    sendIcon.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    uploadFiles(fileUri);
                }
            });
        }
    }

    /**
     * Anything starting with "http" counts as a link, labelled a YouTube link when it contains
     * youtu.be or youtube.com; everything else is plain text. Both kinds are encrypted at click
     * time and sent with a null file name, differing only in DataType.
     */
    public void processContent(String contentString) {
        if (contentString.startsWith("http")) {
            if (contentString.contains("youtu.be") || contentString.contains("youtube.com")) {
                contentHeader.setText("Video Link");
                contentType.setText("Youtube Link");
            } else {
                contentHeader.setText("Link");
                contentType.setText("Web Link");
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendIcon.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    apiService.addClipboardDataText(encryptionService.encrypt(contentString), DataType.url, null, ShareCopyActivity.this);
                }
            });
        } else {
            contentHeader.setText("Content");
            contentType.setText("Text");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendIcon.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    apiService.addClipboardDataText(encryptionService.encrypt(contentString), DataType.text, null, ShareCopyActivity.this);
                }
            });
        }

        // The preview is capped: a 500-char text shows its first 399 chars plus "...", while a
        // text of exactly 400 chars is shown whole. The full string is still what gets sent.
        if (contentString.length() > 400) {
            content.setText(contentString.substring(0, 399) + "...");
        } else {
            content.setText(contentString);
        }
    }

    /**
     * View changes go through runOnUiThread so they run on the main thread whichever thread the
     * API service calls back on.
     */
    @Override
    public void success() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                sendIcon.setVisibility(View.VISIBLE);

                sendIcon.setImageResource(R.drawable.ic_share_success);

                // Leaves the success icon visible for 1500 ms before finish closes the screen.
                finishHandler.postDelayed(finishRunnable, 1500);
            }
        });


    }

    @Override
    public void fail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The click listener stays in place, so the user can send again after closing the
                // dialog.
                sendIcon.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                showErrorMsg("There is some invalid characters in the clipboard content. Select proper content and try again!.");
            }
        });

    }

    @Override
    public void noConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendIcon.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                showErrorMsg("No Internet. Please check your internet connection and try again!.");
            }
        });

    }

    @Override
    public void authExpired() {
        showErrorMsg("Authentication Expired. Please login and try again!.");
    }

    private void showErrorMsg(String msg) {
        showErrorMsg(this, msg);
    }

    /**
     * Builds a titleless, non-cancelable dialog from the error_dialog layout, so back presses and
     * outside taps don't close it; only its button dismisses it. Being static, it works with any
     * activity passed in.
     */
    public static void showErrorMsg(Activity activity, String msg) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.error_dialog);

        TextView textView = dialog.findViewById(R.id.text_dialog);
        textView.setText(msg);

        Button button = dialog.findViewById(R.id.btn_dialog);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Every file kind is stored under the images/ prefix. Firebase Task listeners added without an
     * executor run on the main thread, which is why they update views directly.
     */
    private void uploadFiles(Uri fileUri) {
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        FileInspector fileInspector = new FileInspector();

        final String fileName = fileInspector.getFileName(this, fileUri);

        if (fileUri != null) {
            // A random UUID in the path keeps files with the same name apart.
            final StorageReference fileShareRef = storageRef.child("images/" + UUID.randomUUID() + "/" + fileName);
            // Also the failure of getting the download address after the upload.
            final OnFailureListener failureListener = new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    sendIcon.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    showErrorMsg("File Upload Fail.");
                }
            };
            // The steps run in order: getDownloadUrl starts only after putFile succeeds. The
            // encrypted URL, not the file, is what reaches the API service.
            fileShareRef.putFile(fileUri)
                    .addOnFailureListener(failureListener)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            fileShareRef.getDownloadUrl().addOnFailureListener(failureListener).addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    // The outcome comes back through this activity's success,
                                    // fail, noConnection or authExpired.
                                    apiService.addClipboardDataText(encryptionService.encrypt(uri.toString()), DataType.file, fileName, ShareCopyActivity.this);
                                }
                            });
                        }
                    });
        }
    }
}
