// Stand-in for Firebase Authentication's user (not served here): the user that the claims of a
// Google ID token (a JWT) name; that token is also the user's ID token for the cloud server.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class FirebaseUser {

    private final String idToken;
    private final JSONObject claims;

    FirebaseUser(String idToken) {
        this.idToken = idToken;
        try {
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8));
            if (claims.optString("sub").isEmpty()) throw new IllegalArgumentException("The token names no user");
        } catch (JSONException | RuntimeException e) {
            throw new IllegalArgumentException("Unreadable ID token", e);
        }
    }

    public String getDisplayName() {
        return claims.optString("name", null);
    }

    public String getEmail() {
        return claims.optString("email", null);
    }

    public Uri getPhotoUrl() {
        return claims.has("picture") ? Uri.parse(claims.optString("picture")) : null;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
