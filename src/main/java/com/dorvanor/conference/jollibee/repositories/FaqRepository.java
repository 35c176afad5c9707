/*
 * Reads an event's FAQ node once per call and posts the mapped Faq objects on a new LiveData. The
 * node reference is fixed in the constructor for one event key.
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
import com.dorvanor.conference.jollibee.models.Faq;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an event's FAQ.
 */
public class FaqRepository {
    /**
     * Only the constructor uses this instance.
     */
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference eventFaqsDatabaseReference;

    public FaqRepository(String eventKey) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        eventFaqsDatabaseReference = DatabaseTablesHelper.getEventFaqsDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    /** Posts an ArrayList of the questions in key order, or null when the event has none. */
    public LiveData<List<Faq>> getFaqList() {
        final MutableLiveData<List<Faq>> data = new MutableLiveData<>();
        // No ordering query is applied, so the children arrive in key order.
        eventFaqsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    List<Faq> faqs = new ArrayList<>();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        // Only the mapped value is kept; the child's key is not stored on the Faq.
                        faqs.add(ds.getValue(Faq.class));
                    }
                    data.postValue(faqs);
                } else {
                    data.postValue(null);
                }
            }

            // A cancelled read posts nothing.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return data;
    }
}
