/*
 * Tests the settings screen reached from the clipboard screen's bottom bar. openSettings signs a
 * user in, opens the clipboard, switches to settings and waits for its views, keeping the server
 * user for later checks. The tests cover the profile, the auto-refresh switch saved in the private
 * preferences file, clearing the cloud list after confirmation, the subscription and store links,
 * and sign-out.
 */
package com.melvenex.thecopyme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cloudserver.CloudServer;

public class SettingsTest extends CloudHarness {

    /**
     * Set by openSettings, so tests can seed items on the server or check what it holds.
     */
    private CloudServer.User user;

    private MainActivity openSettings() {
        user = signIn("ada", 3600);
        // Waits for the list to match the server's item count, which is zero for a fresh user.
        MainActivity main = openClipboard(user.clipboard.size());
        ((BottomNavigationView) main.findViewById(R.id.navView)).setSelectedItemId(R.id.navigation_settings);
        // The logout button exists only once the settings fragment has been added, so its presence
        // shows the switch took effect.
        waitFor(() -> main.findViewById(R.id.logoutBtn) != null);
        return main;
    }

    private static SharedPreferences preferences(Context context) {
        // Reads the private mypref file, where the tests look for the autoRefresh and other saved
        // values.
        return context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
    }

    @Test
    public void profileShowsTheSignedInUser() {
        MainActivity main = openSettings();
        assertEquals("ada", text(main, R.id.userNameView));
        assertEquals("ada@example.com", text(main, R.id.emailView));
    }

    @Test
    public void autoRefreshSwitchIsSavedAndTheClipboardHonoursIt() throws Exception {
        MainActivity settings = openSettings();
        ((SwitchButton) settings.findViewById(R.id.refresh_switch_button)).toggle();
        // Gives any delayed save from the toggle a second of looper time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The default of true means only a stored false passes.
        assertFalse(preferences(settings).getBoolean("autoRefresh", true));

        // The item is added after the first fetch ends empty. Thirty seconds of looper time, a
        // sleep for network threads and one more idle give any periodic refresh the chance to
        // fetch it; an empty list shows none ran.
        MainActivity main = openClipboard(0);
        add(user, "from the laptop", "text", null, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(main).getAdapter().getItemCount());
    }

    @Test
    public void clearHistoryAfterYesEmptiesTheCloudList() {
        MainActivity main = openSettings();
        // Seeding after settings open makes sure there is something to clear.
        add(user, "old", "text", null, System.currentTimeMillis());

        main.findViewById(R.id.clearHistory).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The CopyMe clipboard cleared.", snackbar(main.findViewById(R.id.coordinator)));
        assertTrue(user.clipboard.isEmpty());
    }

    @Test
    public void clearHistoryAnsweredAfterLeavingSettingsShowsNothing() throws Exception {
        MainActivity main = openSettings();
        main.findViewById(R.id.clearHistory).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((BottomNavigationView) main.findViewById(R.id.navView)).setSelectedItemId(R.id.navigation_clipboard);
        // Commits the fragment switch at once, so settings is gone before the idle delivers the
        // server's reply.
        main.getSupportFragmentManager().executePendingTransactions();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changeSubscriptionOpensTheSubscriptionScreenFromSettings() {
        MainActivity main = openSettings();
        main.findViewById(R.id.changeSubscription).performClick();
        Intent intent = started(main);
        assertEquals(AppSubscriptionActivity.class.getName(), intent.getComponent().getClassName());
        // This extra marks the request as coming from settings; SubscriptionTest shows the screen
        // then just closes on payment.
        assertTrue(intent.getBooleanExtra("requestFromAppSettings", false));
    }

    @Test
    public void storeButtonOpensTheStorePage() {
        MainActivity main = openSettings();
        main.findViewById(R.id.openStore).performClick();
        Intent intent = started(main);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://clipboard-app.example", intent.getDataString());
    }

    @Test
    public void signOutLeavesNoUserAndClearsPreferences() {
        MainActivity main = openSettings();
        // A stored value is written first, so an empty file afterwards proves sign-out cleared it.
        preferences(main).edit().putBoolean("autoRefresh", false).commit();

        main.findViewById(R.id.logoutBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(preferences(main).getAll().isEmpty());
    }
}
