/*
 * Robolectric tests of the dashboard screen. Each test signs in through the shared setup and may
 * change the chosen event or a preference. It then starts the dashboard through DashboardScreen
 * and checks one of: the drawer titles and colours, the fragment shown after a drawer choice, the
 * header after the event is reloaded, or the snackbar that follows a new points entry. Features
 * added to the event read in setUp show up in the drawer started afterwards, as the first test
 * relies on. The main looper is idled before any snackbar is read.
 */
package com.dorvanor.conference.jollibee.activities;

import android.app.Application;
import android.graphics.Color;
import android.view.Menu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.fragments.PaginatedNewsFeedFragment;
import com.dorvanor.conference.jollibee.fragments.info.InfoFragment;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.models.FeaturesObject;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Database path of one new points entry for the signed-in user under the summit2024 event.
     * Writing a value here is how the snackbar tests make the dashboard announce points.
     */
    private static final String MY_POINTS = "event-participant-points/summit2024/" + SampleData.UID + "/pt-new";

    /**
     * Used for the preference calls made before a dashboard starts.
     */
    private Application mApp;
    /**
     * The event the application holds after sign-in. Tests that change it must do so before
     * DashboardScreen.start, so the drawer is built from the changed list.
     */
    private Event mEvent;

    /** Signed in, and the example event chosen as EventsListActivity chooses it. */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        DashboardScreen.signIn();
        mEvent = ConferenceApplication.getInstance().getEvent();
    }

    /**
     * Collects the drawer menu titles in menu order, so a single assertEquals checks both the
     * entries and their order.
     */
    private static List<String> drawerTitles(DashboardActivity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // getTitle returns a CharSequence; toString lets the list compare equal to String
            // literals.
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Returns the text of the snackbar now in the activity's views, or null when none is shown.
     */
    private static String snackbarText(DashboardActivity activity) {
        // Idling first runs queued main-thread work, such as a snackbar posted after a database
        // change, before the view is looked up.
        ShadowLooper.idleMainLooper();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // findViewById gives null when no snackbar is attached, which is what the assertNull
        // checks depend on.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void drawerListsInfoAndTheEventFeaturesAndOpensTheirScreens() {
        // A feature with order 0 inserted at index 0 is listed right after Info and before News
        // Feed. That makes 16 titles, one more than the restart test sees without it.
        FeaturesObject socialFeed = new FeaturesObject();
        socialFeed.setFeatureKey(ThemeUtil.DRAWER_SOCIAL_FEED);
        socialFeed.setFeatureTitle("Social Feed");
        socialFeed.setOrder(0L);
        mEvent.getFeatures().add(0, socialFeed);
        DashboardActivity activity = DashboardScreen.start();

        assertEquals(Arrays.asList("Info", "Social Feed", "News Feed", "Schedule", "My Agenda", "Speakers",
                "Sponsors", "Exhibitors", "Networking", "Leaderboard", "Polls", "Documents", "FAQs",
                "Evaluation Form", "Party", "Camera"), drawerTitles(activity));
        NavigationView navigationView = activity.findViewById(R.id.navigation_view);
        // Compares the drawer item text colour in the enabled state with a fixed colour; the 0 is
        // what getColorForState returns when no state matches.
        assertEquals(Color.parseColor("#B8860B"), navigationView.getItemTextColor()
                .getColorForState(new int[] {android.R.attr.state_enabled}, 0));

        Fragment info = DashboardScreen.shown(activity);
        assertTrue(info instanceof InfoFragment);
        // the first feature, social-feed, has no screen: nothing opens; its id is its own, not Info's
        Menu menu = navigationView.getMenu();
        // Item 1 is the inserted Social Feed entry; choosing it leaves the very same Info fragment
        // in place.
        activity.onNavigationItemSelected(menu.getItem(1));
        assertSame(info, DashboardScreen.shown(activity));
        assertSame(menu.getItem(1), menu.findItem(menu.getItem(1).getItemId()));
        activity.onNavigationItemSelected(menu.getItem(2));
        assertTrue(DashboardScreen.shown(activity) instanceof PaginatedNewsFeedFragment);
        // Choosing Info again builds a fresh InfoFragment rather than reusing the first one, as
        // the assertNotSame checks.
        activity.onNavigationItemSelected(menu.getItem(0));
        assertNotSame(info, DashboardScreen.shown(activity));
        assertTrue(DashboardScreen.shown(activity) instanceof InfoFragment);
    }

    @Test
    public void afterAProcessRestartTheEventAndUserAreReadAgain() {
        // Clearing the cached event imitates a process restart; starting the dashboard must then
        // read the event and the user again.
        ConferenceApplication.getInstance().setEvent(null);
        DashboardActivity activity = DashboardScreen.start();

        assertEquals(SampleData.EVENT_ID, ConferenceApplication.getInstance().getEvent().getEventId());
        // 15 titles: the 16 of the first test minus Social Feed, which this test does not add.
        assertEquals(15, drawerTitles(activity).size());
        assertEquals("Ana Reyes", ((TextView) activity.findViewById(R.id.text_header_name)).getText().toString());
    }

    @Test
    public void newPointsEntryShowsTheEarnedSnackbar() {
        DashboardActivity activity = DashboardScreen.start();
        // the entries already there are not announced
        assertNull(snackbarText(activity));

        // A positive value is announced as earned, with the number as written: 15 gives "You
        // earned 15 points!".
        SampleData.write(MY_POINTS, "{'value': 15, 'type': 'post'}");
        assertEquals("You earned 15 points!", snackbarText(activity));
    }

    @Test
    public void negativePointsEntryShowsTheLostSnackbar() {
        DashboardActivity activity = DashboardScreen.start();
        SampleData.write(MY_POINTS, "{'value': -5, 'type': 'penalty'}");
        // A negative value is announced as lost, without its sign: -5 gives "You lost 5 points.".
        assertEquals("You lost 5 points.", snackbarText(activity));
    }

    @Test
    public void withThePointsPreferenceOffNoSnackbarShows() {
        // Set before the dashboard starts, so the listener set up at start already sees the
        // notification preference off.
        ConstantsHelper.setPrefsPointsNotification(mApp, false);
        DashboardActivity activity = DashboardScreen.start();
        SampleData.write(MY_POINTS, "{'value': 15, 'type': 'post'}");
        assertNull(snackbarText(activity));
    }

    @Test
    public void infoScreenComesFirstWithItsEntries() {
        DashboardActivity activity = DashboardScreen.start();

        assertTrue(DashboardScreen.shown(activity) instanceof InfoFragment);
        // Info is the first screen, and its name is also the toolbar title.
        assertEquals("Info", ((TextView) activity.findViewById(R.id.text_toolbar_normal_title)).getText().toString());
        assertEquals("My Profile", ((TextView) activity.findViewById(R.id.text_info_my_profile)).getText().toString());
        assertEquals("Activity Area", ((TextView) activity.findViewById(R.id.text_info_activity_area)).getText().toString());
        assertEquals("Evaluation Form", ((TextView) activity.findViewById(R.id.text_info_evaluation_form)).getText().toString());
    }
}
