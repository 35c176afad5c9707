/*
 * Checks that EventFeedbackQuestionsViewModel emits one event's feedback questions ordered by
 * created_at_timestamp, with each child key used as the question id.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import com.dorvanor.conference.jollibee.models.EventFeedbackQuestion;
import com.dorvanor.conference.jollibee.repositories.EventFeedbackQuestionsRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.dorvanor.conference.jollibee.SampleData.values;
import static com.dorvanor.conference.jollibee.SampleData.write;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventFeedbackQuestionsViewModelTest {

    @Test
    public void listsTheFormsQuestionsInTheOrderTheyWereCreated() {
        // q2 has timestamp 1 and q1 has 2, so q2 must come first even though it is written second.
        write("event-feedback-questions/e1", "{'q1': {'question': 'What to improve?', 'type': 'text', 'created_at_timestamp': 2},"
                + " 'q2': {'question': 'Rate the event', 'type': 'rating', 'created_at_timestamp': 1}}");
        EventFeedbackQuestionsViewModel viewModel = new EventFeedbackQuestionsViewModel();
        viewModel.init(new EventFeedbackQuestionsRepository("e1"));

        List<EventFeedbackQuestion> questions = values(viewModel.getEventFeedbackQuestionsList()).get(0);

        assertEquals(2, questions.size());
        assertEquals("q2", questions.get(0).getFeedbackQuestionId());
        assertEquals("Rate the event", questions.get(0).getQuestion());
        // toFeedbackResultsMap is expected to carry the question text under the key question.
        assertEquals("What to improve?", questions.get(1).toFeedbackResultsMap().get("question"));
    }
}
