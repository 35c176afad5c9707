/*
 * Checks the exhibitors tab: only active partners of the exhibitor type are listed, each with its
 * name and logo. Tapping one opens a blank WriteReviewActivity, whose saved stars and text are
 * read back through EventRatingsRepository under that exhibitor and the signed-in user.
 */
package com.dorvanor.conference.jollibee.fragments;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.activities.review.WriteReviewActivity;
import com.dorvanor.conference.jollibee.models.EventRatings;
import com.dorvanor.conference.jollibee.repositories.EventRatingsRepository;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorsListFragmentTest {

    @Test
    public void listsTheActiveExhibitorsWithTheirLogos() throws Exception {
        DashboardScreen.signIn();
        // An exhibitor marked inactive, added so the count below must leave it out.
        SampleData.write("event-partners/summit2024/p-old", "{'name': 'Old Booth', 'type': 'exhibitor', 'is_active': false}");
        DashboardActivity activity = DashboardScreen.open("Exhibitors");

        assertTrue(DashboardScreen.shown(activity) instanceof ExhibitorsListFragment);
        RecyclerView list = activity.findViewById(R.id.recycler_view_list);
        // neither the inactive exhibitor nor the sponsor
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Hive Kitchens", ((TextView) list.getChildAt(0).findViewById(R.id.text_view_sponsor_name)).getText().toString());
        // The logo is compared against the tab_sponsors drawable through
        // DashboardScreen.showsPicture.
        assertTrue(DashboardScreen.showsPicture((ImageView) list.getChildAt(0).findViewById(R.id.image_view_sponsor_logo), R.drawable.tab_sponsors));
    }

    @Test
    public void tappingAnExhibitorOpensAnEmptyReviewThatIsWrittenUnderItsRatings() throws Exception {
        DashboardScreen.signIn();
        DashboardActivity activity = DashboardScreen.open("Exhibitors");
        ((RecyclerView) activity.findViewById(R.id.recycler_view_list)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();

        // The fragment starts the review for a result; Robolectric only records that intent, so
        // the test builds the review screen from it.
        WriteReviewActivity review = Robolectric.buildActivity(WriteReviewActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        RatingBar stars = review.findViewById(R.id.rating_bar_review);
        EditText text = review.findViewById(R.id.edit_text_review);
        // A new review starts at zero stars and empty text; the delta of 0 demands an exact float
        // match.
        assertEquals(0f, stars.getRating(), 0f);
        assertEquals("", text.getText().toString());
        stars.setRating(4);
        text.setText("Tasty samples");
        // The write_review menu item saves the review; idling lets the write reach the sample data
        // before it is read back.
        shadowOf(review).clickMenuItem(R.id.item_write_review);
        ShadowLooper.idleMainLooper();

        // Reads back through the repository keyed by the tapped exhibitor p-hive and the current
        // user's uid, and takes the first value returned.
        EventRatings written = SampleData.values(new EventRatingsRepository(SampleData.EVENT_ID)
                .getExhibitorRating("p-hive", FirebaseAuth.getInstance().getCurrentUser().getUid())).get(0);
        // The rating comes back as a Long, so the expected 4 is boxed the same way for equals.
        assertEquals(Long.valueOf(4), written.getRating());
        assertEquals("Tasty samples", written.getReview());
    }
}
