/*
 * Tests NewsFeedCommentRepository against the sample database. Comments written to a post get a
 * key and a timestamp and are read back in write order. The child-listener LiveData posts each new
 * comment as it arrives. A listener on one post receives only that post's comments.
 */
package com.dorvanor.conference.jollibee.repositories;

import androidx.lifecycle.LiveData;

import com.dorvanor.conference.jollibee.models.NewsFeedComments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static com.dorvanor.conference.jollibee.SampleData.values;
import static com.dorvanor.conference.jollibee.SampleData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedCommentRepositoryTest {

    @Test
    public void writtenCommentsAreStampedAndReadBackInOrder() {
        NewsFeedCommentRepository repository = new NewsFeedCommentRepository("e1");
        // A post with no comments reads as null, not as an empty list.
        assertNull(values(repository.getListOfNewsFeedPostComment("p1")).get(0));
        LiveData<NewsFeedComments> added = repository.getListOfNewsFeedCommentsViaChildListener("p1");
        // Observing attaches the child listener before any comment is written.
        values(added);
        // The stamp written below must be no earlier than this time.
        long before = System.currentTimeMillis();

        for (String text : new String[]{"First", "Second"}) {
            NewsFeedComments comment = new NewsFeedComments();
            comment.setCommentAuthorKey("u1");
            comment.setComment(text);
            repository.writeNewsFeedComment("p1", comment);
            // Idling runs the write and the listener's callback, so the latest value is the
            // comment just written.
            ShadowLooper.idleMainLooper();
            assertEquals(text, added.getValue().getComment());
        }

        List<NewsFeedComments> comments = values(repository.getListOfNewsFeedPostComment("p1")).get(0);
        // Two writes give two comments, read back in the order written.
        assertEquals(2, comments.size());
        assertEquals("First", comments.get(0).getComment());
        assertEquals("u1", comments.get(1).getCommentAuthorKey());
        assertNotNull(comments.get(1).getCommentKey());
        assertTrue(comments.get(1).getCommentTimestamp() >= before);
    }

    @Test
    public void eachPostsCommentsReachTheirOwnList() {
        // Two posts under e1, with two comments and one comment.
        write("event-post-comments/e1", "{'p1': {'c1': {'comment': 'A'}, 'c2': {'comment': 'B'}}, 'p2': {'c3': {'comment': 'C'}}}");
        NewsFeedCommentRepository repository = new NewsFeedCommentRepository("e1");
        // values collects every posted value, one per comment, so p1 yields 2 and p2 yields 1.
        List<NewsFeedComments> first = values(repository.getListOfNewsFeedCommentsViaChildListener("p1"));
        List<NewsFeedComments> second = values(repository.getListOfNewsFeedCommentsViaChildListener("p2"));

        assertEquals(2, first.size());
        assertEquals("B", first.get(1).getComment());
        assertEquals(1, second.size());
        assertEquals("C", second.get(0).getComment());
    }
}
