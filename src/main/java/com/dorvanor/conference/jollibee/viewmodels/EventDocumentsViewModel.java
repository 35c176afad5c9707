/*
 * Exposes event documents as LiveData from a repository given to init, which must be called before
 * either getter. The list and the single document are each fetched on first request and then
 * cached for the ViewModel's lifetime, so a configuration change reuses them instead of fetching
 * again.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.models.EventDocuments;
import com.dorvanor.conference.jollibee.repositories.EventDocumentsRepository;

import java.util.List;

public class EventDocumentsViewModel extends ViewModel {

    private LiveData<List<EventDocuments>> eventDocumentsList;
    private LiveData<EventDocuments> eventDocument;
    private EventDocumentsRepository eventDocumentsRepository;

    public void init(EventDocumentsRepository eventDocumentsRepository) {
        this.eventDocumentsRepository = eventDocumentsRepository;
    }

    public LiveData<List<EventDocuments>> getEventDocumentList() {
        if (eventDocumentsList == null) {
            eventDocumentsList = eventDocumentsRepository.getEventDocumentsList();
        }
        return eventDocumentsList;
    }

    /**
     * The first documentType asked for fixes the cached LiveData. A later call with another type
     * returns that same object without querying the repository.
     */
    public LiveData<EventDocuments> getEventDocument(@NonNull String documentType) {
        if (eventDocument == null) {
            eventDocument = eventDocumentsRepository.getEventDocument(documentType);
        }
        return eventDocument;
    }

    /**
     * Removes every observer the owner holds on the single-document LiveData. The cached list is
     * not touched here.
     */
    public void removeAllObservers(LifecycleOwner lifecycleOwner) {
        if (eventDocument != null) {
            eventDocument.removeObservers(lifecycleOwner);
        }
    }

}
