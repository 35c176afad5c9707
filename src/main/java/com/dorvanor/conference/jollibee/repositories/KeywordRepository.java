/*
 * Loads an event's keyword list from Firebase Realtime Database and marks which of those keywords
 * a user has selected. getEventKeywordList reads the event's keyword node once and turns each
 * child into a Keyword made of its key and string value. getUserKeywordList takes such a list,
 * reads the user's keyword node for the event and sets checked on each keyword whose id appears
 * there. The constructor that takes an event key must run first, since it creates the database
 * handle both methods use.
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
import com.dorvanor.conference.jollibee.models.Keyword;

import java.util.ArrayList;
import java.util.List;

public class KeywordRepository {
    private static KeywordRepository sInstance;
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference eventKeywordDatabaseReference,eventUserKeywordDatabaseReference;

    public KeywordRepository() {

    }

    public KeywordRepository(String eventKey) {
        sInstance = this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        eventKeywordDatabaseReference = DatabaseTablesHelper.getEventKeywordsListDatabaseReference(firebaseDatabase.getReference(),eventKey);
    }

    public LiveData<List<Keyword>> getEventKeywordList() {
        final MutableLiveData<List<Keyword>> data = new MutableLiveData<>();
        // keepSynced keeps a local copy of this node up to date, so the one-shot read can be
        // answered from that cached copy.
        eventKeywordDatabaseReference.keepSynced(true);
        eventKeywordDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    // A missing or empty node posts null rather than an empty list.
                    if (dataSnapshot.getValue() != null) {
                        List<Keyword> keywordList = new ArrayList<>();
                        for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                            // Each child key becomes the keyword id, and its value, read as a
                            // String, becomes the keyword text.
                            keywordList.add(new Keyword(dataSnapshot1.getKey(),dataSnapshot1.getValue(String.class)));
                        }
                        data.postValue(keywordList);
                    } else {
                        data.postValue(null);
                    }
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

    public LiveData<List<Keyword>> getUserKeywordList(String eventKey, String userId, List<Keyword> keywordList) {
        final MutableLiveData<List<Keyword>> data = new MutableLiveData<>();
        // The reference is rebuilt on each call from the eventKey argument, which need not match
        // the event key given to the constructor.
        eventUserKeywordDatabaseReference=DatabaseTablesHelper.getEventUserKeywords(firebaseDatabase.getReference(),eventKey,userId);
        eventUserKeywordDatabaseReference.keepSynced(true);
        eventUserKeywordDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (keywordList != null) {
                    // Only the list is copied; it holds the same Keyword objects, so setChecked
                    // also changes the keywords in the caller's list.
                    ArrayList<Keyword> mydata = new ArrayList(keywordList);
                    if(dataSnapshot!=null && dataSnapshot.getValue()!=null){
                        for(DataSnapshot ds:dataSnapshot.getChildren()){
                            if(ds!=null){
                                String id=ds.getKey();
                                for(Keyword k:mydata){
                                    // Only the keys of the user's node are compared: with user
                                    // children {k2} and keywords [k1, k2], only k2 is checked.
                                    // Keywords that don't match keep whatever checked state they
                                    // already had.
                                    if(k.getKeywordId().equals(id)){
                                        k.setChecked(true);
                                    }
                                }
                            }
                        }
                    }
                    data.postValue(mydata);
                } else {
                    // Without a keyword list the result is null, whatever the user's node holds.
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
