/*
 * Checks that sending a session review without touching the stars or the text still writes a
 * record: a rating of 0 and an empty review under the signed-in user's id. The screen then
 * finishes with RESULT_OK and no result data. The record is read back through the ratings
 * repository for the same session id the screen was opened with.
 */
package com.dorvanor.conference.jollibee.activities.review;

import android.app.Activity;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.models.EventRatings;
import com.dorvanor.conference.jollibee.repositories.EventRatingsRepository;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WriteReviewActivityTest {

    /** As a session's screen opens it: the session flag, no earlier review. */
    @Test
    public void aReviewWithoutStarsOrTextIsSentAsZeroAndEmpty() throws Exception {
        DashboardScreen.signIn();
        // The session id given here must match the one read back below, or the lookup finds no
        // record.
        WriteReviewActivity review = Robolectric.buildActivity(WriteReviewActivity.class, WriteReviewActivity.newIntent(
                RuntimeEnvironment.getApplication(), false, true, false, "ses-keynote", null)).setup().get();
        // Sending comes only from the menu item, and idling lets the write finish before the
        // repository read.
        shadowOf(review).clickMenuItem(R.id.item_write_review);
        ShadowLooper.idleMainLooper();

        EventRatings written = SampleData.values(new EventRatingsRepository(SampleData.EVENT_ID)
                .getSessionRating("ses-keynote", FirebaseAuth.getInstance().getCurrentUser().getUid())).get(0);
        // No stars selected is stored as 0, not as a missing rating.
        assertEquals(Long.valueOf(0), written.getRating());
        assertEquals("", written.getReview());
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        // The caller gets only the result code, with no data intent.
        assertNull(shadowOf(review).getResultIntent());
    }
}
