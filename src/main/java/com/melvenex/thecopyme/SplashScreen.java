/*
 * Decides at launch which screen follows by chaining asynchronous steps whose answers come back
 * through the two callback interfaces. The order is: the Google sign-in result in
 * onActivityResult, then the Firebase sign-in, then success from the cloud, then one or two data
 * answers in onSuccess. An expired login at any cloud step starts the Google sign-in again. Each
 * failure shows an error message and leaves the splash screen open.
 */
package com.melvenex.thecopyme;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melvenex.thecopyme.onboard.OnboardFirstActivity;
import com.melvenex.thecopyme.service.APIService;
import com.melvenex.thecopyme.service.CloudAPIService;
import com.melvenex.thecopyme.service.ScreenOrientationService;
import com.melvenex.thecopyme.service.callback.NetworkDataDeliveryCallback;
import com.melvenex.thecopyme.service.callback.NetworkResultCallback;
import com.melvenex.thecopyme.ui.ShareCopyActivity;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

/**
 * The launcher. With no signed-in user it signs in with Google, then with Firebase, and adds the
 * user to the cloud; a signed-in user has the session renewed. Then a subscribed user or a super
 * user goes to MainActivity and any other user to the onboarding.
 */
public class SplashScreen extends AppCompatActivity implements NetworkResultCallback, NetworkDataDeliveryCallback {

    /**
     * Ties the sign-in intent to its result in onActivityResult, which passes over any other
     * request code.
     */
    private static final int RC_SIGN_IN = 9001;

    private APIService apiService;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        new ScreenOrientationService().manageScreen(this, this);
        getSupportActionBar().hide();

        apiService = new CloudAPIService();
        mAuth = FirebaseAuth.getInstance();

        if (mAuth.getCurrentUser() == null) {
            signIn();
        } else {
            apiService.renewSession(this);
        }
    }

    private void signIn() {
        // The ID token must be requested, because onActivityResult builds the Firebase credential
        // from it.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        startActivityForResult(GoogleSignIn.getClient(this, gso).getSignInIntent(), RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN) return;

        try {
            // getResult throws ApiException when the sign-in failed or was cancelled, and that
            // leads to fail.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            mAuth.signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                apiService.addUserToCloud(SplashScreen.this);
                            } else {
                                fail();
                            }
                        }
                    });
        } catch (ApiException e) {
            fail();
        }
    }

    // The user is added or the session renewed
    @Override
    public void success() {
        apiService.checkSubscription(this);
    }

    // Answers of checkSubscription, then of checkSuperPermission
    @Override
    public void onSuccess(JsonNode data) {
        // For example, {"subscribed":false} from checkSubscription has the field, so
        // checkSuperPermission follows. An answer of {"superUser":false} then lacks the subscribed
        // field and leads to the onboarding, while {"superUser":true} opens MainActivity.
        if (data.path("subscribed").asBoolean() || data.path("superUser").asBoolean()) {
            open(MainActivity.class);
        } else if (data.has("subscribed")) {
            apiService.checkSuperPermission(this);
        } else {
            open(OnboardFirstActivity.class);
        }
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
        // Finishing removes the splash screen, so Back does not return to it.
        finish();
    }

    @Override
    public void authExpired() {
        signIn();
    }

    @Override
    public void noConnection() {
        ShareCopyActivity.showErrorMsg(this, "No Internet. Please check your internet connection and try again!.");
    }

    @Override
    public void fail() {
        ShareCopyActivity.showErrorMsg(this, "Sign in failed. Please try again!.");
    }

    @Override
    public void onFail() {
        // A failed data request shows the same sign-in message as a failed sign-in.
        fail();
    }
}
