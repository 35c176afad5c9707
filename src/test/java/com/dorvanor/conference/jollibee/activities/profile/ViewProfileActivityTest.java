/*
 * Tests the profile screen on its two entry paths and checks what it shows and whether it offers
 * editing. Each test signs in with the shared example profile and opens the dashboard on a tab. It
 * then taps the entry that starts the profile screen and builds that screen from the intent the
 * dashboard started. The own-profile test also edits the first name in the edit screen and hands
 * the result back, and the profile must then show the new name and still show its topics.
 */
package com.dorvanor.conference.jollibee.activities.profile;

import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.activities.info.EditProfileActivity;
import com.dorvanor.conference.jollibee.fragments.networking.NetworkingFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewProfileActivityTest {

    /**
     * Returns null when the toolbar menu has no edit item, and the second test relies on that
     * null.
     */
    private static MenuItem editAction(ViewProfileActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_edit_profile);
    }

    private static String text(ViewProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theDrawerHeaderShowsMyProfileAndEditReturnsWithTheChange() throws Exception {
        String uid = Screens.signInWithProfile();
        // The value is stored as a quoted string, and the screen shows it after a "Twitter: "
        // prefix, as asserted below.
        SampleData.write("users/" + uid + "/twitter_screen_name", "'ana_reyes'");
        DashboardActivity dashboard = DashboardScreen.open("Info");
        ((NavigationView) dashboard.findViewById(R.id.navigation_view)).getHeaderView(0).performClick();
        ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        // Idling lets the screen's reads finish before any text is checked, so the assertions see
        // loaded values rather than empty ones.
        ShadowLooper.idleMainLooper();
        assertEquals("Ana Reyes", text(profile, R.id.text_profile_name));
        assertEquals("Engineer", text(profile, R.id.text_profile_position));
        assertEquals("Dorvanor", text(profile, R.id.text_profile_company));
        assertEquals("Twitter: ana_reyes", text(profile, R.id.text_profile_linked_accounts));
        assertEquals("Food Innovation", text(profile, R.id.text_profile_topics));

        assertNotNull(editAction(profile));
        // Screens.started then checks that the edit screen was started for result, and builds it
        // from that same intent.
        shadowOf(profile).clickMenuItem(R.id.item_edit_profile);
        EditProfileActivity edit = Screens.started(profile, EditProfileActivity.class);
        ((EditText) edit.findViewById(R.id.edit_text_first_name)).setText("Anna");
        shadowOf(edit).clickMenuItem(R.id.item_update_profile);
        // The update must finish on the looper before its result is handed back, or the profile
        // would refresh from old data.
        ShadowLooper.idleMainLooper();
        // The profile receives the edit screen's result code and data, and must redraw with
        // "Anna". The topics line being unchanged shows that the refresh keeps them.
        Screens.returnResult(profile, edit);
        assertEquals("Anna Reyes", text(profile, R.id.text_profile_name));
        assertEquals("Food Innovation", text(profile, R.id.text_profile_topics));
    }

    @Test
    public void aNetworkingParticipantsProfileShowsTheirTopicsAndNoEditAction() throws Exception {
        String uid = Screens.signInWithProfile();
        // Gives the signed-in user a networking entry under the example event before the
        // networking tab opens.
        SampleData.write("event-participants/summit2024/" + uid + "/networking", "{'email': 'attendee@example.com'}");
        DashboardActivity dashboard = DashboardScreen.open("Networking");
        NetworkingFragment networking = (NetworkingFragment) DashboardScreen.shown(dashboard);
        // The user list lives in the first child fragment of the networking tab, and clicking its
        // first row starts the profile screen for that participant.
        DashboardScreen.list(networking.getChildFragmentManager().getFragments().get(0).getView(), R.id.recycler_user_list)
                .getChildAt(0).performClick();
        ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Jun Cruz", text(profile, R.id.text_profile_name));
        assertEquals("Technology", text(profile, R.id.text_profile_topics));
        // A profile of someone other than the signed-in user has no edit item in its toolbar menu.
        assertNull(editAction(profile));
    }
}
