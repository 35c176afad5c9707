/*
 * Downloads a named document from the event's documents folder in Firebase Storage into a local
 * file the caller supplies, and reports the Uri of that local file through LiveData. The
 * constructor that takes an event key must run first, because it picks the storage bucket and
 * builds the folder reference that every download reads from.
 */
package com.dorvanor.conference.jollibee.repositories;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;

import java.io.File;

public class FirebaseStorageDocumentRepository {
    private static FirebaseStorageDocumentRepository sInstance;
    private StorageReference firebaseDocumentsStorageReference;
    private FirebaseStorage firebaseStorage;

    /**
     * Leaves the storage reference unset, so only an instance built with an event key can serve
     * getDocumentUri.
     */
    public FirebaseStorageDocumentRepository(){

    }
    public FirebaseStorageDocumentRepository(String eventKey){
        sInstance=this;
        firebaseStorage = FirebaseStorage.getInstance(ConferenceApplication.STORAGE_BUCKET);
        firebaseDocumentsStorageReference=StorageHelper.getStorageRefForReadingDocuments(firebaseStorage,eventKey);
    }

    public LiveData<Uri> getDocumentUri(final File localFile,String documentName,String extension) {
        final MutableLiveData<Uri> data = new MutableLiveData<>();
        // The object name is documentName followed directly by extension, so the extension carries
        // its own dot: "agenda" and ".pdf" give "agenda.pdf".
        firebaseDocumentsStorageReference.child(documentName+extension).getFile(localFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        Log.e("Documents","Success In Loading");
                        if(localFile!=null){
                            // The posted Uri is a file Uri for the downloaded local copy, not a
                            // remote download URL.
                            data.postValue(Uri.fromFile(localFile));
                        }else{
                            data.postValue(null);
                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // On failure the error is only logged, and the returned LiveData gets no value, so
                // its observers are not called.
                Log.e("Documents","Fail to download",exception);
            }
        });
        return data;
    }
}
