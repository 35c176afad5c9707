package com.dorvanor.conference.jollibee.fragments.info;

import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29: the evaluation form from the dashboard's drawer, on the example data (a rating and a text question). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {

    private DashboardActivity activity;
    private String uid;

    @Before
    public void setUp() throws Exception {
        SampleData.load();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(SampleData.EMAIL, SampleData.PASSWORD);
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        ConstantsHelper.setPrefsEventId(RuntimeEnvironment.getApplication(), SampleData.EVENT_ID);
        activity = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ShadowLooper.idleMainLooper();
        NavigationView navigationView = activity.findViewById(R.id.navigation_view);
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            MenuItem item = navigationView.getMenu().getItem(i);
            if ("Evaluation Form".equals(item.getTitle().toString())) activity.onNavigationItemSelected(item);
        }
        ShadowLooper.idleMainLooper();
    }

    private View question(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler_view_feedback_questions)).getChildAt(position);
    }

    private void submit() {
        shadowOf(activity).clickMenuItem(R.id.item_submit);
        ShadowLooper.idleMainLooper();
    }

    private Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        ShadowLooper.idleMainLooper();
        return value[0];
    }

    @Test
    public void submittingWithAnUnansweredQuestionIsRefused() {
        ((RatingBar) question(0).findViewById(R.id.rating_bar_feedback_answer)).setRating(4);
        submit();

        assertEquals(activity.getString(R.string.message_feedback_submission_requirements), ShadowToast.getTextOfLatestToast());
        assertNull(read("event-participant-feedback-responses/summit2024/" + uid));
    }

    @Test
    public void allAnsweredIsWrittenOnceTellsTheHostAndIsNotAskedAgain() {
        assertEquals("How would you rate the event?",
                ((TextView) question(0).findViewById(R.id.text_feedback_question)).getText().toString());
        ((RatingBar) question(0).findViewById(R.id.rating_bar_feedback_answer)).setRating(4);
        ((EditText) question(1).findViewById(R.id.edit_feedback_answer)).setText("More coffee");
        submit();

        Map<?, ?> responses = (Map<?, ?>) read("event-participant-feedback-responses/summit2024/" + uid);
        assertEquals("4", ((Map<?, ?>) responses.get("fq-1")).get("answer"));
        assertEquals("More coffee", ((Map<?, ?>) responses.get("fq-2")).get("answer"));
        assertEquals(1L, read("event-analytics/summit2024/feedback-form-responses/android"));

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof InfoFragment);

        activity.findViewById(R.id.text_info_evaluation_form).performClick();
        ShadowLooper.idleMainLooper();
        TextView emptyState = activity.findViewById(R.id.textview_empty_state_text);
        assertEquals(View.VISIBLE, emptyState.getVisibility());
        assertEquals("Your evaluation has already been submitted.", emptyState.getText().toString());
    }
}
