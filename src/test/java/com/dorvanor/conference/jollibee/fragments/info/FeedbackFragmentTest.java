/*
 * Robolectric checks of the evaluation form, run as the signed-in user on the example questions.
 * An incomplete submission is refused with a toast and writes nothing. A complete one writes each
 * answer under the user's id, counts one Android response in the event analytics and returns to
 * the Info screen after a delay. Reopening the form then shows the already-submitted message and
 * hides the submit item.
 */
package com.dorvanor.conference.jollibee.fragments.info;

import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29: the evaluation form from the dashboard's drawer, on the example data (a rating and a text question). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {

    /**
     * Each test builds its own dashboard in setUp, so no state from the form carries over between
     * tests.
     */
    private DashboardActivity activity;
    /**
     * The signed-in user's id, which is the key the responses are written under.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        uid = DashboardScreen.signIn();
        activity = DashboardScreen.open("Evaluation Form");
    }

    /**
     * A question row by its position on screen; this relies on the rows having been laid out as
     * children of the RecyclerView.
     */
    private View question(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler_view_feedback_questions)).getChildAt(position);
    }

    private void submit() {
        // The menu click is followed by idling so that the submission's posted work, its toast and
        // any database write, have run before the assertions.
        shadowOf(activity).clickMenuItem(R.id.item_submit);
        ShadowLooper.idleMainLooper();
    }

    /** The submit item after the toolbar's menu is built again. */
    private MenuItem rebuiltSubmitItem() {
        // Invalidating the menu makes the activity build it again, so the submit item's visibility
        // reflects whether the form was already sent.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_submit);
    }

    @Test
    public void submittingWithAnUnansweredQuestionIsRefused() {
        ((RatingBar) question(0).findViewById(R.id.rating_bar_feedback_answer)).setRating(4);
        // Only the rating is set and the text answer stays empty, which should be enough for the
        // submission to be refused.
        submit();

        assertEquals(activity.getString(R.string.message_feedback_submission_requirements), ShadowToast.getTextOfLatestToast());
        // A null read at the user's response path shows that no partial answer was stored.
        assertNull(SampleData.read("event-participant-feedback-responses/summit2024/" + uid));
    }

    @Test
    public void allAnsweredIsWrittenOnceTellsTheHostAndIsNotAskedAgain() {
        assertTrue(rebuiltSubmitItem().isVisible());
        assertEquals("How would you rate the event?",
                ((TextView) question(0).findViewById(R.id.text_feedback_question)).getText().toString());
        ((RatingBar) question(0).findViewById(R.id.rating_bar_feedback_answer)).setRating(4);
        ((EditText) question(1).findViewById(R.id.edit_feedback_answer)).setText("More coffee");
        submit();

        Map<?, ?> responses = (Map<?, ?>) SampleData.read("event-participant-feedback-responses/summit2024/" + uid);
        // The rating of 4 is stored as the string "4", not as a number. Answers are keyed by
        // question id, so fq-1 is the rating and fq-2 is the text.
        assertEquals("4", ((Map<?, ?>) responses.get("fq-1")).get("answer"));
        assertEquals("More coffee", ((Map<?, ?>) responses.get("fq-2")).get("answer"));
        // The Android counter reads 1L after one submission, which confirms a single increment.
        assertEquals(1L, SampleData.read("event-analytics/summit2024/feedback-form-responses/android"));

        // Three seconds of main-looper time pass, enough for the delayed return to the Info screen
        // to run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(DashboardScreen.shown(activity) instanceof InfoFragment);

        activity.findViewById(R.id.text_info_evaluation_form).performClick();
        ShadowLooper.idleMainLooper();
        TextView emptyState = activity.findViewById(R.id.textview_empty_state_text);
        assertEquals(View.VISIBLE, emptyState.getVisibility());
        assertEquals("Your evaluation has already been submitted.", emptyState.getText().toString());
        // Compared with the first check in this test, the rebuilt menu now hides submit, so the
        // form cannot be sent twice from the toolbar.
        assertFalse(rebuiltSubmitItem().isVisible());
    }
}
