/*
 * Checks the subscription screen's answer to the subscribe button under both billing outcomes,
 * driven by the static IabHelper.paid flag that the harness resets after each test. When the
 * screen was opened from onboarding, a payment moves on to the clipboard. When it was opened from
 * settings, a payment only closes the screen. An unpaid attempt shows an error and leaves the user
 * on the screen.
 */
package com.melvenex.thecopyme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvenex.thecopyme.util.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

public class SubscriptionTest extends CloudHarness {

    private AppSubscriptionActivity open(boolean fromSettings) {
        signIn("ada", 3600);
        Intent intent = new Intent().putExtra("requestFromAppSettings", fromSettings);
        AppSubscriptionActivity screen = Robolectric.buildActivity(AppSubscriptionActivity.class, intent).setup().get();
        // Waits for the subscription state to read "Not subscribed" before any click.
        waitFor(() -> text(screen, R.id.subscriptionState).equals("Not subscribed"));
        return screen;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void subscribeAnswersUnpaidAndTheUserStays() {
        AppSubscriptionActivity screen = open(false);
        screen.findViewById(R.id.subscribeBtn).performClick();
        // With paid false, the billing error dialog must show its whole message, measured under
        // NATIVE graphics.
        assertEquals("Payment not made: Google Play billing is not available on this device.", errorMessage());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void paidFromTheOnboardingOpensTheClipboard() {
        AppSubscriptionActivity screen = open(false);
        // The flag is set after the screen has loaded, so only the subscribe click sees the
        // payment succeed.
        IabHelper.paid = true;
        screen.findViewById(R.id.subscribeBtn).performClick();
        assertEquals(MainActivity.class.getName(), started(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void paidFromSettingsJustCloses() {
        AppSubscriptionActivity screen = open(true);
        IabHelper.paid = true;
        screen.findViewById(R.id.subscribeBtn).performClick();
        assertTrue(screen.isFinishing());
        // From settings, a payment must start no other screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
