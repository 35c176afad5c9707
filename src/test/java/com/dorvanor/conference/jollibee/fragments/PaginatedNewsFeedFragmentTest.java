package com.dorvanor.conference.jollibee.fragments;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PaginatedNewsFeedFragmentTest {

    /** The shown row whose text is the given post or comment message. */
    public static View row(RecyclerView list, int messageId, String message) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (message.equals(DashboardScreen.text(list.getChildAt(i), messageId))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + message);
    }

    public static void clickInDialog(FragmentActivity activity, int id) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().findViewById(id) != null) {
                ((DialogFragment) fragment).getDialog().findViewById(id).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("No dialog holds " + id);
    }

    private static RecyclerView list(DashboardActivity activity) {
        return activity.findViewById(R.id.recycler_view_news_feed);
    }

    @Before
    public void setUp() throws Exception {
        DashboardScreen.signIn();
    }

    @Test
    public void showsTheNewestPostsAPageAtATime() {
        for (int i = 3; i <= 7; i++) {
            SampleData.write("event-posts/summit2024/post-" + i,
                    "{'author_key': 'u-jun', 'content': 'Post " + i + "', 'created_at_timestamp': " + (1730780000000L + i) + "}");
        }
        RecyclerView list = list(DashboardScreen.open("News Feed"));
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Post 7", DashboardScreen.text(list.getChildAt(0), R.id.textview_post_message));
        assertEquals("Jun Cruz", DashboardScreen.text(list.getChildAt(0), R.id.textview_post_user_name));

        list.scrollBy(0, 5000);
        ShadowLooper.idleMainLooper();
        assertEquals(7, list.getAdapter().getItemCount());
        list.scrollToPosition(6);
        ShadowLooper.idleMainLooper();
        assertEquals("Maria Santos", DashboardScreen.text(row(list, R.id.textview_post_message, "Welcome to the summit!"), R.id.textview_post_user_name));
    }

    @Test
    public void likeMarksThePostAndWritesTheLike() {
        RecyclerView list = list(DashboardScreen.open("News Feed"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        View keynote = row(list, R.id.textview_post_message, "Great keynote this morning.");
        View welcome = row(list, R.id.textview_post_message, "Welcome to the summit!");
        assertEquals(View.GONE, keynote.findViewById(R.id.image_post_photo).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.image_post_photo).getVisibility());

        keynote.findViewById(R.id.textview_post_like_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Liked", DashboardScreen.text(keynote, R.id.textview_post_like_button));
        assertEquals("1 likes", DashboardScreen.text(keynote, R.id.textview_post_likes));
        assertEquals(true, SampleData.read("event-post-likes/summit2024/post-2/" + uid));

        // liked before: the tap takes the like back
        assertEquals("Liked", DashboardScreen.text(welcome, R.id.textview_post_like_button));
        welcome.findViewById(R.id.textview_post_like_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Like", DashboardScreen.text(welcome, R.id.textview_post_like_button));
        assertEquals("0 likes", DashboardScreen.text(welcome, R.id.textview_post_likes));
        assertNull(SampleData.read("event-post-likes/summit2024/post-1/" + uid));
    }
}
