/*
 * Loads feedback questions once through a repository set by init, and lets a screen detach its
 * observers from the cached result. init must come before getEventFeedbackQuestionsList, because
 * the repository is read without a null check.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.models.EventFeedbackQuestion;
import com.dorvanor.conference.jollibee.repositories.EventFeedbackQuestionsRepository;

import java.util.List;

public class EventFeedbackQuestionsViewModel extends ViewModel {

    private LiveData<List<EventFeedbackQuestion>> eventFeedbackQuestionsList;
    private EventFeedbackQuestionsRepository eventFeedbackQuestionsRepository;

    public void init(EventFeedbackQuestionsRepository eventFeedbackQuestionsRepository) {
        this.eventFeedbackQuestionsRepository = eventFeedbackQuestionsRepository;
    }

    public LiveData<List<EventFeedbackQuestion>> getEventFeedbackQuestionsList() {
        if (eventFeedbackQuestionsList == null) {
            eventFeedbackQuestionsList = eventFeedbackQuestionsRepository.getFeedbackQuestions();
        }
        return eventFeedbackQuestionsList;
    }

    /**
     * Does nothing before the list is first requested. Afterwards it removes every observer
     * registered with this owner but keeps the cached LiveData, so a later get returns the same
     * object again.
     */
    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if (eventFeedbackQuestionsList != null) {
            eventFeedbackQuestionsList.removeObservers(lifecycleOwner);
        }
    }

}
