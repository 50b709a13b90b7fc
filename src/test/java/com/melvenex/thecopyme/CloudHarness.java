package com.melvenex.thecopyme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvenex.thecopyme.service.CloudAPIService;
import com.melvenex.thecopyme.service.callback.NetworkResultCallback;
import com.melvenex.thecopyme.service.security.SimpleEncryptionService;
import com.melvenex.thecopyme.util.IabHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import cloudserver.CloudServer;

/** Starts the cloud server replacement for each test, and signs users in. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudHarness {

    protected CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = new CloudServer(0);
        // Snackbar's manager is a singleton that would keep the last test's snackbar as shown.
        Field snackbarManager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbarManager.setAccessible(true);
        snackbarManager.set(null, null);
        System.setProperty("cloud.url", "http://localhost:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        FirebaseAuth.getInstance().signOut();
        IabHelper.paid = false;
    }

    /** A Google ID token (a JWT) naming the user, expiring in the given seconds. */
    public static String token(String id, long secondsLeft) {
        String claims = "{\"sub\":\"" + id + "\",\"email\":\"" + id + "@example.com\",\"name\":\"" + id
                + "\",\"picture\":\"" + System.getProperty("cloud.url") + "/files/" + id + ".png\",\"exp\":" + (System.currentTimeMillis() / 1000 + secondsLeft) + "}";
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".unsigned";
    }

    /** What Google's account picker gives back for that token. */
    public static Intent signInResult(String token, String id) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, token, id + "@example.com", id, id, id,
                null, System.currentTimeMillis() / 1000 + 3600, id, new HashSet<>());
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** Signs the user in with Firebase and, unless the token is expired, adds it to the server. */
    protected CloudServer.User signIn(String id, long secondsLeft) {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token(id, secondsLeft), null));
        if (secondsLeft > 0) {
            final boolean[] added = {false};
            new CloudAPIService().addUserToCloud(new NetworkResultCallback() {
                public void noConnection() { }
                public void fail() { }
                public void authExpired() { }
                public void success() { added[0] = true; }
            });
            waitFor(() -> added[0]);
        }
        return server.user(id);
    }

    /** Lets the main looper and the network threads work until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another and gives its intent. */
    protected static Intent started(Activity from) {
        final Intent[] started = {null};
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the activity to start another, which must be the given screen, and opens it. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = started(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens MainActivity and waits for the first fetch to end with that many items in the list. */
    protected static MainActivity openClipboard(int items) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_layout);
        waitFor(() -> !swipe.isRefreshing() && list(main).getAdapter().getItemCount() == items);
        return main;
    }

    protected static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /** The list's row for that position, made and bound by the list's own adapter. */
    protected static View row(Activity activity, int position) {
        RecyclerView list = list(activity);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    protected static String text(Activity root, int id) {
        return text(root.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Puts an item, as another device sent it, at the top of the user's cloud list. */
    protected static ObjectNode add(CloudServer.User user, String plain, String type, String extra, long timeStamp) {
        ObjectNode item = new ObjectMapper().createObjectNode()
                .put("data", new SimpleEncryptionService().encrypt(plain))
                .put("device", "web/desktop")
                .put("timeStamp", timeStamp)
                .put("type", type)
                .put("extra", extra);
        user.clipboard.add(0, item);
        return item;
    }

    /** An address where nothing answers. */
    protected static String deadAddress() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    /** The text of the snackbar shown in the view, once there is one. */
    protected static String snackbar(View root) {
        waitFor(() -> root.findViewById(R.id.snackbar_text) != null);
        return text(root, R.id.snackbar_text);
    }

    /** The message of the error_dialog shown last, once there is one, checked to show whole. */
    protected static String errorMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog);
        assertEquals(message.getLayout().getHeight(), message.getHeight());
        return message.getText().toString();
    }
}
