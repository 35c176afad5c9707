/*
 * Robolectric tests of the session list screens, run against the sample data. The Schedule lists
 * every session sorted by day and start time, and tapping a row opens its details. My Agenda lists
 * only the sessions the signed-in user joined. It grows after a session is joined on the welcome
 * setup screen, and it shows an empty-state text when nothing is joined. Each test signs in first,
 * then writes any extra records with SampleData.write before opening the screen, so the data is in
 * place when the screen loads.
 */
package com.dorvanor.conference.jollibee.fragments.session;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.activities.welcome.ProfileSessionsSetupActivity;
import com.dorvanor.conference.jollibee.activities.welcome.ProfileSessionsSetupActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionListFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Signing in matters because My Agenda and the joined-session records are keyed by the
        // signed-in user's uid (SampleData.UID).
        DashboardScreen.signIn();
    }

    @Test
    public void scheduleListsAllSessionsByDayAndTimeAndATapOpensTheDetails() {
        // first by key, but the earliest session of day 1
        SampleData.write("event-sessions/summit2024/ses-welcome", "{'name': 'Welcome Breakfast', 'location': 'Lobby',"
                + " 'track_id': 'trk-main', 'start_timestamp': 1730764800000, 'end_timestamp': 1730768400000}");
        // The screen is reached through the dashboard by its title, and that title is then checked
        // in the toolbar.
        DashboardActivity activity = DashboardScreen.open("Schedule");
        assertEquals("Schedule", ((TextView) activity.findViewById(R.id.text_toolbar_normal_title)).getText().toString());
        RecyclerView sessions = DashboardScreen.list(activity, R.id.recycler_view_sessions);
        // The added welcome session has the smallest key-independent start time, so this order
        // shows that rows are sorted by start time rather than by record key.
        assertEquals(Arrays.asList("Welcome Breakfast", "Opening Keynote", "Kitchen of the Future"),
                DashboardScreen.texts(sessions, R.id.text_session_name));
        // The time line starts with a day label and " · ", so the keynote falls on day 1 and the
        // kitchen session on day 2.
        assertTrue(DashboardScreen.texts(sessions, R.id.text_session_time).get(1).startsWith("Day 1 · "));
        assertTrue(DashboardScreen.texts(sessions, R.id.text_session_time).get(2).startsWith("Day 2 · "));
        // The place line joins the room and the track name with " · ".
        assertEquals("Room 2 · Workshops", DashboardScreen.texts(sessions, R.id.text_session_place).get(2));

        // Position 2 is "Kitchen of the Future", as the order asserted above shows.
        sessions.findViewHolderForAdapterPosition(2).itemView.performClick();
        DashboardScreen.list(activity, R.id.recycler_view_session_questions);
        assertTrue(DashboardScreen.shown(activity) instanceof SessionDetailsFragment);
        assertEquals("Kitchen of the Future", ((TextView) activity.findViewById(R.id.text_session_name)).getText().toString());
        assertEquals("Room 2", ((TextView) activity.findViewById(R.id.text_session_place)).getText().toString());
        // The details screen shows the speaker by full name, not by uid.
        assertEquals("Maria Santos", ((TextView) activity.findViewById(R.id.text_session_speakers)).getText().toString());
    }

    @Test
    public void myAgendaListsOnlyTheJoinedSessions() {
        // In the sample data the user has joined only the keynote.
        DashboardActivity activity = DashboardScreen.open("My Agenda");
        assertEquals(Collections.singletonList("Opening Keynote"),
                DashboardScreen.texts(DashboardScreen.list(activity, R.id.recycler_view_sessions), R.id.text_session_name));

        // a session joined on welcome 3
        ProfileSessionsSetupActivity welcome = ProfileSessionsSetupActivityTest.open(0);
        // The positive button on welcome screen 0 joins the session there, and Next commits the
        // choice.
        ProfileSessionsSetupActivityTest.joinOrLeave(welcome, R.id.text_button_positive);
        welcome.findViewById(R.id.button_next).performClick();
        // The agenda is opened anew so that it reads the updated joined sessions.
        activity = DashboardScreen.open("My Agenda");
        assertEquals(Arrays.asList("Opening Keynote", "Kitchen of the Future"),
                DashboardScreen.texts(DashboardScreen.list(activity, R.id.recycler_view_sessions), R.id.text_session_name));
    }

    @Test
    public void myAgendaWithoutJoinedSessionsSaysSo() {
        // Writing "null" deletes the user's joined-session record, which leaves the agenda with
        // nothing to list.
        SampleData.write("event-participant-sessions/summit2024/" + SampleData.UID, "null");
        DashboardActivity activity = DashboardScreen.open("My Agenda");
        // An empty adapter alone is not enough; the empty-state text must also be shown.
        assertEquals(0, DashboardScreen.list(activity, R.id.recycler_view_sessions).getAdapter().getItemCount());
        assertEquals("You have not joined any session yet",
                ((TextView) activity.findViewById(R.id.textview_empty_state_text)).getText().toString());
    }
}
