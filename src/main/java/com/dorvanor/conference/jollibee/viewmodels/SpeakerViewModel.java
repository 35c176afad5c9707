/*
 * Fetches the speaker list through a repository given to init, requesting it anew on each call. It
 * keeps the latest LiveData so removeObservers can detach an owner from it; before any fetch, that
 * method does nothing.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.models.Speaker;
import com.dorvanor.conference.jollibee.repositories.SpeakerRepository;

import java.util.List;

public class SpeakerViewModel extends ViewModel {

    private LiveData<List<Speaker>> speakersList;
    private SpeakerRepository speakerRepository;

    public void init(SpeakerRepository speakerRepository) {
        this.speakerRepository = speakerRepository;
    }

    public LiveData<List<Speaker>> getSpeakersList() {
        speakersList = speakerRepository.getListOfSpeakers();
        return speakersList;
    }

    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if (speakersList != null) {
            speakersList.removeObservers(lifecycleOwner);
        }
    }

}
