/*
 * Drives the app the way a user would, one screen at a time. After opening each screen it asks
 * CloudHarness which intent that screen started. It then answers the Google sign-in request, opens
 * the next app screen, or prints an intent aimed elsewhere. The loop ends at the first screen that
 * starts nothing, after printing any dialog still showing.
 */
package com.melvenex.thecopyme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvenex.thecopyme.service.CloudAPIService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.BindException;
import java.net.URI;

import cloudserver.CloudServer;

/**
 * The app's start command (README): starts the cloud server replacement at "cloud.url" unless one
 * answers there, runs the app from the activity that the manifest names MAIN/LAUNCHER, answers
 * Google's account picker (no device here) with the user named by "account", opens each screen
 * that the app starts and prints it. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("cloud.url", CloudAPIService.DEFAULT_SERVER_URL);
        // Set even when it was unset, so that the app's CloudAPIService and the server started
        // below use the same address.
        System.setProperty("cloud.url", url);
        try {
            // The port comes from the URL, for example 8080 for the default. A BindException means
            // the port is taken, and whatever holds it is used instead.
            new CloudServer(URI.create(url).getPort());
            System.out.println("Cloud server started at " + url);
        } catch (BindException e) {
            System.out.println("Cloud server already at " + url);
        }
        String account = System.getProperty("account", "ada");

        Context context = RuntimeEnvironment.getApplication();
        Activity screen = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        while (true) {
            Intent intent;
            try {
                // An AssertionError here is read as meaning that the current screen started
                // nothing further.
                intent = CloudHarness.started(screen);
            } catch (AssertionError nothingStarted) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("Dialog:" + texts(dialog.getWindow().getDecorView()));
                }
                System.out.println("Nothing more happens.");
                return;
            }
            // An intent without a component gives an empty name, so it is reported as opening
            // outside the app.
            String target = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (target.endsWith("SignInHubActivity")) {
                System.out.println("Google account picker: answered with " + account + "@example.com");
                // Feeds an OK result into the screen's onActivityResult, as the picker would after
                // the user chose an account.
                shadowOf(screen).receiveResult(intent, Activity.RESULT_OK,
                        CloudHarness.signInResult(CloudHarness.token(account, 3600), account));
            } else if (target.startsWith(context.getPackageName())) {
                screen = open(intent);
            } else {
                System.out.println("Opens outside the app: " + intent);
            }
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // setup takes the new activity through create, start and resume before its texts are
        // printed.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + texts(screen.getWindow().getDecorView()));
        return screen;
    }

    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        // A hidden view adds nothing, and neither does any view below it, because the return comes
        // before the recursion.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Each visible, non-empty text adds " | text", depth first, so two labels A and B give " |
        // A | B".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
