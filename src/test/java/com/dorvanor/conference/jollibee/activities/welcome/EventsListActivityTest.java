/*
 * Checks that picking an event from the events list stores the choice wherever the app reads it. A
 * second event is written with its colors and one networking feature, and it is linked to the
 * signed-in user, so the list holds two events. The test lays the list out, finds the row by its
 * shown name and clicks it. It then checks the stored event id, the current event, the theme
 * colors, the feature flags, and that the dashboard comes next.
 */
package com.dorvanor.conference.jollibee.activities.welcome;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventsListActivityTest {

    @Test
    public void choosingAnEventStoresItAndOpensTheDashboard() throws Exception {
        String uid = SampleData.signIn();
        SampleData.write("events/expo2025", "{'name': 'Jollibee Expo 2025', 'primary_color': '#0033A0',"
                + " 'accent_color': '#FFC72C', 'features': [{'key': 'networking', 'title': 'Networking', 'order': 1}]}");
        // Linking the new event to the user is what adds a second row next to the sample event,
        // giving the count of 2 below.
        SampleData.write("user-events/" + uid + "/expo2025", "true");
        EventsListActivity activity = Robolectric.buildActivity(EventsListActivity.class,
                EventsListActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ShadowLooper.idleMainLooper();

        RecyclerView events = activity.findViewById(R.id.recycler_view_events);
        // Measuring and laying out at a fixed 1000 by 2000 makes the RecyclerView bind its rows;
        // without layout, findViewHolderForAdapterPosition returns null.
        events.measure(0, 0);
        events.layout(0, 0, 1000, 2000);
        assertEquals(2, events.getAdapter().getItemCount());
        TextView expo = null;
        // The order of the rows is not assumed, so both rows are searched by name. If neither
        // matches, expo stays null and the click below throws.
        for (int i = 0; i < 2; i++) {
            TextView name = events.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_event_name);
            if (name.getText().toString().equals("Jollibee Expo 2025")) {
                expo = name;
            }
        }
        expo.performClick();

        assertEquals("expo2025", ConstantsHelper.getPrefsEventId(activity));
        assertEquals("expo2025", ConferenceApplication.getInstance().getEvent().getEventId());
        // The '#0033A0' written above comes back with full alpha added, as 0xFF0033A0; the accent
        // color follows the same rule.
        assertEquals(0xFF0033A0, ThemeUtil.getInstance(activity).getPrefsEventPrimaryColor());
        assertEquals(0xFFFFC72C, ThemeUtil.getInstance(activity).getPrefsEventAccentColor());
        assertFalse(ConstantsHelper.getPrefsSingleEventOnly(activity));
        // The flags follow the event's features list: networking is in it and leaderboard is not.
        assertTrue(ConstantsHelper.getPrefsNetworkingEnabled(activity));
        assertFalse(ConstantsHelper.getPrefsLeaderboardEnabled(activity));
        assertEquals(DashboardActivity.class.getName(), Welcome.next(activity));
    }
}
