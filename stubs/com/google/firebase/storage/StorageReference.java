// Replacement for Firebase Storage's reference (not served here): a path under the cloud server
// replacement's /files/. putFile sends the file's bytes there with the signed-in user's token.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StorageReference {

    /** The file's address under the server's /files, its path already encoded. */
    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(url + "/" + Uri.encode(pathString, "/"));
    }

    public Task<Uri> getDownloadUrl() {
        return Tasks.forResult(Uri.parse(url));
    }

    /** Reads the file through the app's content resolver and uploads it on a thread of its own. */
    public UploadTask putFile(final Uri uri) {
        final TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        new Thread(() -> {
            Exception failure = null;
            try (InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                if (user != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + Tasks.await(user.getIdToken(false)).getToken());
                }
                try (OutputStream out = connection.getOutputStream()) {
                    in.transferTo(out);
                }
                int status = connection.getResponseCode();
                if (status >= 300) throw new IOException("Upload refused: HTTP " + status);
            } catch (Exception e) {
                failure = e;
            }
            // Set once, after the stream is closed: closing can fail too.
            if (failure == null) source.setResult(new UploadTask.TaskSnapshot());
            else source.setException(failure);
        }).start();
        return new UploadTask(source.getTask());
    }
}
