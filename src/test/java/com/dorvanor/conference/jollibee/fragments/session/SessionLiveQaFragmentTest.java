/*
 * Robolectric tests of a session's live Q&A. Questions are listed with the most liked first,
 * showing the author's name, a like count that uses "like" for one and "likes" otherwise, and a
 * Like or Liked label for the signed-in user. Tapping Like writes the user's uid under the
 * question's likes, and tapping again removes it; both changes persist in the counts. A user who
 * has not joined the session gets a refusal toast for liking and for asking. A question is written
 * through WriteQuestionActivity, which refuses blank text and adds the question to the list. Each
 * test signs in, then opens a session from the schedule with Sessions.openSession.
 */
package com.dorvanor.conference.jollibee.fragments.session;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.activities.session.WriteQuestionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionLiveQaFragmentTest {

    /**
     * The keynote's questions record; the sample data already holds one question there.
     */
    private static final String KEYNOTE_QUESTIONS = "event-session-questions/summit2024/ses-keynote";
    /**
     * The trailing slash lets a question id, and then a user id, be appended directly.
     */
    private static final String KEYNOTE_LIKES = "event-session-question-likes/summit2024/ses-keynote/";

    @Before
    public void setUp() throws Exception {
        DashboardScreen.signIn();
    }

    /**
     * Each call looks the list up again, so it sees the adapter's current rows after a change.
     */
    private static RecyclerView questions(DashboardActivity activity) {
        return DashboardScreen.list(activity, R.id.recycler_view_session_questions);
    }

    @Test
    public void questionsAreListedMostLikedFirstAndAParticipantsLikeIsWritten() {
        // With total_likes 3 this question outranks the keynote's sample question, which has 1
        // like.
        SampleData.write(KEYNOTE_QUESTIONS + "/q-2", "{'question': 'Is there a vegan menu?', 'asked_by': 'u-maria',"
                + " 'created_at_timestamp': 1730769100000, 'total_likes': 3}");
        // Three other users like q-2, but not SampleData.UID, so the signed-in user still sees
        // "Like" on it.
        SampleData.write(KEYNOTE_LIKES + "q-2", "{'u-jun': true, 'u-maria': true, 'u-lee': true}");
        DashboardActivity activity = Sessions.openSession("Opening Keynote");
        assertEquals(Arrays.asList("Is there a vegan menu?", "What comes next for drive-thrus?"),
                DashboardScreen.texts(questions(activity), R.id.text_question));
        assertEquals(Arrays.asList("Maria Santos", "Jun Cruz"), DashboardScreen.texts(questions(activity), R.id.text_question_author));
        assertEquals(Arrays.asList("3 likes", "1 like"), DashboardScreen.texts(questions(activity), R.id.text_question_like_count));
        // The second row reads "Liked" because the signed-in user already likes the sample
        // question q-1.
        assertEquals(Arrays.asList("Like", "Liked"), DashboardScreen.texts(questions(activity), R.id.text_question_like));

        questions(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_question_like).performClick();
        // Idling runs the database write and the resulting list update before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(true, SampleData.read(KEYNOTE_LIKES + "q-2/" + SampleData.UID));
        assertEquals(Arrays.asList("Liked", "Liked"), DashboardScreen.texts(questions(activity), R.id.text_question_like));
        // The count goes from 3 to 4 with the user's like.
        assertEquals("4 likes", DashboardScreen.texts(questions(activity), R.id.text_question_like_count).get(0));

        // Row 1 is q-1, which the user already likes, so this tap unlikes it.
        questions(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_question_like).performClick();
        ShadowLooper.idleMainLooper();
        // Unliking deletes the entry rather than writing false.
        assertNull(SampleData.read(KEYNOTE_LIKES + "q-1/" + SampleData.UID));

        // the session reopened: the counts hold the like and the unlike
        activity = Sessions.openSession("Opening Keynote");
        // q-1 drops from 1 to 0, and zero takes the plural "likes".
        assertEquals(Arrays.asList("4 likes", "0 likes"), DashboardScreen.texts(questions(activity), R.id.text_question_like_count));
        assertEquals(Arrays.asList("Liked", "Like"), DashboardScreen.texts(questions(activity), R.id.text_question_like));
    }

    @Test
    public void aNonParticipantCanNeitherLikeNorAsk() {
        // The signed-in user has not joined the kitchen session, as My Agenda's sample data shows.
        SampleData.write("event-session-questions/summit2024/ses-kitchen/q-3", "{'question': 'Which ovens?',"
                + " 'asked_by': 'u-jun', 'created_at_timestamp': 1730869300000, 'total_likes': 0}");
        DashboardActivity activity = Sessions.openSession("Kitchen of the Future");
        String refused = "You should confirm your attendance first before you can interact";

        questions(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_question_like).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // A refused like creates nothing at all under the session's likes.
        assertNull(SampleData.read("event-session-question-likes/summit2024/ses-kitchen"));
        assertEquals("Like", DashboardScreen.texts(questions(activity), R.id.text_question_like).get(0));

        // The reset clears the first toast, so the next assertion proves that the write button
        // shows its own toast.
        ShadowToast.reset();
        activity.findViewById(R.id.text_write_question_button).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // A refused ask starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aWrittenQuestionAppearsInTheList() {
        DashboardActivity activity = Sessions.openSession("Opening Keynote");
        activity.findViewById(R.id.text_write_question_button).performClick();
        // Robolectric records the started intent instead of launching it, so the write screen is
        // built from that intent below.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WriteQuestionActivity.class.getName(), intent.getComponent().getClassName());
        WriteQuestionActivity writeQuestion = Robolectric.buildActivity(WriteQuestionActivity.class, intent).setup().get();

        // an empty question is refused
        ((EditText) writeQuestion.findViewById(R.id.edit_text_question)).setText("   ");
        // A text of spaces only counts as empty.
        shadowOf(writeQuestion).clickMenuItem(R.id.item_send_question);
        ShadowLooper.idleMainLooper();
        assertEquals("Please write your question first", ShadowToast.getTextOfLatestToast());
        // Only the keynote's one sample question exists, so the blank question was not stored.
        assertEquals(1, ((Map<?, ?>) SampleData.read(KEYNOTE_QUESTIONS)).size());

        ((EditText) writeQuestion.findViewById(R.id.edit_text_question)).setText("Will the slides be shared?");
        shadowOf(writeQuestion).clickMenuItem(R.id.item_send_question);
        ShadowLooper.idleMainLooper();
        // A successful send closes the write screen.
        assertTrue(writeQuestion.isFinishing());
        // The new question has no likes, so it comes after the sample question, which has one.
        assertEquals(Arrays.asList("What comes next for drive-thrus?", "Will the slides be shared?"),
                DashboardScreen.texts(questions(activity), R.id.text_question));
        // The author shown is the signed-in user's name.
        assertEquals("Ana Reyes", DashboardScreen.texts(questions(activity), R.id.text_question_author).get(1));
    }
}
