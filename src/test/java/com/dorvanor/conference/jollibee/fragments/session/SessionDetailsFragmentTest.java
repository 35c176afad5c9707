/*
 * Robolectric checks of the review entry in a session's menu. A review the user has already
 * written pre-fills the review form. Saving writes the new rating and text under that session's
 * ratings, at the signed-in user's key. A non-participant cannot open the review for the session
 * named in the second test and gets a toast instead.
 */
package com.dorvanor.conference.jollibee.fragments.session;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.activities.review.WriteReviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J14 for a session: the review from the session's menu. */
@RunWith(RobolectricTestRunner.class)
public class SessionDetailsFragmentTest {

    /**
     * The signed-in user's rating record for the keynote session, used both to seed the earlier
     * review and to read back the new one.
     */
    private static final String MY_KEYNOTE_RATING = "event-session-ratings/summit2024/ses-keynote/" + SampleData.UID;

    @Before
    public void setUp() throws Exception {
        DashboardScreen.signIn();
    }

    /**
     * Returns the intent the menu click started, or null when nothing was started; idling first
     * lets any posted start run.
     */
    private static Intent openReview(DashboardActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.item_review_session);
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theReviewIsPrefilledWithMyEarlierOneAndWrittenUnderTheSessionsRatings() {
        SampleData.write(MY_KEYNOTE_RATING, "{'rating': 3, 'review': 'Good start'}");
        // The helper opens the session details on the dashboard before the menu is used.
        Intent intent = openReview(Sessions.openSession("Opening Keynote"));
        // The review is written in a separate activity, so the test builds it from the captured
        // intent to drive the form.
        assertEquals(WriteReviewActivity.class.getName(), intent.getComponent().getClassName());
        WriteReviewActivity review = Robolectric.buildActivity(WriteReviewActivity.class, intent).setup().get();
        EditText text = review.findViewById(R.id.edit_text_review);
        AppCompatRatingBar stars = review.findViewById(R.id.rating_bar_review);
        assertEquals("Good start", text.getText().toString());
        // The stored rating of 3 fills the stars exactly, with zero tolerance.
        assertEquals(3f, stars.getRating(), 0f);

        stars.setRating(5f);
        text.setText("Great keynote");
        shadowOf(review).clickMenuItem(R.id.item_write_review);
        // Idling after the menu click lets the save complete before the stored values are read.
        ShadowLooper.idleMainLooper();
        // The rating is read back as the long 5L even though the stars were set with a float.
        assertEquals(5L, SampleData.read(MY_KEYNOTE_RATING + "/rating"));
        assertEquals("Great keynote", SampleData.read(MY_KEYNOTE_RATING + "/review"));
    }

    @Test
    public void aNonParticipantCannotReviewAClosedSession() {
        DashboardActivity activity = Sessions.openSession("Kitchen of the Future");
        // No activity is started for this session, so the intent is null.
        assertNull(openReview(activity));
        // The refusal is shown as this toast text.
        assertEquals("You should confirm your attendance first before you can interact", ShadowToast.getTextOfLatestToast());
    }
}
