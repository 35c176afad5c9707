/*
 * Robolectric checks of the networking screen. It only shows the lists once the signed-in user has
 * shared contact details at MY_NETWORKING; without them, the access screen comes first. Tests
 * cover sorting by first name with section letters, participants without a first name coming last,
 * a restore after the event is cleared, paging over more than a hundred users, sharers without a
 * profile, first-time sharing, and the edit screen's save and revoke paths back to the dashboard.
 */
package com.dorvanor.conference.jollibee.fragments.networking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.activities.networking.NetworkingUpdateInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkingFragmentTest {

    /**
     * The signed-in user's own sharing record; its presence decides whether the lists or the
     * access screen appear.
     */
    private static final String MY_NETWORKING = "event-participants/summit2024/" + SampleData.UID + "/networking";

    @Before
    public void setUp() throws Exception {
        DashboardScreen.signIn();
    }

    /** The names the list of a tab shows (0: all, 1: favourites). */
    private static List<String> names(NetworkingFragment networking, int tab) {
        // The tab is chosen by its position in the child fragment manager, so this relies on the
        // all-participants page coming before favourites.
        View page = networking.getChildFragmentManager().getFragments().get(tab).getView();
        return DashboardScreen.texts(DashboardScreen.list(page, R.id.recycler_user_list), R.id.textview_networking_name);
    }

    @Test
    public void participantsWhoShareAreListedByFirstNameAndFavouritesHaveTheirTab() {
        // Each test that expects the lists writes the user's own sharing record first; without it
        // the dashboard opens the access screen.
        SampleData.write(MY_NETWORKING, "{'email': 'attendee@example.com'}");
        // sorts first by key, last by first name
        SampleData.write("users/u-abe", "{'first_name': 'Zed', 'last_name': 'Abe'}");
        SampleData.write("event-participants/summit2024/u-abe/networking", "{'email': 'zed@example.com'}");
        DashboardActivity activity = DashboardScreen.open("Networking");

        NetworkingFragment networking = (NetworkingFragment) DashboardScreen.shown(activity);
        // u-abe sorts before the others by key but is listed last, because "Zed" follows "Jun" and
        // "Maria" by first name.
        assertEquals(Arrays.asList("Jun Cruz", "Maria Santos", "Zed Abe"), names(networking, 0));
        RecyclerView all = networking.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_user_list);
        // Section letters come from the first letters of the listed first names, one per distinct
        // letter, in list order.
        assertArrayEquals(new String[] {"J", "M", "Z"}, ((SectionIndexer) all.getAdapter()).getSections());
        // The favourites tab holds only Jun Cruz, taken from the example data's favourites.
        assertEquals(Arrays.asList("Jun Cruz"), names(networking, 1));
    }

    @Test
    public void participantsWithoutAFirstNameComeLast() {
        SampleData.write(MY_NETWORKING, "{'email': 'attendee@example.com'}");
        // by key: Zed, no first name, Jun, Maria
        SampleData.write("users/u-abe", "{'first_name': 'Zed', 'last_name': 'Abe'}");
        SampleData.write("event-participants/summit2024/u-abe/networking", "{'email': 'zed@example.com'}");
        // u-b has a last name but no first name.
        SampleData.write("users/u-b", "{'last_name': 'Bo'}");
        SampleData.write("event-participants/summit2024/u-b/networking", "{'email': 'bo@example.com'}");
        NetworkingFragment networking = (NetworkingFragment) DashboardScreen.shown(DashboardScreen.open("Networking"));

        // The first three rows match the previous test, so a participant without a first name
        // comes after every named one.
        assertEquals(Arrays.asList("Jun Cruz", "Maria Santos", "Zed Abe"), names(networking, 0).subList(0, 3));
    }

    /** A new process restores the screen before the dashboard has read the event again. */
    @Test
    public void aRestoredNetworkingScreenDoesNotCrashBeforeTheEventIsRead() {
        SampleData.write(MY_NETWORKING, "{'email': 'attendee@example.com'}");
        DashboardActivity activity = DashboardScreen.open("Networking");
        Bundle state = new Bundle();
        // The saved state is captured the way the system would save it before the process ends.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        // Clearing the application's event copies the state of a fresh process, in which the event
        // has not been read again yet.
        ConferenceApplication.getInstance().setEvent(null);

        DashboardActivity restored = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.newIntent(RuntimeEnvironment.getApplication())).setup(state).get();
        assertTrue(DashboardScreen.shown(restored) instanceof NetworkingFragment);
    }

    /**
     * More users than one page (100) holds, so the next page starts at the last user read; every
     * listed participant has a topic, so the first page of topics brings them all.
     */
    @Test
    public void aHundredAndTenParticipantsWithTopicsAreAllListedOnce() {
        SampleData.write(MY_NETWORKING, "{'email': 'attendee@example.com'}");
        // u-maria is given a topic here so that she is listed with the others, all of whom have
        // one.
        SampleData.write("event-user-keywords/summit2024/u-maria", "{'kw-food': true}");
        List<String> expected = new ArrayList<>(Arrays.asList("Jun Cruz", "Maria Santos"));
        // Numbers 100 to 209 give 110 participants with three-digit ids, so their first names also
        // sort in number order after Jun and Maria.
        for (int i = 100; i < 210; i++) {
            SampleData.write("users/p" + i, "{'first_name': 'P" + i + "', 'last_name': 'Lee'}");
            SampleData.write("event-participants/summit2024/p" + i + "/networking", "{'email': 'p@example.com'}");
            SampleData.write("event-user-keywords/summit2024/p" + i, "{'kw-tech': true}");
            // The expected list holds 112 names: the two example participants followed by P100 to
            // P209.
            expected.add("P" + i + " Lee");
        }
        NetworkingFragment networking = (NetworkingFragment) DashboardScreen.shown(DashboardScreen.open("Networking"));

        // laid out tall enough for every row
        RecyclerView all = networking.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_user_list);
        // The list is measured at 1000 by 50000 pixels, tall enough to lay out all 112 rows, so
        // the text helper can read every name from the attached children.
        all.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
        all.layout(0, 0, 1000, 50000);
        assertEquals(expected, DashboardScreen.texts(all, R.id.textview_networking_name));
    }

    @Test
    public void aSharingParticipantWithoutAProfileIsLeftOut() {
        SampleData.write(MY_NETWORKING, "{'email': 'attendee@example.com'}");
        // u-abc shares contact details but has no users record.
        SampleData.write("event-participants/summit2024/u-abc/networking", "{'email': 'gone@example.com'}");
        // u-abc is also the user's only favourite, so excluding it must empty the favourites tab.
        SampleData.write("event-participant-favorites/summit2024/" + SampleData.UID, "{'u-abc': true}");
        NetworkingFragment networking = (NetworkingFragment) DashboardScreen.shown(DashboardScreen.open("Networking"));

        // u-abc does not appear among all participants either.
        assertEquals(Arrays.asList("Jun Cruz", "Maria Santos"), names(networking, 0));
        View favourites = networking.getChildFragmentManager().getFragments().get(1).getView();
        // The favourites page shows its empty-state text because its only favourite was left out.
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.textview_empty_state_text).getVisibility());
    }

    @Test
    public void sharingMyInfoWritesItAndOpensTheLists() {
        DashboardActivity activity = DashboardScreen.open("Networking");
        // No sharing record was written in this test, so the dashboard opens the access screen
        // rather than the lists.
        assertTrue(DashboardScreen.shown(activity) instanceof NetworkingAccessFragment);

        activity.findViewById(R.id.button_network_access).performClick();
        assertTrue(DashboardScreen.shown(activity) instanceof NetworkingInfoShareFragment);
        // The share form is pre-filled with the signed-in user's email from the example data.
        assertEquals("attendee@example.com", ((EditText) activity.findViewById(R.id.edit_networking_email)).getText().toString());
        ((EditText) activity.findViewById(R.id.edit_networking_contact_number)).setText("+63 911");
        activity.findViewById(R.id.button_share_networking_info).performClick();

        // Both fields are written as one map under the user's sharing path, and the screen then
        // switches to the lists.
        assertEquals("{contact_number=+63 911, email=attendee@example.com}", String.valueOf(SampleData.read(MY_NETWORKING)));
        assertTrue(DashboardScreen.shown(activity) instanceof NetworkingFragment);
    }

    @Test
    public void editingKeepsTheListsAndRevokingReturnsToTheGate() {
        SampleData.write(MY_NETWORKING, "{'email': 'attendee@example.com', 'contact_number': '+63 1'}");
        DashboardActivity activity = DashboardScreen.open("Networking");
        ShadowActivity dashboard = shadowOf(activity);

        dashboard.clickMenuItem(R.id.item_edit_networking);
        // The edit item starts the update activity through an intent rather than a fragment, so
        // the test builds that activity itself from the recorded intent.
        Intent edit = dashboard.getNextStartedActivity();
        assertEquals(NetworkingUpdateInfoActivity.class.getName(), edit.getComponent().getClassName());
        NetworkingUpdateInfoActivity update = Robolectric.buildActivity(NetworkingUpdateInfoActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("+63 1", ((EditText) update.findViewById(R.id.edit_networking_contact_number)).getText().toString());
        ((EditText) update.findViewById(R.id.edit_networking_contact_number)).setText("+63 2");
        update.findViewById(R.id.button_save_networking_info).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("+63 2", SampleData.read(MY_NETWORKING + "/contact_number"));
        assertTrue(update.isFinishing());
        // Saving finishes with RESULT_CANCELED, so the dashboard keeps its lists after an edit.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());

        // A second instance is built from the same intent so that revoking starts from a newly
        // loaded form.
        update = Robolectric.buildActivity(NetworkingUpdateInfoActivity.class, edit).setup().get();
        update.findViewById(R.id.button_revoke_networking_info).performClick();
        ShadowLooper.idleMainLooper();
        // Revoking removes the whole sharing record, not just its fields.
        assertNull(SampleData.read(MY_NETWORKING));
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        // The OK result is passed back to the dashboard by hand; receiving it sends the screen
        // back to the access gate.
        dashboard.receiveResult(edit, Activity.RESULT_OK, null);
        assertTrue(DashboardScreen.shown(activity) instanceof NetworkingAccessFragment);
    }
}
