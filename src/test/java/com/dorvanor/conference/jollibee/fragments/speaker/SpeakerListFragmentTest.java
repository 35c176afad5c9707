/*
 * Robolectric tests of the speakers screen and of speaker reviews. The list shows only speakers
 * whose uid also has a user record, ordered by first name, with a details line and either a stored
 * photo or the placeholder. A speaker without a user record placed ahead of more than a page of
 * users must not keep the paged user read from finishing. Tapping a speaker starts
 * WriteReviewActivity for a result, prefilled with the user's earlier rating. Sending overwrites
 * that rating with trimmed text, returns it with RESULT_OK, shows a success dialog and closes the
 * form after three seconds.
 */
package com.dorvanor.conference.jollibee.fragments.speaker;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.activities.review.WriteReviewActivity;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.SpeakerAdapter;
import com.dorvanor.conference.jollibee.models.EventRatings;
import com.dorvanor.conference.jollibee.repositories.EventRatingsRepository;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeakerListFragmentTest {

    @Test
    public void listsTheSpeakersThatHaveAUserByNameWithTheirPhotos() throws Exception {
        DashboardScreen.signIn();
        // u-ghost gets a speaker record with a session but no user record.
        SampleData.write("event-speakers/summit2024/u-ghost", "{'sessions': {'ses-keynote': true}}");
        // u-jun is made a speaker here; Maria is already one in the sample data.
        SampleData.write("event-speakers/summit2024/u-jun", "{'sessions': {'ses-kitchen': true}}");
        DashboardActivity activity = DashboardScreen.open("Speakers");

        assertTrue(DashboardScreen.shown(activity) instanceof SpeakerListFragment);
        assertEquals("Speakers", DashboardScreen.text(activity.getWindow().getDecorView(), R.id.text_toolbar_normal_title));
        RecyclerView list = activity.findViewById(R.id.recycler_view_list);
        // Idling lets the speakers and their user records load before the rows are read.
        ShadowLooper.idleMainLooper();
        // u-ghost has no user record: not listed; the others by first name
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Jun Cruz", DashboardScreen.text(list.getChildAt(0), R.id.text_view_speaker_name));
        assertEquals("Buyer, Hive Kitchens", DashboardScreen.text(list.getChildAt(0), R.id.text_view_speaker_details));
        assertEquals("Maria Santos", DashboardScreen.text(list.getChildAt(1), R.id.text_view_speaker_name));
        // Maria's speaker photo from storage; Jun has none and keeps the placeholder
        assertTrue(DashboardScreen.showsPicture((ImageView) list.getChildAt(1).findViewById(R.id.image_view_speaker), R.drawable.ic_speaker_active));
        assertFalse(DashboardScreen.showsPicture((ImageView) list.getChildAt(0).findViewById(R.id.image_view_speaker), R.drawable.ic_speaker_active));
    }

    @Test
    public void aSpeakerWithoutAUserRecordBeforeAFullPageOfUsersDoesNotStopTheList() throws Exception {
        DashboardScreen.signIn();
        // u-ghost has no user record; 120 users sort between it and u-maria
        SampleData.write("event-speakers/summit2024/u-ghost", "{'sessions': {'ses-keynote': true}}");
        // Keys u-h100 to u-h219 sort after u-ghost and before u-maria. These records are written
        // straight to the database, each with only a first name.
        for (int i = 0; i < 120; i++) {
            FirebaseDatabase.getInstance().getReference().child("users/u-h" + (100 + i) + "/first_name").setValue("Guest");
        }
        // The fragment is swapped in without idling, so the loop below controls how the queued
        // tasks run.
        DashboardActivity activity = DashboardScreen.start();
        activity.changeFragment(SpeakerListFragment.newInstance("Speakers"), null, false);

        // the users are read page by page; a page asked for again and again would never let the list show
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 1000 tasks are run. If paging kept re-asking for the same page, the queue would
        // never empty, and the assertion below would fail instead of the test hanging.
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.recycler_view_list);
        // Only Maria is listed: u-ghost has no user record, and the 120 guests are not speakers.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Maria Santos", DashboardScreen.text(list.getChildAt(0), R.id.text_view_speaker_name));
    }

    @Test
    public void tappingASpeakerOpensTheReviewPrefilledWithMyEarlierOneAndSendingReplacesIt() throws Exception {
        DashboardScreen.signIn();
        // The earlier review is stored under the signed-in user's uid.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Maria's earlier rating from this user is 3 stars with the text "Good".
        SampleData.write("event-speaker-ratings/summit2024/u-maria/" + uid, "{'rating': 3, 'review': 'Good'}");
        DashboardActivity dashboard = DashboardScreen.open("Speakers");
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_list);
        // Maria is the only listed speaker here, so she is row 0.
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();

        // The review is started for a result, with the adapter's request code.
        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(SpeakerAdapter.REQUEST_CODE_WRITE_REVIEW, started.requestCode);
        WriteReviewActivity review = Robolectric.buildActivity(WriteReviewActivity.class, started.intent).setup().get();
        RatingBar stars = review.findViewById(R.id.rating_bar_review);
        EditText text = review.findViewById(R.id.edit_text_review);
        assertEquals(3f, stars.getRating(), 0f);
        assertEquals("Good", text.getText().toString());

        stars.setRating(5);
        // The padding shows that the sent review is trimmed.
        text.setText("  Inspiring talk ");
        shadowOf(review).clickMenuItem(R.id.item_write_review);
        ShadowLooper.idleMainLooper();
        MutableLiveData<EventRatings> written = new MutableLiveData<>();
        // The rating is read back through the repository into a fresh LiveData.
        new EventRatingsRepository(SampleData.EVENT_ID).getSpeakerRating("u-maria", uid, written);
        // The rating went from 3 to 5, so the earlier review was replaced.
        assertEquals(Long.valueOf(5), SampleData.values(written).get(0).getRating());
        assertEquals("Inspiring talk", written.getValue().getReview());
        // the success dialog shows, the caller gets OK with the review as sent, and 3 s later the form closes
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        EventRatings sent = shadowOf(review).getResultIntent().getParcelableExtra("event_rating_object");
        assertEquals("Inspiring talk", sent.getReview());
        assertEquals(Long.valueOf(5), sent.getRating());
        // The form is still open right after sending; only after three seconds of idling does its
        // delayed close run.
        assertFalse(review.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(review.isFinishing());
    }
}
