/*
 * Wraps one-shot Firebase reads about users and posts the results to LiveData. getListOfUsers and
 * getUserEventsList create and return their own LiveData. getUserDetails, getUserKeywords and
 * checkUserNetworking fill a MutableLiveData<User> that the caller supplies. The last two read the
 * User already held there, attach extra data to it, and post the same object again, so
 * getUserDetails must have delivered first or they post null. Every read uses a single-value
 * listener, so later database changes are not seen.
 */
package com.dorvanor.conference.jollibee.repositories;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.models.EventNetworking;
import com.dorvanor.conference.jollibee.models.Keyword;
import com.dorvanor.conference.jollibee.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads users (users/<uid>) and what belongs to them: their events, keywords and networking
 * data. The uid given to the constructor is the one read when no id is passed.
 */
public class UserRepository {
    private FirebaseDatabase firebaseDatabase;
    /**
     * Fallback uid, used by getUserDetails when its own userId argument is null; it may itself be
     * null.
     */
    private String userId;

    public UserRepository(@Nullable String userId) {
        this.userId = userId;
        firebaseDatabase = FirebaseDatabase.getInstance();
    }

    /**
     * Posts the user with its key into data, or null when absent. A null userId reads the
     * constructor's uid.
     */
    public void getUserDetails(final MutableLiveData<User> data, @Nullable String userId) {
        // The argument wins over the stored uid. For example, getUserDetails(data, null) on a
        // repository built with "u1" reads the node for u1.
        DatabaseTablesHelper.getUserDetailsDatabaseReference(firebaseDatabase.getReference(),
                userId != null ? userId : this.userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue gives null for an absent node, so the key is set only on a real user,
                // and null is posted otherwise.
                User user = dataSnapshot.getValue(User.class);
                if (user != null) {
                    user.setUserKey(dataSnapshot.getKey());
                }
                data.postValue(user);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public LiveData<List<User>> getListOfUsers() {
        final MutableLiveData<List<User>> data = new MutableLiveData<>();
        // Reads the whole users list in one snapshot; each child key is a user id and is copied
        // onto its User.
        DatabaseTablesHelper.getUserListDatabaseReference(firebaseDatabase.getReference())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // An empty users node posts null, not an empty list.
                        if (dataSnapshot.getValue() != null) {
                            List<User> users = new ArrayList<>();
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                User user = ds.getValue(User.class);
                                user.setUserKey(ds.getKey());
                                users.add(user);
                            }
                            data.postValue(users);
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

    /**
     * Sets the keywords the user chose in the event (checked, named from the application's
     * event) on the user held in data and posts it again.
     */
    public void getUserKeywords(final MutableLiveData<User> data, String eventId, String userId) {
        DatabaseTablesHelper.getEventUserKeywords(firebaseDatabase.getReference(), eventId, userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // getValue returns the value last dispatched to observers. A value posted
                        // but not yet dispatched is not seen here, so the user must already be
                        // delivered into data.
                        User user = data.getValue();
                        if (user != null) {
                            // Names come from the event held by the application, not from this
                            // read. If no event is held, every keyword keeps a null name.
                            Event event = ConferenceApplication.getInstance().getEvent();
                            ArrayList<Keyword> chosenKeywords = new ArrayList<>();
                            // Each child key of the user's keyword node is a chosen keyword id;
                            // the child values are not used.
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                String name = null;
                                if (event != null) {
                                    // Searches the event's keywords linearly for each chosen id.
                                    // With no match the name stays null; if several keywords share
                                    // the id, the last one wins.
                                    for (Keyword keyword : event.getEventKeywords()) {
                                        if (keyword.getKeywordId().equals(ds.getKey())) {
                                            name = keyword.getName();
                                        }
                                    }
                                }
                                Keyword keyword = new Keyword(ds.getKey(), name);
                                // Marked checked because every keyword built here is one the user
                                // chose.
                                keyword.setChecked(true);
                                chosenKeywords.add(keyword);
                            }
                            // Replaces the earlier chosen list outright, with an empty list when
                            // the node has no children.
                            user.setChosenKeywords(chosenKeywords);
                        }
                        // Posted even when no user is held, so observers then receive null.
                        data.postValue(user);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Sets the networking data that profileId shares in the chosen event on the user held in
     * data (null when not shared), marked as userId's favourite with its note when it is one, and
     * posts the user again.
     */
    public void checkUserNetworking(final MutableLiveData<User> data, final String profileId, final String userId) {
        // The event id is looked up from the application at call time rather than passed in.
        final String eventId = ConstantsHelper.getPrefsEventId(ConferenceApplication.getInstance());
        DatabaseTablesHelper.getEventParticipantNetworkingDatabaseReference(firebaseDatabase.getReference(), eventId, profileId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // There is no networking entry for profileId in this event. The user gets null
                // networking, and the favourite read is skipped.
                if (dataSnapshot.getValue() == null) {
                    setNetworking(data, null);
                    return;
                }
                // The two reads run in sequence: the networking entry first, then userId's
                // favourite entry for profileId. The user is posted only after the second one
                // answers.
                final EventNetworking eventNetworking = new EventNetworking(dataSnapshot);
                eventNetworking.setParticipantKey(profileId);
                DatabaseTablesHelper.getEventParticipantFavoritesDatabaseReference(firebaseDatabase.getReference(), eventId, userId)
                        .child(profileId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot favorite) {
                        // A present favourite entry marks the profile as userId's favourite and
                        // copies its note child. A missing note child gives a null note.
                        if (favorite.getValue() != null) {
                            eventNetworking.setUserIsFavorite(true);
                            eventNetworking.setUserNetworkingNotes(favorite.child("note").getValue(String.class));
                        }
                        setNetworking(data, eventNetworking);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shared end of both networking branches. It attaches the result (possibly null) to the user
     * held in data and reposts it, or posts null when data holds no user.
     */
    private void setNetworking(MutableLiveData<User> data, EventNetworking eventNetworking) {
        User user = data.getValue();
        if (user != null) {
            user.setEventNetworking(eventNetworking);
        }
        data.postValue(user);
    }

    /** The ids of the user's events (user-events/<uid>), or null when there are none. */
    public LiveData<List<String>> getUserEventsList(String userId) {
        final MutableLiveData<List<String>> data = new MutableLiveData<>();
        // Only the child keys are used: each key is an event id, whatever value is stored under
        // it.
        DatabaseTablesHelper.getUserEventsDatabaseReference(firebaseDatabase.getReference(), userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A user without events posts null rather than an empty list.
                        if (dataSnapshot.getValue() != null) {
                            List<String> eventIds = new ArrayList<>();
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                eventIds.add(ds.getKey());
                            }
                            data.postValue(eventIds);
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
