/*
 * Builds a one-shot read of an event's partners that keeps only those whose type child equals
 * EventPartners.TYPE_SPONSOR. The constructor fixes the event's partners reference once. Each call
 * to getSponsorsList then starts a new single-value query and hands back a fresh LiveData, which
 * the listener fills later. Each matching child snapshot becomes an EventPartners object carrying
 * its database key.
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
import com.dorvanor.conference.jollibee.models.EventPartners;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the partners of an event whose type is "sponsor".
 */
public class SponsorRepository {
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference eventPartnersDatabaseReference;

    public SponsorRepository(String eventKey) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        eventPartnersDatabaseReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    /** Posts the sponsors, or null when there are none. */
    public LiveData<List<EventPartners>> getSponsorsList() {
        final MutableLiveData<List<EventPartners>> data = new MutableLiveData<>();
        // equalTo needs the preceding orderByChild to know which child to compare. The
        // single-value listener fires once, so later changes are not delivered.
        eventPartnersDatabaseReference.orderByChild("type").equalTo(EventPartners.TYPE_SPONSOR)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A query with no matching children yields a null value, so callers get
                        // null rather than an empty list.
                        if (dataSnapshot.getValue() != null) {
                            List<EventPartners> sponsors = new ArrayList<>();
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                EventPartners sponsor = ds.getValue(EventPartners.class);
                                // The key is not among the mapped fields, so it is copied from the
                                // snapshot onto the object.
                                sponsor.setKey(ds.getKey());
                                sponsors.add(sponsor);
                            }
                            // postValue delivers the list to observers on the main thread,
                            // whatever thread this callback runs on.
                            data.postValue(sponsors);
                        } else {
                            data.postValue(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        // Returned before the read completes; the value stays unset until onDataChange posts.
        return data;
    }
}
