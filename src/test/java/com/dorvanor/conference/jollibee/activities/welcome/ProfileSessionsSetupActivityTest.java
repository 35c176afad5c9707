/*
 * Tests the welcome step that lists the sessions for the chosen topic, where each session is
 * joined or left through a confirm dialog. open builds the screen from three fixed keywords and
 * the index of the chosen one. row lays out the list, which must hold exactly one session, and
 * joinOrLeave taps that row's button and then a button in each dialog fragment. Joining writes a
 * reserved entry under the session's participants, confirming a leave deletes that entry, and
 * cancelling changes nothing. A destroyed screen stops updating from later writes.
 */
package com.dorvanor.conference.jollibee.activities.welcome;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.models.Keyword;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileSessionsSetupActivityTest {

    private String uid;
    private ProfileSessionsSetupActivity activity;

    /**
     * chosen indexes the list in open: 0 is Food Innovation, 1 is Retail and 2 is Technology.
     */
    private void start(int chosen) throws Exception {
        uid = DashboardScreen.signIn();
        activity = open(chosen);
    }

    /** Welcome 3 on the chosen topic's sessions (DashboardScreen.signIn() first). */
    public static ProfileSessionsSetupActivity open(int chosen) {
        ArrayList<Keyword> keywords = new ArrayList<>(Arrays.asList(new Keyword("kw-food", "Food Innovation"),
                new Keyword("kw-retail", "Retail"), new Keyword("kw-tech", "Technology")));
        // The screen receives the chosen keyword and the whole list of three.
        ProfileSessionsSetupActivity activity = Robolectric.buildActivity(ProfileSessionsSetupActivity.class, ProfileSessionsSetupActivity.newIntent(
                RuntimeEnvironment.getApplication(), keywords.get(chosen), keywords)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View row(ProfileSessionsSetupActivity activity) {
        RecyclerView sessions = activity.findViewById(R.id.recycler_view_sessions);
        // Asserting a single row first makes every later use of position 0 refer to the only
        // session.
        assertEquals(1, sessions.getAdapter().getItemCount());
        sessions.measure(0, 0);
        sessions.layout(0, 0, 1000, 2000);
        return sessions.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Taps the only row's join button on welcome 3 and then the dialog's button. */
    public static void joinOrLeave(ProfileSessionsSetupActivity activity, int dialogButton) {
        row(activity).findViewById(R.id.button_join).performClick();
        ShadowLooper.idleMainLooper();
        // Every fragment on the manager is cast to DialogFragment, so the dialog must be the only
        // fragment; any other kind would throw ClassCastException.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            ((DialogFragment) fragment).getDialog().findViewById(dialogButton).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private String joinButtonText() {
        return ((Button) row(activity).findViewById(R.id.button_join)).getText().toString();
    }

    @Test
    public void listsTheTopicsSessionsAndJoinWritesTheReservation() throws Exception {
        start(0);
        // The toolbar title is the chosen topic's name.
        assertEquals("Food Innovation", ((TextView) activity.findViewById(R.id.text_toolbar_normal_title)).getText().toString());
        assertEquals("Kitchen of the Future", ((TextView) row(activity).findViewById(R.id.text_session_name)).getText().toString());
        assertEquals("Maria Santos", ((TextView) row(activity).findViewById(R.id.text_session_speakers)).getText().toString());
        assertEquals("Join", joinButtonText());

        // The positive button confirms the join, which writes the user's reservation with type
        // reserved and turns the label into "Joined".
        joinOrLeave(activity, R.id.text_button_positive);
        assertEquals("reserved", SampleData.read("event-session-participants/summit2024/ses-kitchen/" + uid + "/type"));
        assertEquals("Joined", joinButtonText());

        // After next, the dashboard follows and skip-welcome is set.
        activity.findViewById(R.id.button_next).performClick();
        assertEquals(DashboardActivity.class.getName(), Welcome.next(activity));
        assertTrue(ConstantsHelper.getPrefsSkipWelcomePage(activity));
    }

    @Test
    public void joinedSessionIsMarkedAndUnjoinRemovesTheReservationUnlessCancelled() throws Exception {
        // The Technology session is already reserved for this user, so its button starts as
        // "Joined".
        start(2);
        assertEquals("Joined", joinButtonText());

        // The negative button cancels, so both the label and the stored reservation stay
        // unchanged.
        joinOrLeave(activity, R.id.text_button_negative);
        assertEquals("Joined", joinButtonText());
        assertEquals("reserved", SampleData.read("event-session-participants/summit2024/ses-keynote/" + uid + "/type"));

        // Confirming on a joined session removes the user's whole entry, not just its type.
        joinOrLeave(activity, R.id.text_button_positive);
        assertNull(SampleData.read("event-session-participants/summit2024/ses-keynote/" + uid));
        assertEquals("Join", joinButtonText());
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheJoinedSessions() throws Exception {
        start(0);
        // Destroying the screen through instrumentation runs onDestroy. A reservation written
        // afterwards must leave the label at "Join", showing that the screen no longer follows
        // changes.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        SampleData.write("event-session-participants/summit2024/ses-kitchen/" + uid, "{'type': 'reserved'}");
        assertEquals("Join", joinButtonText());
    }
}
