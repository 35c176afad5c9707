/*
 * Checks the polls tab on poll-1: a vote writes the user's single answer under the participant
 * answers node and shows each answer's share of the votes. An editable poll lets the vote be
 * changed, and a non-editable one asks for confirmation before writing and then hides the change
 * button.
 */
package com.dorvanor.conference.jollibee.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** J28: the poll screen from the dashboard's drawer, on the example data (poll-1: u-jun voted a1). */
@RunWith(RobolectricTestRunner.class)
public class PollFragmentTest {

    private DashboardActivity activity;
    private String uid;

    @Before
    public void setUp() throws Exception {
        // signIn returns the uid that the votes are stored under.
        uid = DashboardScreen.signIn();
    }

    private void openPolls() {
        activity = DashboardScreen.open("Polls");
    }

    private View poll() {
        return ((RecyclerView) activity.findViewById(R.id.recycler_view_polls)).getChildAt(0);
    }

    private View answer(int position) {
        // Answers sit in a nested list inside the first poll's row.
        return ((RecyclerView) poll().findViewById(R.id.recycler_view_poll)).getChildAt(position);
    }

    private String result(int position) {
        return ((TextView) answer(position).findViewById(R.id.textview_poll_answer_result)).getText().toString();
    }

    private void vote(int position) {
        answer(position).findViewById(R.id.layout_poll_answer).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Object myVote() {
        // Null until the user has voted on poll-1.
        return SampleData.read("event-participant-poll-answers/summit2024/" + uid + "/poll-1");
    }

    @Test
    public void pollIsListedAndVotingWritesMyAnswerAndRaisesItsCount() {
        openPolls();
        assertEquals("Which talk did you like most?",
                ((TextView) poll().findViewById(R.id.textview_poll_question)).getText().toString());
        // Before a vote the answer rows show as choices, not results.
        assertEquals(View.VISIBLE, answer(1).findViewById(R.id.layout_poll_answer).getVisibility());

        vote(1);

        // The second answer's key a2 is stored as true.
        assertEquals(Collections.singletonMap("a2", true), myVote());
        // One earlier vote for a1 plus this one for a2: each answer holds 1 of 2, which is 50%.
        assertEquals("50%", result(0));
        assertEquals("50%", result(1));
        assertEquals(View.VISIBLE, poll().findViewById(R.id.button_change_vote).getVisibility());
        // The polls tab is found under the PollFragment tag and holds a child fragment under the
        // same tag.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PollFragment")
                .getChildFragmentManager().findFragmentByTag("PollFragment"));
    }

    @Test
    public void myEarlierEditableVoteIsShownAndCanBeChanged() {
        // An earlier vote for a2 by this user, so the poll opens on its results.
        SampleData.write("event-participant-poll-answers/summit2024/" + uid, "{'poll-1': {'a2': true}}");
        openPolls();
        assertEquals(View.VISIBLE, answer(1).findViewById(R.id.layout_poll_answer_result).getVisibility());
        assertEquals("50%", result(1));

        poll().findViewById(R.id.button_change_vote).performClick();
        ShadowLooper.idleMainLooper();
        vote(0);

        assertEquals(Collections.singletonMap("a1", true), myVote());
        // Both votes are now on a1: 2 of 2 is 100%, and a2 falls to 0%.
        assertEquals("100%", result(0));
        assertEquals("0%", result(1));
    }

    @Test
    public void nonEditablePollAsksForConfirmationFirst() {
        SampleData.write("event-polls/summit2024/poll-1/is_answer_editable", "false");
        openPolls();

        vote(0);
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is up and nothing has been written yet.
        assertNull(myVote());

        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonMap("a1", true), myVote());
        // The 100% counts both votes for a1, the earlier one and this one.
        assertEquals("100%", result(0));
        // A non-editable poll offers no change button once it is answered.
        assertEquals(View.GONE, poll().findViewById(R.id.button_change_vote).getVisibility());
    }
}
