/*
 * Asks a Firebase storage repository for the Uri of a named document, given its extension and a
 * local path, and exposes the result as LiveData. init must run first. Each request replaces the
 * stored LiveData, so removeObservers reaches only the most recent one and does nothing before any
 * request.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import android.net.Uri;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.jollibee.repositories.FirebaseStorageDocumentRepository;

import java.io.File;

public class FirebaseStorageDocumentViewModel extends ViewModel {

    private LiveData<Uri> documentUri;
    private FirebaseStorageDocumentRepository firebaseStorageDocumentRepository;

    public void init(FirebaseStorageDocumentRepository firebaseStorageDocumentRepository) {
        this.firebaseStorageDocumentRepository = firebaseStorageDocumentRepository;
    }

    public LiveData<Uri> getDocumentUri(File localPath, String documentName, String extension) {
        documentUri = firebaseStorageDocumentRepository.getDocumentUri(localPath, documentName, extension);
        return documentUri;
    }

    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if (documentUri != null) {
            documentUri.removeObservers(lifecycleOwner);
        }
    }
}
