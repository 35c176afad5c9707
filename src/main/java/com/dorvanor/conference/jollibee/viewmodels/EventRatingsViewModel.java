/*
 * Fetches a user's rating of an exhibitor, speaker or session through a repository set by init. It
 * keeps the latest LiveData of each kind so that removeAllObservers can detach an owner from all
 * three. Every call here asks the repository again and replaces the stored field instead of
 * reusing a cached result.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.models.EventRatings;
import com.dorvanor.conference.jollibee.repositories.EventRatingsRepository;

public class EventRatingsViewModel extends ViewModel {

    private final static String TAG = "EventRatingsViewModel";
    private LiveData<EventRatings> exhibitorEventRating;
    private MutableLiveData<EventRatings> speakerEventRating;
    private LiveData<EventRatings> sessionEventRating;
    private EventRatingsRepository eventRatingsRepository;

    public void init(EventRatingsRepository ratingsRepository) {
        this.eventRatingsRepository = ratingsRepository;
    }

    public LiveData<EventRatings> getExhibitorEventRating(String exhibitorId, String userId) {
        exhibitorEventRating = eventRatingsRepository.getExhibitorRating(exhibitorId, userId);
        return exhibitorEventRating;
    }

    /**
     * A fresh MutableLiveData is made on each call and handed to the repository to fill, rather
     * than taken from it. The holder must exist before the call so the repository has somewhere to
     * post the value. The previous holder is dropped from the field, so removeAllObservers no
     * longer reaches it.
     */
    public LiveData<EventRatings> getSpeakerEventRating(String speakerId, String userId) {
        speakerEventRating = new MutableLiveData<>();
        eventRatingsRepository.getSpeakerRating(speakerId, userId, speakerEventRating);
        return speakerEventRating;
    }

    public LiveData<EventRatings> getSessionEventRating(String sessionId, String userId) {
        sessionEventRating = eventRatingsRepository.getSessionRating(sessionId, userId);
        return sessionEventRating;
    }

    /**
     * Each field is checked separately because any of the three getters may never have run.
     * Observers on a LiveData that a later call replaced are not reached.
     */
    public void removeAllObservers(LifecycleOwner lifecycleOwner) {
        if (exhibitorEventRating != null) {
            exhibitorEventRating.removeObservers(lifecycleOwner);
        }
        if (speakerEventRating != null) {
            speakerEventRating.removeObservers(lifecycleOwner);
        }
        if (sessionEventRating != null) {
            sessionEventRating.removeObservers(lifecycleOwner);
        }
    }

}
