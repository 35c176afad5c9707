/*
 * Fetches the exhibitor list through a repository set by init, anew on each call. It stores the
 * latest LiveData so a screen can drop its observers from it, and init must run first.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.models.EventPartners;
import com.dorvanor.conference.jollibee.repositories.ExhibitorsRepository;

import java.util.List;

public class ExhibitorsViewModel extends ViewModel {

    private LiveData<List<EventPartners>> exhibitorsLiveData;
    private ExhibitorsRepository exhibitorsRepository;

    public void init(ExhibitorsRepository repository) {
        this.exhibitorsRepository = repository;
    }

    /**
     * includeInactivity is passed through unchanged, so a null Boolean reaches the repository as
     * null. The previous LiveData is overwritten.
     */
    public LiveData<List<EventPartners>> getExhibitorsList(Boolean includeInactivity) {
        exhibitorsLiveData  = exhibitorsRepository.getExhibitorsList(includeInactivity);
        return exhibitorsLiveData;
    }

    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if(exhibitorsLiveData != null) {
            exhibitorsLiveData.removeObservers(lifecycleOwner);
        }
    }
}
