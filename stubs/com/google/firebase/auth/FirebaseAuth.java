// Stand-in for Firebase Authentication, which is not served here (a sign-in service): it signs in
// the user that a Google ID token names and keeps that user, in memory, until signOut.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Fails when the credential's token is not a readable JWT that names a user. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            currentUser = new FirebaseUser(credential.idToken);
            return Tasks.forResult(new AuthResult());
        } catch (IllegalArgumentException e) {
            return Tasks.forException(e);
        }
    }

    public void signOut() {
        currentUser = null;
    }
}
