/*
 * Tests the welcome step that saves a contact number and at most one chosen topic, and then picks
 * the next screen. start signs in with the sample data and builds the screen from its own intent.
 * The tests then toggle topic checkboxes, type a number and press next, idling so the writes
 * finish before the stored values are read. Choosing one topic opens its sessions screen with the
 * chosen keyword and all three keywords, while choosing none leaves no stored keywords and opens
 * the dashboard. The third test reaches this step through sign-in and the first welcome step, for
 * a user in two events.
 */
package com.dorvanor.conference.jollibee.activities.welcome;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.models.Keyword;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileContactDetailsSetupActivityTest {

    /**
     * Set by start, or directly in the third test; the helper topic() reads activity, so one of
     * them must run first.
     */
    private String uid;
    private ProfileContactDetailsSetupActivity activity;

    /**
     * Lays the topic list out at a fixed size so the row at the given position is bound, then
     * returns its checkbox. A position with no bound row would give a null holder and throw.
     */
    private CheckBox topic(int position) {
        RecyclerView topics = activity.findViewById(R.id.recycler_view_topics);
        topics.measure(0, 0);
        topics.layout(0, 0, 1000, 2000);
        return topics.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkbox_keyword);
    }

    private void start() throws Exception {
        uid = DashboardScreen.signIn();
        activity = Robolectric.buildActivity(ProfileContactDetailsSetupActivity.class,
                ProfileContactDetailsSetupActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void savesTheNumberAndTheOneChosenTopicThenShowsItsSessions() throws Exception {
        start();
        // the user's earlier topic is checked; choosing another one unchecks it
        assertEquals("Food Innovation", topic(0).getText().toString());
        assertTrue(topic(0).isChecked());
        topic(2).performClick();
        assertFalse(topic(0).isChecked());

        ((EditText) activity.findViewById(R.id.edit_text_contact_number)).setText("+63 917 555 0101");
        activity.findViewById(R.id.button_next).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("+63 917 555 0101", SampleData.read("users/" + uid + "/contact_number"));
        // Only the newly chosen topic is kept, stored as its id mapped to true, so kw-food is no
        // longer there.
        assertEquals(Collections.singletonMap("kw-tech", true), SampleData.read("event-user-keywords/summit2024/" + uid));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileSessionsSetupActivity.class.getName(), next.getComponent().getClassName());
        // The chosen topic goes to the sessions screen as a parcelable, along with all three
        // topics listed here.
        Keyword chosen = next.getParcelableExtra(ProfileSessionsSetupActivity.EXTRA_CHOSEN_KEYWORD);
        assertEquals("Technology", chosen.getName());
        List<Keyword> all = next.getParcelableArrayListExtra(ProfileSessionsSetupActivity.EXTRA_KEYWORDS);
        assertEquals(3, all.size());
    }

    @Test
    public void noTopicOpensTheDashboard() throws Exception {
        start();
        // Clicking the first topic, which is already checked, unchecks it and leaves no topic
        // chosen.
        topic(0).performClick();
        activity.findViewById(R.id.button_next).performClick();
        ShadowLooper.idleMainLooper();

        // The event's keyword entry reads back as null, and the number keeps its sample value
        // because nothing was typed.
        assertNull(SampleData.read("event-user-keywords/summit2024/" + uid));
        assertEquals("+63 900 000 0001", SampleData.read("users/" + uid + "/contact_number"));
        assertEquals(DashboardActivity.class.getName(), Welcome.next(activity));
    }

    @Test
    public void aNewUserInTwoEventsSeesNoTopicsAndGoesOnToTheEventsList() throws Exception {
        // Loads the sample data without signing in, so that Welcome.signIn walks the real sign-in
        // screen.
        SampleData.load();
        // A second event makes this user a member of two events.
        SampleData.write("user-events/" + SampleData.UID + "/expo2025", "true");
        SignInActivity signIn = Welcome.signIn();
        ProfileGeneralDetailsSetupActivity welcome1 = Robolectric.buildActivity(ProfileGeneralDetailsSetupActivity.class,
                shadowOf(signIn).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // Pressing next on the first welcome step with no edits starts this screen, and its intent
        // is then taken from welcome1.
        welcome1.findViewById(R.id.button_next).performClick();
        ShadowLooper.idleMainLooper();
        activity = Robolectric.buildActivity(ProfileContactDetailsSetupActivity.class,
                shadowOf(welcome1).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        // No topics are offered here: the label is hidden and the list adapter is empty.
        assertEquals(View.GONE, activity.findViewById(R.id.text_label_topics).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view_topics)).getAdapter().getItemCount());
        ((EditText) activity.findViewById(R.id.edit_text_contact_number)).setText("+63 917 555 0102");
        activity.findViewById(R.id.button_next).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("+63 917 555 0102", SampleData.read("users/" + SampleData.UID + "/contact_number"));
        // The stored topic stays kw-food, because no checkbox was shown that could change it.
        assertEquals(Collections.singletonMap("kw-food", true), SampleData.read("event-user-keywords/summit2024/" + SampleData.UID));
        // With two events, the step after this one is the events list instead of the dashboard.
        assertEquals(EventsListActivity.class.getName(), Welcome.next(activity));
    }
}
