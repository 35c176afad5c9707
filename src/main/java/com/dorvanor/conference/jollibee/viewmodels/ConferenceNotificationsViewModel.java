/*
 * Holds a notification list for a screen, fetched once from a repository that init supplies. init
 * must run before getNotificationsList, because the repository field starts null.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.models.ConferenceNotifications;
import com.dorvanor.conference.jollibee.repositories.ConferenceNotificationsRepository;

import java.util.List;

public class ConferenceNotificationsViewModel extends ViewModel {

    private LiveData<List<ConferenceNotifications>> conferenceNotificationsList;
    private ConferenceNotificationsRepository conferenceNotificationsRepository;

    public void init(ConferenceNotificationsRepository conferenceNotificationsRepository) {
        this.conferenceNotificationsRepository = conferenceNotificationsRepository;
    }

    /**
     * Only the first call reaches the repository. Later calls return the cached LiveData and
     * ignore their includeInactivity argument, so asking with true and then with false still
     * yields the list fetched with true.
     */
    public LiveData<List<ConferenceNotifications>> getNotificationsList(Boolean includeInactivity) {
        if (conferenceNotificationsList == null) {
            conferenceNotificationsList = conferenceNotificationsRepository.getNotificationsList(includeInactivity);
        }
        return conferenceNotificationsList;
    }

}
