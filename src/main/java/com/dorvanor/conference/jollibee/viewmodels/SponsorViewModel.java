/*
 * Loads sponsors as a list of EventPartners, the same model ExhibitorsViewModel uses, through a
 * repository set by init. Each call replaces the stored LiveData, and removeObservers detaches an
 * owner only from that latest one.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.models.EventPartners;
import com.dorvanor.conference.jollibee.repositories.SponsorRepository;

import java.util.List;

public class SponsorViewModel extends ViewModel {

    private LiveData<List<EventPartners>> eventPartnersList;
    private SponsorRepository sponsorRepository;

    public void init(SponsorRepository repository) {
        this.sponsorRepository = repository;
    }

    public LiveData<List<EventPartners>> getSponsorsList() {
        eventPartnersList = sponsorRepository.getSponsorsList();
        return eventPartnersList;
    }

    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if(eventPartnersList != null) {
            eventPartnersList.removeObservers(lifecycleOwner);
        }
    }
}
