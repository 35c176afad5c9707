/*
 * Robolectric tests of the comment screen for a feed post. The screen is opened from a feed row's
 * comment button as the app does, or directly with no post. The tests check the listed comments
 * and the post header, the refusal of a blank comment, and writing a comment after a confirmation
 * dialog. They also check liking, and that only the post's author gets the options menu, where
 * deleting closes the screen after a delay. The row and clickInDialog helpers come from the news
 * feed fragment test.
 */
package com.dorvanor.conference.jollibee.activities.newsfeed;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.dorvanor.conference.jollibee.fragments.PaginatedNewsFeedFragmentTest.clickInDialog;
import static com.dorvanor.conference.jollibee.fragments.PaginatedNewsFeedFragmentTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WriteCommentActivityTest {

    /**
     * Set by open, or directly by a test that builds the screen itself.
     */
    private WriteCommentActivity activity;
    private String uid;

    @Before
    public void setUp() throws Exception {
        DashboardScreen.signIn();
        // Uid of the signed-in user, used for the like path and as author key of the test's own
        // post.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Opens the post from its row's comment button in the feed, as the app does. */
    private void open(String message) {
        DashboardActivity dashboard = DashboardScreen.open("News Feed");
        RecyclerView feed = dashboard.findViewById(R.id.recycler_view_news_feed);
        // row finds the feed row whose message text matches; the comment button in that row starts
        // the screen.
        row(feed, R.id.textview_post_message, message).findViewById(R.id.textview_comment_button).performClick();
        // Built from the intent the click started, so it carries the chosen post as in the app.
        activity = Robolectric.buildActivity(WriteCommentActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private void comment(String text) {
        ((EditText) activity.findViewById(R.id.edit_text_comment_box)).setText(text);
        activity.findViewById(R.id.textview_post_comment_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void commentIsWrittenAndListed() {
        open("Welcome to the summit!");
        RecyclerView comments = activity.findViewById(R.id.recycler_view_comments);
        assertEquals("Jun Cruz", DashboardScreen.text(row(comments, R.id.textview_comment_message, "Glad to be here"), R.id.textview_comment_user_name));
        // the post's photo stays when the post is read again from the database
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_post_photo).getVisibility());

        // Spaces alone count as blank: nothing is sent and a toast says so.
        comment("  ");
        assertEquals("You cannot send a blank comment", ShadowToast.getTextOfLatestToast());

        comment("See you at the keynote");
        // Sending asks for confirmation; the positive button writes the comment.
        clickInDialog(activity, R.id.text_button_positive);

        Map<?, ?> written = (Map<?, ?>) SampleData.read("event-post-comments/summit2024/post-1");
        // Two comments: the example "Glad to be here" plus the new one, both stored and listed.
        assertEquals(2, written.size());
        assertEquals(2, comments.getAdapter().getItemCount());
        assertEquals("Ana Reyes", DashboardScreen.text(row(comments, R.id.textview_comment_message, "See you at the keynote"), R.id.textview_comment_user_name));
        // The comment box is emptied after a successful send.
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_text_comment_box)).getText().toString());
    }

    @Test
    public void withoutAPostTheHeaderStaysEmpty() {
        activity = Robolectric.buildActivity(WriteCommentActivity.class,
                WriteCommentActivity.newIntent(DashboardScreen.open("News Feed"), null)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("", DashboardScreen.text(activity.getWindow().getDecorView(), R.id.textview_post_message));
    }

    @Test
    public void likeWritesTheLike() {
        open("Great keynote this morning.");
        activity.findViewById(R.id.textview_post_like_button).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Liked", DashboardScreen.text(activity.getWindow().getDecorView(), R.id.textview_post_like_button));
        assertEquals("1 likes", DashboardScreen.text(activity.getWindow().getDecorView(), R.id.textview_post_likes));
        // The like is stored as true under the post id and the liker's uid.
        assertEquals(true, SampleData.read("event-post-likes/summit2024/post-2/" + uid));
    }

    @Test
    public void onlyTheAuthorDeletesThePostAndTheScreenCloses() {
        // A post authored by the signed-in user, so the author check holds for it and not for the
        // example posts.
        SampleData.write("event-posts/summit2024/post-mine",
                "{'author_key': '" + uid + "', 'content': 'My post', 'created_at_timestamp': 1730790000000}");
        open("Great keynote this morning.");
        // Another user's post gets no options item in the toolbar.
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_show_options));

        open("My post");
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_show_options));
        shadowOf(activity).clickMenuItem(R.id.item_show_options);
        ShadowLooper.idleMainLooper();
        clickInDialog(activity, R.id.text_delete_post);

        assertNull(SampleData.read("event-posts/summit2024/post-mine"));
        // The post is gone from the database at once, but the screen stays open for now.
        assertFalse(activity.isFinishing());
        // Three seconds of simulated time pass the delay before the screen closes.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }
}
