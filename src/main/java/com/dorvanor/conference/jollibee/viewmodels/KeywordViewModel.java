/*
 * Supplies two keyword lists through a repository given to init: the event's list, cached after
 * its first fetch, and a per-user list, fetched again on each call.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.models.Keyword;
import com.dorvanor.conference.jollibee.repositories.KeywordRepository;

import java.util.List;

public class KeywordViewModel extends ViewModel {

    private LiveData<List<Keyword>> eventKeywordList;
    private LiveData<List<Keyword>> userKeywordList;

    private KeywordRepository keywordRepository;

    public void init(KeywordRepository keywordRepository) {
        this.keywordRepository = keywordRepository;
    }

    public LiveData<List<Keyword>> getEventKeywordList() {
        if (eventKeywordList == null) {
            eventKeywordList = keywordRepository.getEventKeywordList();
        }
        return eventKeywordList;
    }

    /**
     * The eventKeywordList argument is passed straight to the repository together with the ids. It
     * is separate from the cached field of the same name, which this method does not read.
     */
    public LiveData<List<Keyword>> getUserKeywordList(String eventId, String userId, List<Keyword> eventKeywordList) {
        userKeywordList = keywordRepository.getUserKeywordList(eventId, userId, eventKeywordList);
        return userKeywordList;
    }

    /**
     * Detaches the owner from both lists. The event list stays cached, so calling
     * getEventKeywordList afterwards returns the same object without a new fetch.
     */
    public void removeAllObservers(LifecycleOwner lifecycleOwner) {
        if (eventKeywordList != null) {
            eventKeywordList.removeObservers(lifecycleOwner);
        }
        if (userKeywordList != null) {
            userKeywordList.removeObservers(lifecycleOwner);
        }
    }
}
