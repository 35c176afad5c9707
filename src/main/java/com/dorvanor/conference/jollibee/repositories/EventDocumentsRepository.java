/*
 * Wraps single-value reads of an event's documents node in LiveData, with a new LiveData for each
 * call. getEventDocumentsList maps every child through the EventDocuments snapshot constructor.
 * getEventDocument queries the same node by its type child and maps at most one match.
 */
package com.dorvanor.conference.jollibee.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.models.EventDocuments;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an event's document records; the files themselves are read from storage.
 */
public class EventDocumentsRepository {
    /**
     * Only the constructor uses this instance, to build the reference.
     */
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference eventDocumentsDatabaseReference;

    public EventDocumentsRepository(String eventKey) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        // The documents node of the event given at construction; both getters read below it.
        eventDocumentsDatabaseReference = DatabaseTablesHelper.getEventDocumentsDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    /** Posts the documents, or null when the event has none. */
    public LiveData<List<EventDocuments>> getEventDocumentsList() {
        final MutableLiveData<List<EventDocuments>> data = new MutableLiveData<>();
        // No query ordering is applied, so the children arrive in key order.
        eventDocumentsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    List<EventDocuments> documents = new ArrayList<>();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        // Each child snapshot is passed whole to the EventDocuments constructor.
                        documents.add(new EventDocuments(ds));
                    }
                    data.postValue(documents);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return data;
    }

    /** Posts the first document whose type is documentType, or null. */
    public LiveData<EventDocuments> getEventDocument(String documentType) {
        final MutableLiveData<EventDocuments> data = new MutableLiveData<>();
        // Matches children whose type equals documentType. Children with equal values are ordered
        // by key, so the match with the lowest key is kept.
        eventDocumentsDatabaseReference.orderByChild("type").equalTo(documentType).limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        EventDocuments document = null;
                        // Because of limitToFirst(1) the loop runs at most once; when nothing
                        // matches it does not run and document stays null.
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            document = new EventDocuments(ds);
                        }
                        // A missing document is posted as null, so observers must handle null.
                        data.postValue(document);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        return data;
    }
}
