/*
 * Checks the party screen, which flashes its background between black and white while the event's
 * party flag is on, and shows a placeholder on white while it is off. Each test answers the
 * flashing-lights warning with Continue, then advances the main looper 100 ms per blink and reads
 * the background color. Flag changes are written straight to the sample data and followed live,
 * also after the activity has been stopped and restarted.
 */
package com.dorvanor.conference.jollibee.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PartyFeatureFragmentTest {

    /**
     * The event's party flag in the sample data; the example data has it off, as the last test
     * shows.
     */
    private static final String PARTY_FLAG = "events/summit2024/is_party_feature_enabled";

    /** Opens the party screen and answers its flashing-lights warning with Continue. */
    private static DashboardActivity openAndContinue() {
        return answerContinue(DashboardScreen.open("Party"));
    }

    private static DashboardActivity answerContinue(DashboardActivity activity) {
        PartyFeatureFragment party = (PartyFeatureFragment) DashboardScreen.shown(activity);
        // The warning is expected as the party fragment's first child fragment; any other first
        // child makes this cast fail.
        DialogFragment warning = (DialogFragment) party.getChildFragmentManager().getFragments().get(0);
        warning.getDialog().findViewById(R.id.text_button_positive).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The background after another 100 ms, one blink. */
    private static int nextBackground(DashboardActivity activity) {
        // Runs everything due on the main looper within the next 100 ms, one blink period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The background must be a ColorDrawable, or the cast throws.
        return ((ColorDrawable) activity.findViewById(R.id.layout_party_feature).getBackground()).getColor();
    }

    @Test
    public void withThePartyFlagOnTheBackgroundAlternates() throws Exception {
        DashboardScreen.signIn();
        SampleData.write(PARTY_FLAG, "true");
        // the dashboard reads the event again, now with its flag on
        ConferenceApplication.getInstance().setEvent(null);
        DashboardActivity activity = openAndContinue();

        assertEquals(View.GONE, activity.findViewById(R.id.textview_placeholder).getVisibility());
        // The flashing starts on black and alternates every 100 ms.
        assertEquals(Color.BLACK, nextBackground(activity));
        assertEquals(Color.WHITE, nextBackground(activity));
        assertEquals(Color.BLACK, nextBackground(activity));

        // turned off later: the flashing stops
        SampleData.write(PARTY_FLAG, "false");
        // No idling is needed after the write: the placeholder already shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_placeholder).getVisibility());
        // With the flag off, the background rests on white at each later blink.
        assertEquals(Color.WHITE, nextBackground(activity));
        assertEquals(Color.WHITE, nextBackground(activity));
    }

    @Test
    public void afterLeavingAndReturningTheFlagIsStillFollowed() throws Exception {
        DashboardScreen.signIn();
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        // Built through its own controller so the lifecycle can be driven by hand; the fragment is
        // put in under its tag.
        controller.get().changeFragment(PartyFeatureFragment.newInstance(), "PartyFeatureFragment", false);
        DashboardActivity activity = answerContinue(controller.get());
        // A full leave and return; the flag written after it must still reach the screen.
        controller.pause().stop().restart().start().resume();

        SampleData.write(PARTY_FLAG, "true");
        assertEquals(View.GONE, activity.findViewById(R.id.textview_placeholder).getVisibility());
        assertEquals(Color.BLACK, nextBackground(activity));
    }

    @Test
    public void withTheFlagOffThePlaceholderShowsUntilTheFlagTurnsOn() throws Exception {
        DashboardScreen.signIn();
        DashboardActivity activity = openAndContinue();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_placeholder).getVisibility());
        // Off from the start: the background is white and not flashing.
        assertEquals(Color.WHITE, nextBackground(activity));

        SampleData.write(PARTY_FLAG, "true");
        assertEquals(View.GONE, activity.findViewById(R.id.textview_placeholder).getVisibility());
        assertEquals(Color.BLACK, nextBackground(activity));
        assertEquals(Color.WHITE, nextBackground(activity));

        SampleData.write(PARTY_FLAG, "false");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_placeholder).getVisibility());
        assertEquals(Color.WHITE, nextBackground(activity));
        assertEquals(Color.WHITE, nextBackground(activity));
    }
}
