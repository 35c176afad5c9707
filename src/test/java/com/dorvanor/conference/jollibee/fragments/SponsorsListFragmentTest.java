/*
 * Robolectric check of the sponsors screen opened from the dashboard after sign-in. It confirms
 * that only one row is listed, with its name and logo, and that tapping the row starts no other
 * activity.
 */
package com.dorvanor.conference.jollibee.fragments;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SponsorsListFragmentTest {

    @Test
    public void listsTheSponsorsWithTheirLogosAndATapOpensNoReview() throws Exception {
        // Signing in has to come before opening the screen, because the dashboard is built for the
        // signed-in user.
        DashboardScreen.signIn();
        DashboardActivity activity = DashboardScreen.open("Sponsors");

        assertTrue(DashboardScreen.shown(activity) instanceof SponsorsListFragment);
        RecyclerView list = activity.findViewById(R.id.recycler_view_list);
        // the exhibitor of the example data is not a sponsor
        assertEquals(1, list.getAdapter().getItemCount());
        // Reading the row through getChildAt(0) works only because the list has already laid out
        // its first row; if that view is not there, this line fails with a NullPointerException.
        assertEquals("Bee Foods", ((TextView) list.getChildAt(0).findViewById(R.id.text_view_sponsor_name)).getText().toString());
        // The logo is compared with the drawable resource through the shared helper, not read as
        // text, so this checks which picture the row's ImageView holds.
        assertTrue(DashboardScreen.showsPicture((ImageView) list.getChildAt(0).findViewById(R.id.image_view_sponsor_logo), R.drawable.tab_sponsors));

        list.getChildAt(0).performClick();
        // Idling the main looper runs any posted click work, so an activity start that was queued
        // would be recorded before the null check below.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
