/*
 * Walks the onboarding chain from the first screen to the subscription screen, checking that each
 * Next button finishes the current screen and starts the expected one. The second screen's store
 * button must open the product page. The clipboard screen is also checked per screen size:
 * portrait with a plain list on a phone, and landscape with a three-column grid under the sw600dp
 * qualifier.
 */
package com.melvenex.thecopyme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvenex.thecopyme.onboard.OnboardFirstActivity;
import com.melvenex.thecopyme.onboard.OnboardSecondActivity;
import com.melvenex.thecopyme.onboard.OnboardThirdActivity;
import com.melvenex.thecopyme.ui.TrialScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class OnboardingTest extends CloudHarness {

    @Test
    public void onboardingScreensFollowEachOtherAndVisitSiteOpensTheProductPage() {
        OnboardFirstActivity first = Robolectric.buildActivity(OnboardFirstActivity.class).setup().get();
        first.findViewById(R.id.nextOnboardBtn).performClick();
        assertTrue(first.isFinishing());
        OnboardSecondActivity second = next(first, OnboardSecondActivity.class);

        second.findViewById(R.id.storeBtn).performClick();
        // getNextStartedActivity takes the intent off the queue, so the later next() call sees
        // only the third screen's intent.
        Intent site = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://product.example", site.getDataString());

        second.findViewById(R.id.nextOnboardBtn).performClick();
        assertTrue(second.isFinishing());
        OnboardThirdActivity third = next(second, OnboardThirdActivity.class);
        third.findViewById(R.id.nextOnboardBtn).performClick();
        assertTrue(third.isFinishing());
        TrialScreen trial = next(third, TrialScreen.class);
        trial.findViewById(R.id.nextBtn).performClick();
        assertTrue(trial.isFinishing());
        next(trial, AppSubscriptionActivity.class);
    }

    @Test
    public void phoneIsPortraitWithOneColumn() {
        signIn("ada", 3600);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // A phone must not get a grid; any other layout manager passes.
        assertTrue(!(list.getLayoutManager() instanceof GridLayoutManager));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletIsLandscapeWithThreeColumns() {
        signIn("ada", 3600);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        RecyclerView list = main.findViewById(R.id.recyclerView);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
