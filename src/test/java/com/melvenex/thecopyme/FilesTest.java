/*
 * Drives the file and share flows against the local cloud server. Each test signs a user in,
 * starts an upload from the clipboard screen's file dialog or from ShareCopyActivity opened with
 * an ACTION_SEND intent, and then inspects what the server holds. An uploaded file item is checked
 * by decrypting its data field into a download URL and reading the bytes back. Test files start
 * with fixed bytes and can be padded to a chosen size, so both content and size rules can be
 * checked. Error cases read the text of the dialog shown last.
 */
package com.melvenex.thecopyme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvenex.thecopyme.service.security.SimpleEncryptionService;
import com.melvenex.thecopyme.ui.ShareCopyActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import cloudserver.CloudServer;

public class FilesTest extends CloudHarness {

    /**
     * Every test file begins with these 14 bytes, and uploaded() expects a download to return
     * exactly them.
     */
    private static final byte[] BYTES = "a file's bytes".getBytes(StandardCharsets.UTF_8);

    /**
     * Each call makes a new temp directory, so the same name can be used twice without one file
     * replacing the other. Size 0 keeps the 14-byte file; a size of 6 * 1024 * 1024 grows it to
     * 6,291,456 bytes through setLength.
     */
    private static Uri file(String name, long size) throws Exception {
        File file = new File(Files.createTempDirectory("share").toFile(), name);
        Files.write(file.toPath(), BYTES);
        if (size > BYTES.length) {
            try (RandomAccessFile grown = new RandomAccessFile(file, "rw")) {
                grown.setLength(size);
            }
        }
        return Uri.fromFile(file);
    }

    /** The item the server got last, its download URL checked to give the file's bytes back. */
    private static JsonNode uploaded(CloudServer.User user, String name) throws Exception {
        // The server keeps the newest item at index 0, so once the list is not empty, get(0) is
        // the last upload.
        waitFor(() -> !user.clipboard.isEmpty());
        JsonNode item = user.clipboard.get(0);
        assertEquals("file", item.get("type").asText());
        assertEquals(name, item.get("extra").asText());
        // The data field is an encrypted download URL; opening the decrypted URL fetches the
        // stored file.
        try (InputStream in = new URL(new SimpleEncryptionService().decrypt(item.get("data").asText())).openStream()) {
            assertArrayEquals(BYTES, in.readAllBytes());
        }
        return item;
    }

    /** Opens the file dialog on the clipboard screen and chooses the file through the chooser. */
    private static Dialog chooseFile(MainActivity main, Uri uri) {
        // The image button opens the file dialog, and its upload button fires a chooser.
        // receiveResult hands the chosen URI back as if the user had picked it there.
        main.findViewById(R.id.imageButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.uploadButton).performClick();
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        return dialog;
    }

    private static ShareCopyActivity share(String type, Intent intent) {
        // Callers add only the extra; the action and MIME type are set here.
        intent.setAction(Intent.ACTION_SEND).setType(type);
        return Robolectric.buildActivity(ShareCopyActivity.class, intent).setup().get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fileSentFromTheClipboardScreenIsUploadedAndListed() throws Exception {
        CloudServer.User user = signIn("ada", 3600);
        MainActivity main = openClipboard(0);
        Dialog dialog = chooseFile(main, file("a-rather-long-file-name.txt", 0));
        TextView name = dialog.findViewById(R.id.fileNameView);
        assertEquals("a-rather-long-file-name.txt", name.getText().toString());
        // NATIVE graphics mode makes line counts real text measurements, so these assert that the
        // long name and the upload button's label each fit on one line.
        assertEquals(1, name.getLineCount());
        assertEquals(1, ((TextView) ((ViewGroup) dialog.findViewById(R.id.uploadButton)).getChildAt(0)).getLineCount());

        dialog.findViewById(R.id.fileSendBtn).performClick();
        uploaded(user, "a-rather-long-file-name.txt");
        waitFor(() -> list(main).getAdapter().getItemCount() == 1);
        assertEquals("a-rather-long-file-name.txt", text(row(main, 0), R.id.clipboardContent));
        ImageView icon = dialog.findViewById(R.id.fileNextIcon);
        // The dialog's next icon must switch to the success drawable once the upload ends.
        assertEquals(R.drawable.ic_share_success, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Advances the paused main looper's clock two seconds, so delayed work from the first send
        // runs before the dialog is opened again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        chooseFile(main, file("a-rather-long-file-name.txt", 99)).findViewById(R.id.fileSendBtn).performClick();
        waitFor(() -> user.clipboard.size() == 2);
        // Dropping the newest, 99-byte item leaves the first upload at index 0. Its URL must still
        // give back the 14 original bytes, so a second file with the same name must not replace
        // the first on the server.
        user.clipboard.remove(0);
        uploaded(user, "a-rather-long-file-name.txt");
    }

    @Test
    public void fileOverFiveMegabytesIsWarnedAndNotSent() throws Exception {
        CloudServer.User user = signIn("ada", 3600);
        MainActivity main = openClipboard(0);
        // 6,291,456 bytes is past the five-megabyte limit, so the size warning must show as soon
        // as the file is chosen.
        Dialog dialog = chooseFile(main, file("big.zip", 6 * 1024 * 1024));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.fileSizeWarn).getVisibility());

        dialog.findViewById(R.id.fileSendBtn).performClick();
        // The progress bar stays INVISIBLE because no upload starts; the sleep gives any stray
        // network thread time to reach the server before the empty check.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.fileProgressBar).getVisibility());
        Thread.sleep(300);
        assertEquals(0, user.clipboard.size());
    }

    @Test
    public void sharedTextLinkAndYoutubeLinkAreShownAndSent() {
        CloudServer.User user = signIn("ada", 3600);
        // Each row holds the shared text, the expected heading, the type label, and the type the
        // server must store.
        String[][] cases = {
                {"some words", "Content", "Text", "text"},
                {"https://example.org/a", "Link", "Web Link", "url"},
                {"https://youtu.be/abc", "Video Link", "Youtube Link", "url"}};
        for (String[] shared : cases) {
            ShareCopyActivity screen = share("text/plain", new Intent().putExtra(Intent.EXTRA_TEXT, shared[0]));
            assertEquals(shared[1], text(screen, R.id.contentHeading));
            assertEquals(shared[2], text(screen, R.id.contentType));
            assertEquals(shared[0], text(screen, R.id.content));

            // Counting first lets the wait target exactly one new item per case.
            int before = user.clipboard.size();
            screen.findViewById(R.id.shareSendBtn).performClick();
            waitFor(() -> user.clipboard.size() == before + 1);
            assertEquals(shared[3], user.clipboard.get(0).get("type").asText());
            // The server stores ciphertext, so the expected text is encrypted the same way to
            // compare.
            assertEquals(new SimpleEncryptionService().encrypt(shared[0]), user.clipboard.get(0).get("data").asText());
        }
    }

    @Test
    public void sharedImageIsUploadedAsAFileItem() throws Exception {
        CloudServer.User user = signIn("ada", 3600);
        // An image arrives as an EXTRA_STREAM file URI, and the screen shows only its file name.
        ShareCopyActivity screen = share("image/png", new Intent().putExtra(Intent.EXTRA_STREAM, file("photo.png", 0)));
        assertEquals("File Path", text(screen, R.id.contentHeading));
        assertEquals("Image", text(screen, R.id.contentType));
        assertEquals("photo.png", text(screen, R.id.content));

        screen.findViewById(R.id.shareSendBtn).performClick();
        uploaded(user, "photo.png");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedNothingShowsTheContentProblem() {
        signIn("ada", 3600);
        // The intent carries no EXTRA_TEXT or stream, so there is nothing to share.
        share("text/plain", new Intent());
        assertEquals("There is problem with content you copied.", errorMessage());
    }

    @Test
    public void sharingWithNoServerShowsNoInternet() throws Exception {
        signIn("ada", 3600);
        // The address changes after sign-in, so only the share's send meets the closed port.
        System.setProperty("cloud.url", deadAddress());
        ShareCopyActivity screen = share("text/plain", new Intent().putExtra(Intent.EXTRA_TEXT, "words"));
        screen.findViewById(R.id.shareSendBtn).performClick();
        assertEquals("No Internet. Please check your internet connection and try again!.", errorMessage());
    }
}
