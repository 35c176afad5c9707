/*
 * Provides an event as LiveData through a repository given to init: either the main event or one
 * picked by id.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.repositories.EventsRepository;

public class EventsViewModel extends ViewModel {

    private LiveData<Event> eventLiveData;
    private EventsRepository eventsRepository;

    public EventsViewModel() {
    }

    public void init(EventsRepository eventsRepository) {
        this.eventsRepository = eventsRepository;
    }

    public LiveData<Event> getMainEvent() {
        eventLiveData = eventsRepository.getMainEvent();
        return eventLiveData;
    }

    /**
     * Both getters write the same field, so the latest call decides which LiveData removeObservers
     * detaches. For example, getMainEvent followed by getEventDetails("x") leaves only the second
     * one reachable.
     */
    public LiveData<Event> getEventDetails(String eventId) {
        eventLiveData = eventsRepository.getEventDetail(eventId);
        return eventLiveData;
    }

    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if (eventLiveData != null) {
            eventLiveData.removeObservers(lifecycleOwner);
        }
    }

}
