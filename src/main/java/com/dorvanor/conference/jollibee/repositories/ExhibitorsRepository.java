/*
 * Reads an event's partners node once per call, filtered on the database side to exhibitors and
 * then filtered again locally by active state. Each call posts once to a new LiveData. Partner
 * objects are mapped with getValue, and their keys are copied in.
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
 * Reads the partners of an event whose type is "exhibitor".
 */
public class ExhibitorsRepository {
    /**
     * Only the constructor uses this instance.
     */
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference eventPartnersDatabaseReference;

    public ExhibitorsRepository(String eventKey) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        eventPartnersDatabaseReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    /**
     * Posts the exhibitors, inactive ones (is_active false) only when includeInactivity is true;
     * null when the event has no exhibitors.
     */
    public LiveData<List<EventPartners>> getExhibitorsList(final Boolean includeInactivity) {
        final MutableLiveData<List<EventPartners>> data = new MutableLiveData<>();
        // Filters on type equal to EventPartners.TYPE_EXHIBITOR, so other partner types never
        // reach the loop. Matches come in key order, because all of them share the same type
        // value.
        eventPartnersDatabaseReference.orderByChild("type").equalTo(EventPartners.TYPE_EXHIBITOR)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            List<EventPartners> exhibitors = new ArrayList<>();
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                EventPartners exhibitor = ds.getValue(EventPartners.class);
                                // The node key is not a mapped field, so it is copied onto the
                                // partner here.
                                exhibitor.setKey(ds.getKey());
                                // A null includeInactivity counts as false. For example, with
                                // false, an exhibitor whose isActive() is false is left out.
                                if (exhibitor.isActive() || Boolean.TRUE.equals(includeInactivity)) {
                                    exhibitors.add(exhibitor);
                                }
                            }
                            // This can be an empty list when every exhibitor is inactive and
                            // filtered out.
                            data.postValue(exhibitors);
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
}
