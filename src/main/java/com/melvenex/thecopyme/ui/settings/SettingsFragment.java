/*
 * Backs the settings screen: onCreateView inflates the layout, shows the signed-in user's name,
 * email and round avatar, and wires buttons that open an external web page, open the subscription
 * activity, clear the cloud clipboard after a confirmation dialog, and sign out. The auto-refresh
 * switch reads and writes the "autoRefresh" flag in the private "mypref" preferences, the same
 * file sign-out wipes. Sign-out ends the Firebase and Google sessions, shows a progress dialog,
 * then after two seconds relaunches the app's launch activity and exits the process. The view,
 * preference, auth and API fields are assigned in onCreateView, so the click handlers and
 * callbacks rely on it having run first.
 */
package com.melvenex.thecopyme.ui.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melvenex.thecopyme.AppSubscriptionActivity;
import com.melvenex.thecopyme.R;
import com.melvenex.thecopyme.handler.AuthExpiredUserHandler;
import com.melvenex.thecopyme.service.APIService;
import com.melvenex.thecopyme.service.CloudAPIService;
import com.melvenex.thecopyme.service.callback.NetworkResultCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.suke.widget.SwitchButton;

public class SettingsFragment extends Fragment {

    private static final String TAG = "Settings";
    private ImageView profileIcon;

    private GoogleSignInClient googleSignInClient;
    private CoordinatorLayout coordinatorLayout;
    private FirebaseAuth mAuth;
    private FirebaseUser firebaseUser;
    private APIService apiService;
    private TextView usernameLabel;
    private TextView emailView;
    /**
     * Created once in onCreateView and reused by the switch listener for every toggle; signOut
     * builds its own editor instead.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;

    /**
     * Loaded into the avatar when the Firebase user has no photo URL.
     */
    private static final String DEFAULT_PROFILE_URL =
            "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/resourses%2Fdefault-user-icon-8.jpg?alt=media&token=YOUR_TOKEN";

    /**
     * Views are looked up before any listener is attached, and firebaseUser is read only here, so
     * the profile shown reflects the user at the time the view was created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        Button logout = root.findViewById(R.id.logoutBtn);
        Button clearCloudClipboard = root.findViewById(R.id.clearHistory);
        coordinatorLayout = root.findViewById(R.id.coordinator);
        profileIcon = root.findViewById(R.id.profileIcon);
        Button subscriptionChange = root.findViewById(R.id.changeSubscription);
        Button openStore = root.findViewById(R.id.openStore);
        usernameLabel = root.findViewById(R.id.userNameView);
        SwitchButton refreshSwitchButton = root.findViewById(R.id.refresh_switch_button);
        emailView = root.findViewById(R.id.emailView);

        openStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String COPY_ME_URL = "https://clipboard-app.example";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(COPY_ME_URL));
                startActivity(intent);
            }
        });

        // This is the "mypref" file that signOut clears, so after a sign-out autoRefresh is absent
        // and the switch falls back to its default of true.
        sharedPreferences = getContext().getSharedPreferences("mypref",
                Context.MODE_PRIVATE);

        editor = sharedPreferences.edit();

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });

        subscriptionChange.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      Intent intent = new Intent(getActivity(), AppSubscriptionActivity.class);
                                                      intent.putExtra("requestFromAppSettings", true);
                                                      startActivity(intent);
                                                  }
                                              }
        );

        // The options ask for an ID token for the web client id resource and for the email; they
        // are used only to build googleSignInClient, which signOut needs to end the Google session
        // as well as the Firebase one.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        clearCloudClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmation();
            }
        });
        googleSignInClient = GoogleSignIn.getClient(getContext(), gso);

        mAuth = FirebaseAuth.getInstance();
        // Null when no user is signed in; updateUserProfileInfo then throws a NullPointerException
        // on its first line, and the catch below logs it so the screen still loads with empty
        // profile views.
        firebaseUser = mAuth.getCurrentUser();
        apiService = new CloudAPIService();
        try {
            updateUserProfileInfo();
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
        }
        refreshSwitchButton.setChecked(sharedPreferences.getBoolean("autoRefresh", true));

        refreshSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // apply() writes to disk in the background, while the new value is visible to
                // other readers of "mypref" at once.
                editor.putBoolean("autoRefresh", isChecked);
                editor.apply();
            }
        });

        return root;
    }

    /**
     * Requires firebaseUser to be non-null; the avatar source is the user's photo URL when
     * present, else DEFAULT_PROFILE_URL.
     */
    private void updateUserProfileInfo() {
        usernameLabel.setText(firebaseUser.getDisplayName());
        emailView.setText(firebaseUser.getEmail());
        String profileUrlAddress = null;

        if (firebaseUser.getPhotoUrl() != null) {
            profileUrlAddress = firebaseUser.getPhotoUrl().toString();
        } else {
            profileUrlAddress = DEFAULT_PROFILE_URL;
        }

        // Glide.with(this) binds the load to this fragment's lifecycle, and circleCropTransform
        // crops the image to a circle before it is set on profileIcon.
        Glide.with(this).load(profileUrlAddress)
                .apply(RequestOptions.circleCropTransform())
                .into(profileIcon);
    }

    /**
     * Steps run in order on the calling thread: Firebase sign-out, Google sign-out (asynchronous),
     * progress dialog, preference wipe, then a delayed restart.
     */
    private void signOut() {
        mAuth.signOut();
        // The completion listener is empty, so nothing waits on this task; the two-second delay
        // below is the only gap before the process exits.
        googleSignInClient.signOut()
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });
        // The dialog stays up until the process exits in rebirthRunnable.
        ProgressDialog progressDialog = new ProgressDialog(this.getContext());
        progressDialog.setMessage("Signing out");
        progressDialog.show();

        SharedPreferences.Editor preferencesEditor = this.getContext()
                .getSharedPreferences("mypref", Context.MODE_PRIVATE)
                .edit();
        // clear() drops every key in "mypref", including autoRefresh.
        preferencesEditor.clear();
        preferencesEditor.apply();

        rebirthContext = getContext().getApplicationContext();
        // For example, tapping logout at t=0 shows the dialog at once and restarts the app at
        // about t=2000 ms.
        rebirthHandler.postDelayed(rebirthRunnable, 2000);
    }

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructed
     * the fragment, normally the main thread.
     */
    Handler rebirthHandler = new Handler();

    /** The application's context, which the restart uses because it outlives this fragment. */
    private Context rebirthContext;

    Runnable rebirthRunnable = new Runnable() {
        @Override
        public void run() {
            // Restart the app from its launch activity and end the current process
            Intent rebirthIntent = Intent.makeRestartActivityTask(rebirthContext.getPackageManager().getLaunchIntentForPackage(rebirthContext.getPackageName()).getComponent());
            // The runnable uses the application's context, so it works even when the fragment is
            // no longer attached when it fires.
            rebirthContext.startActivity(rebirthIntent);
            // exit(0) runs right after startActivity returns, so the launch activity comes up
            // again in a new process with none of this session's in-memory state.
            Runtime.getRuntime().exit(0);
        }
    };

    /**
     * Only the Yes button calls apiService.clearHistory, and each outcome is reported through the
     * callback methods below; No passes a null listener, which just closes the dialog.
     */
    private void showDeleteConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setMessage("Do you want to delete all cloud clipboard data?");
        builder.setIcon(R.drawable.ic_warn);
        builder.setTitle("Clear History");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() { //Set "Yes" button

            @Override
            public void onClick(DialogInterface dialog, int which) {    //When click on "Yes"
                // Each callback looks up the context when it runs, not when the dialog was opened,
                // and does nothing once the user has left this screen.
                apiService.clearHistory(new NetworkResultCallback() {
                    @Override
                    public void success() {
                        if (isAdded()) clearedCloudClipboardSnake(getContext());
                    }

                    // A failed clear shows nothing to the user.
                    @Override
                    public void fail() {

                    }

                    @Override
                    public void noConnection() {
                        if (isAdded()) showNoConnectionSnake(getContext());
                    }

                    @Override
                    public void authExpired() {
                        if (isAdded()) new AuthExpiredUserHandler().handle(getContext(), getActivity());
                    }
                });
            }
        });
        builder.setNegativeButton("No", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Anchors a long snackbar to coordinatorLayout and restyles it with bold red text on a white
     * background; the context argument is used only to resolve those colors.
     */
    private void showNoConnectionSnake(Context context) {
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout,
                        "No Internet. Please check your connection!.",
                        Snackbar.LENGTH_LONG);

        View sbView = snackbar.getView();
        TextView tv = sbView
                .findViewById(R.id.snackbar_text);
        tv.setTextColor(ContextCompat.getColor(context, R.color.red_warning));
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

        sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.snake_bar_white));
        snackbar.show();
    }

    /**
     * Same styling as showNoConnectionSnake, with the text in the primary color instead of red.
     */
    private void clearedCloudClipboardSnake(Context context) {
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout,
                        "The CopyMe clipboard cleared.",
                        Snackbar.LENGTH_LONG);

        View sbView = snackbar.getView();
        TextView tv = sbView
                .findViewById(R.id.snackbar_text);
        tv.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

        sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.snake_bar_white));
        snackbar.show();
    }
}
