/*
 * Fetches the track list through a repository passed to init, which must be called first because
 * getTrackList reads the repository field without a null check. Each call replaces the kept
 * LiveData that removeObservers later detaches.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.models.Track;
import com.dorvanor.conference.jollibee.repositories.TracksRepository;

import java.util.List;

public class TracksViewModel extends ViewModel {



    private LiveData<List<Track>> trackList;
    private TracksRepository tracksRepository;

    public void init(TracksRepository tracksRepository) {
        this.tracksRepository = tracksRepository;
    }

    public LiveData<List<Track>> getTrackList(){

        trackList = tracksRepository.getTrackList();

        return trackList;
    }

    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if (trackList != null) {
            trackList.removeObservers(lifecycleOwner);
        }
    }
}
