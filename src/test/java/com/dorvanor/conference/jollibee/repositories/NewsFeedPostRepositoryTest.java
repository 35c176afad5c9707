/*
 * Tests NewsFeedPostRepository for event "e1". Single reads map the post key and fields, treat a
 * missing flag as false and a missing post as null. The list LiveData follows additions, field
 * changes and removals, and calling it a second time does not repeat posts. A post is marked liked
 * only when the signed-in user's uid is under that post's likes.
 */
package com.dorvanor.conference.jollibee.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorvanor.conference.jollibee.models.NewsFeedPosts;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.dorvanor.conference.jollibee.SampleData.values;
import static com.dorvanor.conference.jollibee.SampleData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedPostRepositoryTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh repository.
     */
    private final NewsFeedPostRepository repository = new NewsFeedPostRepository("e1");

    private void writePosts() {
        // p1 has a like count and no flag; p2 is flagged and has no total_likes.
        write("event-posts/e1", "{'p1': {'author_key': 'u1', 'content': 'Hello', 'created_at_timestamp': 10, 'total_likes': 2},"
                + " 'p2': {'author_key': 'u2', 'content': 'Hi', 'created_at_timestamp': 20, 'is_flagged': true}}");
    }

    @Test
    public void readsOnePostOrNull() {
        writePosts();

        NewsFeedPosts post = values(repository.getSingleNewsFeedPostSingleValueListener("p1")).get(0);
        assertEquals("p1", post.getNewsFeedKey());
        assertEquals("u1", post.getAuthorKey());
        assertEquals("Hello", post.getContent());
        assertEquals(Long.valueOf(10), post.getTimestamp());
        assertEquals(2, post.getTotalLikes());
        // p1 has no is_flagged field, so the flag reads false.
        assertFalse(post.getFlagged());
        // A single read does not check likes, so liked stays false here.
        assertFalse(post.getLiked());
        assertTrue(values(repository.getSingleNewsFeedPostSingleValueListener("p2")).get(0).getFlagged());
        // p3 does not exist, so the value is null.
        assertNull(values(repository.getSingleNewsFeedPostSingleValueListener("p3")).get(0));
    }

    @Test
    public void followsThePostsAsTheyAreAddedChangedAndRemoved() {
        writePosts();
        // asked for again, as by a screen that is made anew: every post comes once, to the new list
        repository.getListOfNewsfeedPosts();
        LiveData<NewsFeedPosts> posts = repository.getListOfNewsfeedPosts();
        // The list collected by values keeps growing while the LiveData posts, so the writes below
        // show up in it.
        List<NewsFeedPosts> seen = values(posts);
        assertEquals(2, seen.size());
        assertEquals("p1", seen.get(0).getNewsFeedKey());
        assertEquals("p2", seen.get(1).getNewsFeedKey());

        write("event-posts/e1/p3", "{'author_key': 'u1', 'content': 'New', 'created_at_timestamp': 30}");
        assertEquals(3, seen.size());
        assertEquals("New", posts.getValue().getContent());
        // A change to one field reposts the whole post with the new content.
        write("event-posts/e1/p1/content", "'Edited'");
        assertEquals("Edited", posts.getValue().getContent());
        // A removal posts the removed post.
        write("event-posts/e1/p2", "null");
        assertEquals("p2", posts.getValue().getNewsFeedKey());
    }

    @Test
    public void marksThePostLikedOnlyWhenTheSignedInUserLikedIt() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("reader@example.com", "secret1");
        // A user is created and signed in so that a uid exists for the likes.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("reader@example.com", "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        writePosts();
        // The signed-in user likes p1; p2 is liked only by someone else.
        write("event-post-likes/e1", "{'p1': {'" + uid + "': true}, 'p2': {'someone-else': true}}");

        // The posts are wrapped in MutableLiveData because checkIfUserLikedNewsFeedPost takes one,
        // together with the event id.
        MutableLiveData<NewsFeedPosts> liked = new MutableLiveData<>(values(repository.getSingleNewsFeedPostSingleValueListener("p1")).get(0));
        MutableLiveData<NewsFeedPosts> other = new MutableLiveData<>(values(repository.getSingleNewsFeedPostSingleValueListener("p2")).get(0));
        assertTrue(values(repository.checkIfUserLikedNewsFeedPost(liked, "e1")).get(0).getLiked());
        assertFalse(values(repository.checkIfUserLikedNewsFeedPost(other, "e1")).get(0).getLiked());
    }
}
