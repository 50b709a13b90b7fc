/*
 * Launches SplashScreen with the account state set up on the server and checks where it sends the
 * user. A new user goes through Google sign-in, is added to the server and gets the onboarding. A
 * subscribed user or a super user gets the clipboard. An expired token leads back to sign-in, and
 * an unreachable server shows the no-internet message.
 */
package com.melvenex.thecopyme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melvenex.thecopyme.onboard.OnboardFirstActivity;
import com.melvenex.thecopyme.ui.settings.SettingsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends CloudHarness {

    private static SplashScreen launch() {
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    private static void assertAsksGoogleSignIn(Intent intent) {
        // Google's sign-in flow is recognised by the class name of the activity it starts.
        assertTrue(intent.getComponent().getClassName().endsWith("SignInHubActivity"));
    }

    @Test
    public void newUserSignsInIsAddedToTheCloudAndGetsTheOnboarding() {
        SplashScreen splash = launch();
        Intent signIn = started(splash);
        assertAsksGoogleSignIn(signIn);
        // Feeds back the account picker's result, as if the user had picked the account for that
        // token.
        shadowOf(splash).receiveResult(signIn, Activity.RESULT_OK, signInResult(token("ada", 3600), "ada"));

        next(splash, OnboardFirstActivity.class);
        // The server only knows this user if the splash screen added them with the token's email.
        assertEquals("ada@example.com", server.user("ada").email);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void subscribedUserGetsTheClipboardAndTheBarSwitchesToSettings() {
        signIn("ada", 3600).subscribed = true;

        MainActivity main = next(launch(), MainActivity.class);
        assertNotNull(main.findViewById(R.id.recyclerView));
        ((BottomNavigationView) main.findViewById(R.id.navView)).setSelectedItemId(R.id.navigation_settings);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SettingsFragment);
        assertNotNull(main.findViewById(R.id.logoutBtn));
    }

    @Test
    public void superUserGetsTheClipboard() {
        signIn("ada", 3600).superUser = true;
        next(launch(), MainActivity.class);
    }

    @Test
    public void expiredTokenAsksGoogleSignInAgain() {
        // A negative lifetime gives a token that expired a minute ago, and signIn skips adding it
        // to the server.
        signIn("ada", -60);
        assertAsksGoogleSignIn(started(launch()));
    }

    @Test
    public void noServerShowsTheMessage() throws Exception {
        signIn("ada", 3600);
        // The address changes after sign-in, so only the splash screen's own requests fail.
        System.setProperty("cloud.url", deadAddress());
        launch();
        assertEquals("No Internet. Please check your internet connection and try again!.", errorMessage());
    }
}
