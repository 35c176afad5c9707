package com.dorvanor.conference.jollibee.repositories;

import androidx.lifecycle.LiveData;

import com.dorvanor.conference.jollibee.models.NewsFeedComments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static com.dorvanor.conference.jollibee.SampleData.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedCommentRepositoryTest {

    @Test
    public void writtenCommentsAreStampedAndReadBackInOrder() {
        NewsFeedCommentRepository repository = new NewsFeedCommentRepository("e1");
        assertNull(values(repository.getListOfNewsFeedPostComment("p1")).get(0));
        LiveData<NewsFeedComments> added = repository.getListOfNewsFeedCommentsViaChildListener("p1");
        values(added);
        long before = System.currentTimeMillis();

        for (String text : new String[]{"First", "Second"}) {
            NewsFeedComments comment = new NewsFeedComments();
            comment.setCommentAuthorKey("u1");
            comment.setComment(text);
            repository.writeNewsFeedComment("p1", comment);
            ShadowLooper.idleMainLooper();
            assertEquals(text, added.getValue().getComment());
        }

        List<NewsFeedComments> comments = values(repository.getListOfNewsFeedPostComment("p1")).get(0);
        assertEquals(2, comments.size());
        assertEquals("First", comments.get(0).getComment());
        assertEquals("u1", comments.get(1).getCommentAuthorKey());
        assertNotNull(comments.get(1).getCommentKey());
        assertTrue(comments.get(1).getCommentTimestamp() >= before);
    }
}
