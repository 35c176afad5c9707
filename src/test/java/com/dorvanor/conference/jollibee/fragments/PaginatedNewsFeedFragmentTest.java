/*
 * Checks the paged news feed: newest posts come first, further pages load on scroll until the
 * oldest post, and an event with no posts shows the empty text. It also covers a post whose author
 * is gone, and liking and unliking with both the like node and the counts. row and clickInDialog
 * are public helpers: one finds a row by its message, the other clicks a view inside an open
 * dialog fragment.
 */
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

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PaginatedNewsFeedFragmentTest {

    /** The shown row whose text is the given post or comment message. */
    public static View row(RecyclerView list, int messageId, String message) {
        // Only attached children are searched, so a row that is not laid out is reported as
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (message.equals(DashboardScreen.text(list.getChildAt(i), messageId))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + message);
    }

    public static void clickInDialog(FragmentActivity activity, int id) {
        // Only fragments of the activity's own manager are checked, not child fragment managers;
        // the first dialog holding the id gets the click.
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
        // Five posts with rising timestamps, so post-7 is the newest; with the two example posts
        // the feed holds seven in all.
        for (int i = 3; i <= 7; i++) {
            SampleData.write("event-posts/summit2024/post-" + i,
                    "{'author_key': 'u-jun', 'content': 'Post " + i + "', 'created_at_timestamp': " + (1730780000000L + i) + "}");
        }
        RecyclerView list = list(DashboardScreen.open("News Feed"));
        // The first page holds five posts, all of them written above, newest first.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Post 7", DashboardScreen.text(list.getChildAt(0), R.id.textview_post_message));
        assertEquals("Jun Cruz", DashboardScreen.text(list.getChildAt(0), R.id.textview_post_user_name));

        list.scrollBy(0, 5000);
        ShadowLooper.idleMainLooper();
        // Scrolling 5000 px reaches the end of the first page; the next page brings the two
        // example posts, 5 + 2 = 7.
        assertEquals(7, list.getAdapter().getItemCount());
        // down to the oldest post: the end of the feed
        list.scrollBy(0, 5000);
        ShadowLooper.idleMainLooper();
        // No further page is pending, so the bar hides; the oldest example post is then among the
        // attached rows.
        assertEquals(View.GONE, list.getRootView().findViewById(R.id.progress_bar).getVisibility());
        assertEquals("Maria Santos", DashboardScreen.text(row(list, R.id.textview_post_message, "Welcome to the summit!"), R.id.textview_post_user_name));
    }

    @Test
    public void anEventWithoutPostsShowsTheEmptyText() {
        // Writing null removes every post of the event.
        SampleData.write("event-posts/summit2024", "null");
        DashboardActivity activity = DashboardScreen.open("News Feed");
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_empty_text).getVisibility());
    }

    @Test
    public void aPostOfADeletedUserIsShownAndTheOtherPostsGetTheirImages() {
        SampleData.write("event-posts/summit2024/post-3",
                "{'author_key': 'u-deleted', 'content': 'Anyone here?', 'created_at_timestamp': 1730790000000}");
        RecyclerView list = DashboardScreen.list(DashboardScreen.open("News Feed"), R.id.recycler_view_news_feed);
        // Two example posts plus the new one; the unknown author does not drop the post, and its
        // newer timestamp puts it first.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Anyone here?", DashboardScreen.text(list.getChildAt(0), R.id.textview_post_message));
        assertEquals(View.VISIBLE, row(list, R.id.textview_post_message, "Welcome to the summit!").findViewById(R.id.image_post_photo).getVisibility());
    }

    /** Each row's like button, then each row's count, newest post first. */
    private static List<String> likes(DashboardActivity activity) {
        RecyclerView list = DashboardScreen.list(activity, R.id.recycler_view_news_feed);
        // For two rows the list reads: newer button, older button, newer count, older count.
        List<String> texts = DashboardScreen.texts(list, R.id.textview_post_like_button);
        texts.addAll(DashboardScreen.texts(list, R.id.textview_post_likes));
        return texts;
    }

    private static void like(DashboardActivity activity, String message) {
        row(list(activity), R.id.textview_post_message, message).findViewById(R.id.textview_post_like_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void likeMarksThePostAndWritesTheLike() {
        DashboardActivity activity = DashboardScreen.open("News Feed");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Only the older example post carries a photo.
        assertEquals(View.GONE, row(list(activity), R.id.textview_post_message, "Great keynote this morning.").findViewById(R.id.image_post_photo).getVisibility());
        assertEquals(View.VISIBLE, row(list(activity), R.id.textview_post_message, "Welcome to the summit!").findViewById(R.id.image_post_photo).getVisibility());

        like(activity, "Great keynote this morning.");
        // Both rows now read Liked because the example data already holds this user's like on the
        // older post; each count is one.
        assertEquals(Arrays.asList("Liked", "Liked", "1 likes", "1 likes"), likes(activity));
        // The like is stored as true under the post and the user's uid.
        assertEquals(true, SampleData.read("event-post-likes/summit2024/post-2/" + uid));

        // liked before: the tap takes the like back
        like(activity, "Welcome to the summit!");
        assertEquals(Arrays.asList("Liked", "Like", "1 likes", "0 likes"), likes(activity));
        // Unliking removes the node rather than writing false.
        assertNull(SampleData.read("event-post-likes/summit2024/post-1/" + uid));

        // back on the feed the counts hold the likes; unliking takes the like off the count
        activity = DashboardScreen.open("News Feed");
        // A fresh feed reads the stored likes: still one on the newer post, none on the older.
        assertEquals(Arrays.asList("Liked", "Like", "1 likes", "0 likes"), likes(activity));
        like(activity, "Great keynote this morning.");
        // Unliking the newer post drops its count from 1 to 0.
        assertEquals(Arrays.asList("Like", "Like", "0 likes", "0 likes"), likes(activity));
    }
}
