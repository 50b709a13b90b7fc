/*
 * Shows the user's shared clipboard as a list, lets them add typed text or upload a file whose
 * download address becomes an entry, and keeps the list current by polling the server. Typed text
 * is encrypted and sent through apiService, and a local item is put at the top of clipboardItems
 * straight away. Fetches rebuild clipboardItems from decrypted server entries, and the adapter
 * redraws on the UI thread. The isPendingAction flag is shared by sends, fetches and the 10-second
 * refreshRunnable, which skips its fetch while the flag is set. A lost connection stops that loop
 * and disables input; reconnectRunnable then polls a ping until one succeeds, which restores input
 * and the loop, while file sharing runs from showFileOpenDialog through the chooser,
 * onActivityResult, uploadFiles and addFileToClipboard.
 */
package com.melvenex.thecopyme.ui.clipboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvenex.thecopyme.R;
import com.melvenex.thecopyme.SplashScreen;
import com.melvenex.thecopyme.adapters.ClipboardBoxAdapter;
import com.melvenex.thecopyme.handler.AuthExpiredUserHandler;
import com.melvenex.thecopyme.models.ClipboardBox;
import com.melvenex.thecopyme.models.DataType;
import com.melvenex.thecopyme.service.APIService;
import com.melvenex.thecopyme.service.CloudAPIService;
import com.melvenex.thecopyme.service.callback.NetworkDataDeliveryCallback;
import com.melvenex.thecopyme.service.callback.NetworkResultCallback;
import com.melvenex.thecopyme.service.security.EncryptionService;
import com.melvenex.thecopyme.service.security.SimpleEncryptionService;
import com.melvenex.thecopyme.util.FileInspector;
import com.melvenex.thecopyme.util.KeyboardUtils;
import com.melvenex.thecopyme.util.TimeDiffConverter;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Registered as the swipe layout's refresh listener and as the input's TextWatcher, so those views
 * call onRefresh and onTextChanged directly.
 */
public class ClipboardFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, TextWatcher {

    private EditText clipboardInput;
    private LinearLayout copyBottomBar;
    private RelativeLayout copyButton, fileButton;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private EncryptionService encryptionService;
    private APIService apiService;
    private SharedPreferences sharedPreferences;
    private ArrayList<ClipboardBox> clipboardItems;
    private CoordinatorLayout coordinatorLayout;
    private ClipboardBoxAdapter adapter;
    /**
     * One shared LayoutParams with width MATCH_PARENT and height 0, so its weight alone sets the
     * bottom bar's height; the keyboard listener and onTextChanged both change the weight and
     * re-apply the object.
     */
    private LinearLayout.LayoutParams params;
    /**
     * Picks which weight table onTextChanged uses; set only by the keyboard toggle listener.
     */
    private boolean isKeyboardActive = false;
    /**
     * Read once in onCreateView from the "autoRefresh" preference, so a changed preference takes
     * effect only when the view is created again.
     */
    private Boolean isRefreshEnabled = false;
    /**
     * True while a send or silent fetch is outstanding; refreshRunnable will not start another
     * fetch until a callback clears it.
     */
    private boolean isPendingAction = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, which is
     * where refreshRunnable will run.
     */
    private Handler refreshHandler = new Handler();
    private Dialog fileOpenDialog;
    /**
     * Holds a chosen file only after onActivityResult accepts its size; null makes the send button
     * do nothing.
     */
    private Uri selectedFile;
    /**
     * Captured at the end of onCreateView and used by network callbacks to hop onto the UI thread
     * with runOnUiThread.
     */
    private Activity activity;

    /**
     * Reposts itself every 10 seconds whether or not it fetched, so the loop only ends through
     * removeCallbacks in onPause or showNoConnectionSnake. Example: enabled and idle, a tick
     * starts a silent fetch and sets the flag; later ticks skip until that fetch's onSuccess or
     * onFail clears it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRefreshEnabled && !isPendingAction) {
                performOnRefresh(true);
                isPendingAction = true;
            }
            //Refresh data after 10 sec
            refreshHandler.postDelayed(this, 10 * 1000);

        }
    };

    /**
     * Inflates the layout, builds the API and encryption services, binds the list and installs the
     * input, keyboard and button listeners; the first fetch is left to onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_clipboard, container, false);

        clipboardInput = root.findViewById(R.id.clipboardInput);
        copyBottomBar = root.findViewById(R.id.copyInputBottomBar);
        copyButton = root.findViewById(R.id.copyBtn);
        recyclerView = root.findViewById(R.id.recyclerView);
        apiService = new CloudAPIService();
        swipeLayout = root.findViewById(R.id.swipe_layout);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        swipeLayout.setOnRefreshListener(this);
        coordinatorLayout = root.findViewById(R.id.coordinator);
        fileButton = root.findViewById(R.id.imageButton);
        encryptionService = new SimpleEncryptionService();


        // The spinner is shown from the start and is switched off only by the callbacks of
        // performOnRefresh.
        swipeLayout.setRefreshing(true);
        clipboardInput.addTextChangedListener(this);

        clipboardItems = new ArrayList<>();

        // The adapter is given this same list object, so later clear/add calls followed by
        // notifyDataSetChanged are what it displays; replacing the list with a new object would
        // leave the adapter on the old one.
        adapter = new ClipboardBoxAdapter(clipboardItems, getContext(), coordinatorLayout);
        recyclerView.setAdapter(adapter);

        // The tablet boolean resource chooses a three-column grid; otherwise a single vertical
        // list is used.
        if(getResources().getBoolean(R.bool.tablet)){
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        //Copy click event
        copyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String content = clipboardInput.getText().toString();

                // Whitespace-only input is ignored: "   " trims to length 0, so nothing is sent
                // and the box is not cleared.
                if(content.trim().length() > 0){
                    // Only the encrypted form goes to the server; performOnRefresh decrypts it
                    // again, while the plain content is kept for the local list item.
                    final String encryptedContent = encryptionService.encrypt(content);

                    clipboardInput.setText("");
                    // Blocks the auto-refresh fetch so the list is not rebuilt while this send is
                    // still in flight.
                    isPendingAction = true;

                    //Send data to API
                    apiService.addClipboardDataText(encryptedContent, DataType.text, null, new NetworkResultCallback() {
                        @Override
                        public void success() {
                            showCopiedSnake(getContext());
                            isPendingAction = false;
                        }

                        @Override
                        public void fail() {
                            showInvalidSnake(getContext());
                            isPendingAction = false;
                        }

                        @Override
                        public void noConnection() {
                            isPendingAction = false;
                            showNoConnectionSnake(getContext());
                        }

                        @Override
                        public void authExpired() {
                            // An expired login sends the user back to SplashScreen and closes the
                            // hosting activity.
                            Intent intent = new Intent(getActivity(), SplashScreen.class);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                        }
                    });

                    // The local item is added as soon as the request is issued, before any
                    // callback, with placeholder device and time labels; the next fetch replaces
                    // the whole list with the server's entries.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Update the clipboard list
                            ClipboardBox clipboardBox = new ClipboardBox(content, "android/mobile", "one second ago", DataType.text, null);
                            clipboardItems.add(0, clipboardBox);
                            adapter.notifyDataSetChanged();

                        }
                    });

                }
            }
        });

        // Preferences come from the private "mypref" file; a missing "autoRefresh" key counts as
        // enabled.
        sharedPreferences = getContext().getSharedPreferences("mypref", Context.MODE_PRIVATE);
        isRefreshEnabled = sharedPreferences.getBoolean("autoRefresh", true);

        //EditText dynamic weight
        params.weight = 2;

        //Add Keyboard toggle listener to dynamically adjust textarea height
        KeyboardUtils.addKeyboardToggleListener(getActivity(), new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                // Showing the keyboard doubles the weight and hiding it halves it. Example: weight
                // 2 becomes 4 when shown and 2 again when hidden; starting from 1, hiding gives
                // 0.5, which the check below raises to 1.
                if(isVisible){
                    isKeyboardActive = true;
                    params.weight = params.weight * 2;
                    copyBottomBar.setLayoutParams(params);
                }else{
                    isKeyboardActive = false;
                    params.weight = params.weight / 2;
                    copyBottomBar.setLayoutParams(params);
                }

                // Keeps the bar at least weight 1 so repeated hides cannot shrink it toward zero.
                if(params.weight < 1){
                    params.weight = 1;
                    copyBottomBar.setLayoutParams(params);
                }
            }
        });

        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileOpenDialog();
            }
        });

        // Set last, so any callback that reaches for activity depends on onCreateView having
        // finished.
        activity = getActivity();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Each return to the foreground does a visible fetch with the spinner, then starts the silent
     * loop whose first tick is 10 seconds later.
     */
    @Override
    public void onResume() {
        super.onResume();
        onRefresh();
        refreshHandler.postDelayed(refreshRunnable, 10 * 1000);
    }

    /**
     * Stops both polling loops while the fragment is paused; the reconnect loop is started again
     * only by showNoConnectionSnake.
     */
    @Override
    public void onPause() {
        super.onPause();
        refreshHandler.removeCallbacks(refreshRunnable);
        reconnectHandler.removeCallbacks(reconnectRunnable);
    }

    @Override
    public void onRefresh() {
        performOnRefresh(false);
    }

    /**
     * Fetches all entries and, on success, rebuilds clipboardItems in the server's array order,
     * each object giving one item. Every "data" value is decrypted, "timeStamp" is parsed as a
     * long and turned into a relative label, and "type" goes through DataType.valueOf. An unknown
     * type name or a non-numeric timestamp throws out of onSuccess before the list is complete.
     */
    public void performOnRefresh(final boolean isSilent){
        apiService.fetchClipboardData(new NetworkDataDeliveryCallback() {
            @Override
            public void onSuccess(JsonNode jsonNode) {
                // The old items are dropped first, so an empty array leaves an empty list; the
                // adapter only redraws after notifyDataSetChanged below.
                clipboardItems.clear();
                // Example: an array of two objects yields two ClipboardBox items at positions 0
                // and 1, matching the server order.
                for(int i = 0; i < jsonNode.size(); i++){
                    //Data communicating to the server are encrypted text
                    //In order to read the content do the decryption
                    String data = encryptionService.decrypt(jsonNode.get(i).get("data").asText());
                    String device = jsonNode.get(i).get("device").asText();
                    String timeStamp = jsonNode.get(i).get("timeStamp").asText();
                    String dataType = jsonNode.get(i).get("type").asText();
                    // For file entries this carries the file name that addFileToClipboard sends as
                    // its extra argument.
                    String extra = jsonNode.get(i).get("extra").asText();

                    // valueOf needs the exact enum constant name, so the server's "type" string
                    // must match a DataType name case for case.
                    DataType type = DataType.valueOf(dataType);

                    //Convert timestamp to normal readable string
                    timeStamp = TimeDiffConverter.getDisplayableTime(Long.parseLong(timeStamp));

                    //Create ClipboardBox object for each response
                    ClipboardBox clipboardBox = new ClipboardBox(data, device, timeStamp, type, extra);

                    clipboardItems.add(clipboardBox);
                }
                // The fetch has ended, an empty list too, so the auto-refresh loop fetches again.
                isPendingAction = false;

                // Only a NullPointerException while posting to the UI thread is caught and logged;
                // the list has already been rebuilt by then.
                try{
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Notify ui changes to the adapter
                            adapter.notifyDataSetChanged();
                            swipeLayout.setRefreshing(false);
                        }
                    });
                }catch (NullPointerException ex){
                    Log.e("Constraints", ex.getMessage());
                }
            }

            // A failed fetch keeps the current items, releases the auto-refresh flag and stops the
            // spinner.
            @Override
            public void onFail() {
                isPendingAction = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                    }
                });
            }

            // isPendingAction is left as it is here; the onRefresh that follows reconnection
            // clears it when its fetch succeeds or fails.
            @Override
            public void noConnection() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                        showNoConnectionSnake(getContext());
                    }
                });
            }

            // Handing off to AuthExpiredUserHandler with both the context and the activity.
            @Override
            public void authExpired() {
                AuthExpiredUserHandler handler = new AuthExpiredUserHandler();
                handler.handle(getContext(), getActivity());
            }
        });
    }

    private Handler reconnectHandler = new Handler();
    /**
     * Polls connectivity every 2 seconds until isConnected reports success. Because a check only
     * reads a ping that an earlier call started, the first call starts a ping and returns false;
     * the earliest success comes on the next call, about 3 seconds after the no-connection
     * snackbar (1 s first delay plus 2 s).
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // On success the runnable does not repost itself; showReconnectionSnake restarts
                // the refresh loop and onRefresh reloads the list.
                if (isConnected() ){
                    showReconnectionSnake(getContext());
                    onRefresh();
                } else
                    reconnectHandler.postDelayed(this, 2000);
            } catch (IOException e) {
                // A failure to start ping counts as still offline and is simply retried 2 seconds
                // later.
                reconnectHandler.postDelayed(this, 2000);
            }
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Sets the bar's weight from the input's line count and keyboard state. With the keyboard
     * shown: under 3 lines gives 2, 3 lines gives 3, 4 or more gives 4; hidden: 1, 1.5 and 2. Each
     * hidden value is half the shown one, so the keyboard listener's halving on hide lands on the
     * matching row, e.g. 5 lines with the keyboard gives 4, and hiding it gives 2.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Before the first layout the count can be 0, which falls into the smallest weight.
        int lines = clipboardInput.getLineCount();

        if(isKeyboardActive){
            if(lines < 3){
                params.weight = 2;
            }else if(lines < 4){
                params.weight = 3;
            }else{
                params.weight = 4;
            }
        }else{
            if(lines < 3){
                params.weight = 1;
            }else if(lines < 4){
                params.weight = 1.5f;
            }else{
                params.weight = 2;
            }
        }

        copyBottomBar.setLayoutParams(params);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Red bold text on a white bar for a long duration, then a fresh fetch so any locally added
     * item from a failed send is replaced by the server's list.
     */
    private void showInvalidSnake(Context context){
        // Create snackbar
        Snackbar snackbar = Snackbar.make(coordinatorLayout, "Invalid Content. Please Try Again!.", Snackbar.LENGTH_LONG);

        // Get the Snackbar's view
        View snackbarView = snackbar.getView();

        // Get the TextView inside the SnackBar view
        TextView tv = snackbarView.findViewById(R.id.snackbar_text);

        // Set the text color of TextView inside SnackBar
        tv.setTextColor(ContextCompat.getColor(context, R.color.red_warning));

        // Make snackbar text bold
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

        //Change Snackbar background color
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.snake_bar_white));


        // Show snackbar
        snackbar.show();

        //Refresh the clipboard after showing warning
        onRefresh();
    }

    /**
     * Confirms a successful send with primary-coloured bold text; unlike the warning snackbar it
     * starts no fetch.
     */
    private void showCopiedSnake(Context context){
        // Create snackbar
        Snackbar snackbar = Snackbar.make(coordinatorLayout, "Text Copied Successfully.", Snackbar.LENGTH_LONG);

        // Get the Snackbar's view
        View snackbarView = snackbar.getView();

        // Get the TextView inside the SnackBar view
        TextView tv = snackbarView.findViewById(R.id.snackbar_text);

        // Set the text color of TextView inside SnackBar
        tv.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // Make snackbar text bold
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

        //Change Snackbar background color
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.snake_bar_white));

        // Show snackbar
        snackbar.show();
    }

    /**
     * The indefinite snackbar stays until dismissed or replaced by a later snackbar such as the
     * reconnection one. It also starts the reconnect poll, disables the input and stops the
     * refresh loop so no fetches run while offline.
     */
    private void showNoConnectionSnake(Context context){
        // Create snackbar
        Snackbar snackbar = Snackbar.make(coordinatorLayout, "No Internet. Please check your connection!.", Snackbar.LENGTH_INDEFINITE);

        // Get the Snackbar's view
        View snackbarView = snackbar.getView();

        // Get the TextView inside the SnackBar view
        TextView tv = snackbarView.findViewById(R.id.snackbar_text);

        // Set the text color of TextView inside SnackBar
        tv.setTextColor(ContextCompat.getColor(context, R.color.red_warning));

        // Make snackbar text bold
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

        //Change Snackbar background color
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.snake_bar_white));

        // Show snackbar
        snackbar.show();

        //Trigger the handler, replacing a poll that is already waiting
        reconnectHandler.removeCallbacks(reconnectRunnable);
        // The first check runs after 1 second; reconnectRunnable then spaces later checks 2
        // seconds apart.
        reconnectHandler.postDelayed(reconnectRunnable, 1000);

        //Disable the input fields
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stays disabled until showReconnectionSnake re-enables it.
                clipboardInput.setEnabled(false);
            }
        });

        //On Disconnection stop data refresh trigger
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * Announces the restored connection briefly, re-enables the input and restarts the 10-second
     * refresh loop.
     */
    private void showReconnectionSnake(Context context){
        // Create snackbar
        Snackbar snackbar = Snackbar.make(coordinatorLayout, "Connected to the internet.", Snackbar.LENGTH_SHORT);

        // Get the Snackbar's view
        View snackbarView = snackbar.getView();

        // Get the TextView inside the SnackBar view
        TextView tv = snackbarView.findViewById(R.id.snackbar_text);

        // Set the text color of TextView inside SnackBar
        tv.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // Make snackbar text bold
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

        //Change Snackbar background color
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.snake_bar_white));

        // Show snackbar
        snackbar.show();

        //Enable the input fields
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clipboardInput.setEnabled(true);
                // The spinner is switched on because reconnectRunnable calls onRefresh right after
                // this, and that fetch's callbacks switch it off.
                swipeLayout.setRefreshing(true);
            }
        });

        //start data refresh
        refreshHandler.postDelayed(refreshRunnable, 10 * 1000);
    }

    /** The ping process that a poll started and a later poll reads, or null. */
    private Process ping;

    /**
     * Reads the ping process that an earlier call started to the "ping.host" system property
     * (google.com by default) once it has ended, counting exit code 0 as connected, and otherwise
     * starts a new one. It never waits for ping, so the thread of reconnectHandler, the main
     * thread, does not block: a ping still running counts as not connected yet. An ended ping is
     * destroyed, which closes its streams.
     */
    private boolean isConnected() throws IOException {
        String command = "ping -c 1 " + System.getProperty("ping.host", "google.com");
        // A ping still running is neither read nor replaced, so at most one ping process exists at
        // a time.
        if (ping != null && ping.isAlive()) return false;
        // exitValue is read only once the process is known to have ended, so it does not throw
        // here.
        boolean connected = ping != null && ping.exitValue() == 0;
        if (ping != null) ping.destroy();
        // After a success the field is cleared, so the next disconnection begins with a fresh
        // ping; after a failure the new ping is read by the following call 2 seconds later.
        ping = connected ? null : Runtime.getRuntime().exec (command);
        return connected;
    }

    /**
     * Builds a fresh untitled, cancelable dialog from the file_upload layout on every call and
     * wires its three controls: pick a file, send it, or cancel and forget the choice.
     */
    private void showFileOpenDialog(){
        fileOpenDialog = new Dialog(getActivity());
        fileOpenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fileOpenDialog.setCancelable(true);
        fileOpenDialog.setContentView(R.layout.file_upload);


        RelativeLayout uploadButton = fileOpenDialog.findViewById(R.id.uploadButton);
        RelativeLayout sendButton = fileOpenDialog.findViewById(R.id.fileSendBtn);
        final ProgressBar fileSendProgressbar = fileOpenDialog.findViewById(R.id.fileProgressBar);
        final ImageView fileSendIcon = fileOpenDialog.findViewById(R.id.fileNextIcon);
        ImageView cancelButton = fileOpenDialog.findViewById(R.id.uploadDialogCancel);

        //Register upload button event
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileSelectDialog();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no accepted file the tap does nothing; when one is set, the arrow icon is
                // swapped for the progress bar before the upload starts.
                if(selectedFile != null){
                    //Send data
                    fileSendIcon.setVisibility(View.INVISIBLE);
                    fileSendProgressbar.setVisibility(View.VISIBLE);

                    uploadFiles();
                }
            }
        });

        //Register cancel button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing both fields keeps a cancelled choice from being sent by a later dialog.
                fileOpenDialog.dismiss();
                fileOpenDialog = null;
                selectedFile = null;
            }
        });

        fileOpenDialog.show();
    }

    /**
     * Offers every MIME type through a system chooser; 1998 is the request code that
     * onActivityResult checks for to recognise this pick.
     */
    private void showFileSelectDialog(){
        startActivityForResult(
                Intent.createChooser(
                        new Intent()
                                .setType("*/*")
                                .setAction(Intent.ACTION_GET_CONTENT),
                        "Select a file"),
                1998);
    }

    /**
     * Handles only this fragment's file pick with an OK result; a cancelled pick leaves the dialog
     * unchanged. It writes into fileOpenDialog's views, so the dialog must still be open when the
     * result arrives.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1998 && resultCode == Activity.RESULT_OK){
            Uri uri = data.getData();
            FileInspector fileInspector = new FileInspector();

            TextView fileNameView = fileOpenDialog.findViewById(R.id.fileNameView);
            TextView fileSizeWarn = fileOpenDialog.findViewById(R.id.fileSizeWarn);
            RelativeLayout sendButton = fileOpenDialog.findViewById(R.id.fileSendBtn);


            // The name is shown before the size check, so a rejected file's name still appears.
            fileNameView.setText(fileInspector.getFileName(getContext(), uri));

            try {
                // Files above 5242880 bytes are refused: a 6,000,000-byte file shows the warning,
                // greys the send button and leaves selectedFile null, while a file of exactly
                // 5242880 bytes is accepted.
                long fileSize = fileInspector.getFileSize(getContext(), uri);

                //5242880 == 5Mb
                if(fileSize > 5242880){
                    fileSizeWarn.setTextColor(getResources().getColor(R.color.red_warning));
                    fileSizeWarn.setVisibility(View.VISIBLE);
                    sendButton.setBackgroundResource(R.drawable.copy_circle_disabled);
                    selectedFile = null;
                }else{
                    fileSizeWarn.setVisibility(View.GONE);
                    sendButton.setBackgroundResource(R.drawable.copy_circle_light);
                    // This is the only place a picked file becomes sendable.
                    selectedFile = uri;
                }
            } catch (FileNotFoundException e) {
                // An unreadable file shows "Invalid File" and disables sending, the same as an
                // oversized one.
                fileSizeWarn.setTextColor(getResources().getColor(R.color.red_warning));
                fileSizeWarn.setText("Invalid File");
                fileSizeWarn.setVisibility(View.VISIBLE);
                sendButton.setBackgroundResource(R.drawable.copy_circle_disabled);
                selectedFile = null;
            }
        }
    }

    /**
     * Locks the dialog for the duration of the upload by making it non-cancelable and hiding its
     * cancel button, then uploads selectedFile to Firebase Storage, fetches the object's download
     * address and passes it to addFileToClipboard.
     */
    private void uploadFiles(){
        fileOpenDialog.setCancelable(false);
        fileOpenDialog.findViewById(R.id.uploadDialogCancel).setVisibility(View.GONE);

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();

        if(selectedFile != null){
            // The object path is file-share/, a random UUID and the display name, so files with
            // the same name never share one path.
            final StorageReference fileShareRef = storageRef.child("file-share/" + UUID.randomUUID() + "/" + new FileInspector().getFileName(getContext(), selectedFile));

            // putFile reads the content straight from the chosen Uri.
            UploadTask uploadTask = fileShareRef.putFile(selectedFile);

            // Also the failure of getting the download address after the upload.
            final OnFailureListener failureListener = new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    fileOpenDialog.dismiss();
                    showInvalidSnake(getContext());
                    isPendingAction = false;
                }
            };
            // The same failure listener is attached to both the upload task and the
            // download-address task, so either failure dismisses the dialog and shows the warning,
            // which also triggers a fetch.
            uploadTask.addOnFailureListener(failureListener).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    //store the download url to clipboard
                    fileShareRef.getDownloadUrl().addOnFailureListener(failureListener).addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri downloadUrl) {
                            addFileToClipboard(downloadUrl.toString());
                        }
                    });
                }
            });
        }

    }

    /**
     * Sends the encrypted download address as a file entry with the file name as its extra. On
     * success it adds a local item holding the plain address, swaps the progress bar for a success
     * icon, and closes the dialog 2 seconds later. The name is read from selectedFile, which must
     * still be set; during an upload only fileSuccessRunnable clears it, since the cancel button
     * is hidden.
     */
    private void addFileToClipboard(final String fileUrl) {
        //Get file name from the uri
        final String filename  = new FileInspector().getFileName(getContext(), selectedFile);
        // Holds off the auto-refresh fetch until the server confirms or rejects the entry.
        isPendingAction = true;

        //Sent the file url as the content
        apiService.addClipboardDataText(encryptionService.encrypt(fileUrl), DataType.file, filename, new NetworkResultCallback() {
            @Override
            public void success() {
                isPendingAction = false;

                //Update the clipboard list
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClipboardBox clipboardBox = new ClipboardBox(fileUrl, "android/mobile", "one second ago", DataType.file, filename);
                        clipboardItems.add(0, clipboardBox);
                        adapter.notifyDataSetChanged();

                        // The views are looked up in the still-open dialog, which
                        // fileSuccessRunnable closes only afterwards.
                        ImageView fileNextIcon = fileOpenDialog.findViewById(R.id.fileNextIcon);
                        ProgressBar progressBar = fileOpenDialog.findViewById(R.id.fileProgressBar);

                        progressBar.setVisibility(View.INVISIBLE);
                        fileNextIcon.setImageResource(R.drawable.ic_share_success);
                        fileNextIcon.setVisibility(View.VISIBLE);
                    }
                });

                // Gives the user 2 seconds to see the success icon before the dialog closes.
                fileSuccessTimer.postDelayed(fileSuccessRunnable, 2000);
            }

            @Override
            public void fail() {
                // A rejected entry closes the dialog and shows the warning, which also reloads the
                // list.
                fileOpenDialog.dismiss();
                showInvalidSnake(getContext());
                isPendingAction = false;
            }

            @Override
            public void noConnection() {
                // A lost connection closes the dialog and switches the screen into its offline
                // state through showNoConnectionSnake.
                fileOpenDialog.dismiss();
                isPendingAction = false;
                showNoConnectionSnake(getContext());

            }

            @Override
            public void authExpired() {
                // An expired login during a file send is handled the same way as one during a
                // fetch.
                AuthExpiredUserHandler handler = new AuthExpiredUserHandler();
                handler.handle(getContext(), getActivity());
            }
        });
    }

    /**
     * Posts the delayed dialog close after a successful file share.
     */
    private Handler fileSuccessTimer = new Handler();
    /**
     * Ends the file flow by closing the dialog and clearing both references, so the next dialog
     * starts with no file chosen.
     */
    private Runnable fileSuccessRunnable = new Runnable() {
        @Override
        public void run() {
            fileOpenDialog.dismiss();
            fileOpenDialog = null;
            selectedFile = null;
        }
    };

}
