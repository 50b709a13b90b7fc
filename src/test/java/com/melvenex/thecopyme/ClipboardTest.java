/*
 * Exercises the clipboard screen end to end against the harness server. Each test signs a user in,
 * seeds that user's stored items, opens MainActivity and checks the rows, snackbars, dialogs,
 * intents or stored items. Background requests run on real threads while the main looper is
 * advanced by hand. Tests therefore either idle the looper for simulated time and then sleep
 * briefly, or poll with waitFor. Pointing cloud.url at another address inside a test switches the
 * app to a refusing server, a missing path or an address where nothing answers.
 */
package com.melvenex.thecopyme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.melvenex.thecopyme.service.security.SimpleEncryptionService;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import cloudserver.CloudServer;

public class ClipboardTest extends CloudHarness {

    /**
     * Typing and then clicking the copy button is the only way these tests send text.
     */
    private static void send(MainActivity main, String typed) {
        ((EditText) main.findViewById(R.id.clipboardInput)).setText(typed);
        main.findViewById(R.id.copyBtn).performClick();
    }

    @Test
    public void listShowsTheCloudItemsDecryptedWithTheirTime() {
        CloudServer.User user = signIn("ada", 3600);
        // The item is stored three minutes back, so the row must read 3 minutes ago.
        add(user, "Meet at 10, \"Gate\" 4", "text", null, System.currentTimeMillis() - 3 * 60 * 1000);

        MainActivity main = openClipboard(1);
        assertEquals("Meet at 10, \"Gate\" 4", text(row(main, 0), R.id.clipboardContent));
        assertEquals("web/desktop", text(row(main, 0), R.id.deviceView));
        assertEquals("3 minutes ago", text(row(main, 0), R.id.publishedDate));
    }

    @Test
    public void typedTextReachesTheCloudEncryptedAndShowsOnTop() {
        CloudServer.User user = signIn("ada", 3600);
        add(user, "older", "text", null, System.currentTimeMillis() - 60 * 1000);
        MainActivity main = openClipboard(1);

        send(main, "Hello again");
        // Row 0 holds the newest item, so the sent text lands above the older one.
        assertEquals("Hello again", text(row(main, 0), R.id.clipboardContent));
        assertEquals("Text Copied Successfully.", snackbar(main.findViewById(R.id.coordinator)));
        // The count is the one seeded item plus the sent one. The server keeps the newest at index
        // 0, and it stores the text as SimpleEncryptionService encrypts it, not in plain form.
        assertEquals(2, user.clipboard.size());
        assertEquals(new SimpleEncryptionService().encrypt("Hello again"), user.clipboard.get(0).get("data").asText());
        assertEquals("text", user.clipboard.get(0).get("type").asText());
    }

    @Test
    public void blankInputSendsNothing() {
        CloudServer.User user = signIn("ada", 3600);
        MainActivity main = openClipboard(0);

        // The input is only spaces and a newline, so both the list and the stored items must stay
        // empty.
        send(main, "  \n ");
        assertEquals(0, list(main).getAdapter().getItemCount());
        assertTrue(user.clipboard.isEmpty());
    }

    @Test
    public void autoRefreshFetchesEveryTenSecondsAlsoAfterAnEmptyListOrAFailedFetch() throws Exception {
        CloudServer.User user = signIn("ada", 3600);
        MainActivity main = openClipboard(0);
        // The first round polls the real server; the second polls a path prefix the server does
        // not serve, so that fetch fails. In each round, 10 s of looper time starts a fetch, 500
        // ms of real time lets the request finish, and idle runs the posted callback.
        for (String path : new String[] {"", "/none"}) {
            System.setProperty("cloud.url", "http://localhost:" + server.port() + path);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.setProperty("cloud.url", "http://localhost:" + server.port());

        // The item is added only after the failed round, so the row can appear only if polling
        // went on.
        add(user, "from the laptop", "text", null, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> list(main).getAdapter().getItemCount() == 1);
    }

    @Test
    public void refusedContentShowsInvalidContentAndRefreshes() throws Exception {
        signIn("ada", 3600);
        // Port 0 picks a free loopback port. A POST gets 400 with no body (length -1); any other
        // method gets 200 with the two bytes [].
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            boolean post = exchange.getRequestMethod().equals("POST");
            exchange.sendResponseHeaders(post ? 400 : 200, post ? -1 : 2);
            exchange.getResponseBody().write(post ? new byte[0] : "[]".getBytes());
            exchange.close();
        });
        refusing.start();
        System.setProperty("cloud.url", "http://localhost:" + refusing.getAddress().getPort());
        MainActivity main = openClipboard(0);

        send(main, "refused");
        // The sent item shows at once. The 400 then brings the snackbar, and the next fetch, which
        // returns [], empties the list.
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals("Invalid Content. Please Try Again!.", snackbar(main.findViewById(R.id.coordinator)));
        waitFor(() -> list(main).getAdapter().getItemCount() == 0);
        refusing.stop(0);
    }

    @Test
    public void noServerDisablesInputUntilThePingSucceeds() throws Exception {
        CloudServer.User user = signIn("ada", 3600);
        // Nothing answers at this address, so the opening fetch fails, and the test expects that
        // failure to disable the input.
        System.setProperty("cloud.url", deadAddress());
        MainActivity main = openClipboard(0);

        assertEquals("No Internet. Please check your connection!.", snackbar(main.findViewById(R.id.coordinator)));
        assertFalse(main.findViewById(R.id.clipboardInput).isEnabled());

        System.setProperty("cloud.url", "http://localhost:" + server.port());
        System.setProperty("ping.host", "localhost");
        add(user, "back", "text", null, System.currentTimeMillis());
        // After the item is added, the ping must succeed, re-enable the input and let the next
        // fetch show that item.
        reachTwoPolls();
        waitFor(() -> "Connected to the internet.".equals(snackbar(main.findViewById(R.id.coordinator))));
        assertTrue(main.findViewById(R.id.clipboardInput).isEnabled());
        waitFor(() -> list(main).getAdapter().getItemCount() == 1);
        assertEquals("back", text(row(main, 0), R.id.clipboardContent));
    }

    /** Lets one poll start a ping and, once it has ended, the next poll read it. */
    private static void reachTwoPolls() throws InterruptedException {
        // 1 s of looper time, then 500 ms of real time for the ping thread, then 2 s of looper
        // time for the next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void leavingTheClipboardWhileOfflineStopsItsPing() throws Exception {
        signIn("ada", 3600);
        System.setProperty("cloud.url", deadAddress());
        MainActivity main = openClipboard(0);
        snackbar(main.findViewById(R.id.coordinator));

        ((BottomNavigationView) main.findViewById(R.id.navView)).setSelectedItemId(R.id.navigation_settings);
        // Set only after switching to settings. No assertion follows, so the test passes when
        // those two polls raise nothing from the clipboard screen that was left.
        System.setProperty("ping.host", "localhost");
        reachTwoPolls();
    }

    @Test
    public void expiredSessionAsksToLogInAgainAndLeadsToSplashScreen() {
        // A lifetime of -60 gives a token that has already expired.
        signIn("ada", -60);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The dialog shows only after a background request ends, hence the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Authentication Expired.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button must start SplashScreen and finish MainActivity.
        assertEquals(SplashScreen.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void tappingAnItemCopiesTextOpensUrlOrDownloadsFile() {
        CloudServer.User user = signIn("ada", 3600);
        long now = System.currentTimeMillis();
        add(user, "http://localhost/files/file-share/a.pdf", "file", "a.pdf", now);
        add(user, "https://example.org/page", "url", null, now);
        add(user, "copied words", "text", null, now);
        // All three items share one time, and the rows come in reverse order of adding: row 0 is
        // the text, row 1 the URL, row 2 the file.
        MainActivity main = openClipboard(3);

        row(main, 0).findViewById(R.id.copyBoxBtn).performClick();
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        assertEquals("copied words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text Copied to Clipboard.", snackbar(main.findViewById(R.id.coordinator)));

        row(main, 1).findViewById(R.id.copyBoxBtn).performClick();
        Intent browse = started(main);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.org/page", browse.getDataString());

        row(main, 2).findViewById(R.id.copyBoxBtn).performClick();
        DownloadManager downloads = main.getSystemService(DownloadManager.class);
        // A file row queues exactly one download, whose URI is the item's content and whose title
        // is the extra file name.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("http://localhost/files/file-share/a.pdf", shadowOf(request).getUri().toString());
        assertEquals("a.pdf", shadowOf(request).getTitle().toString());
    }
}
