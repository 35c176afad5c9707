/*
 * Shows the current event's networking participants as a letter-indexed list sorted by first name.
 * A flag in the fragment arguments picks the mode: every participant other than the signed-in user
 * who has a networking entry, with favorites marked, or only that user's favorites. Loading is a
 * chain of one-shot Firebase reads started in onStart, each launched from the previous step's
 * callback. The order is favorites with notes, then participants, then user profiles paged by key,
 * then keyword nodes paged by key, then one storage download URL per user. The steps share the
 * fragment's lists and map, so each relies on the one before having filled them. The list is
 * sorted and bound to a new adapter once keywords are in, and again after the last picture; on a
 * real stop the app's cache directory is deleted.
 */
package com.dorvanor.conference.jollibee.fragments.networking;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.NetworkingUsersAdapter;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.models.EventNetworking;
import com.dorvanor.conference.jollibee.models.Keyword;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

/**
 * Hosts the networking list inside the themed fragment base; all data state lives in the fields
 * below and is filled only through the asynchronous read chain.
 */
public class NetworkingUserListFragment extends ThemedFragment {
    public static final String TAG = "NetworkingUserListFragment";
    /**
     * Argument key under which newInstance stores the mode flag that onCreate reads back.
     */
    private static final String IS_FAVORITE = "is_favorite_indicator";
    /**
     * Replaced by a new adapter over userList on every recyclerSetUp call.
     */
    private NetworkingUsersAdapter networkingUserAdapter;
    /**
     * Built in onCreateView from the current event id, and the favorites reference also from the
     * signed-in user's uid; both stay null if building them throws.
     */
    private DatabaseReference eventParticipantsDatabaseReference,
            eventParticipantFavoritesDatabaseReference;
    private IndexFastScrollRecyclerView recyclerViewUserList;
    /**
     * True lists only the signed-in user's favorites; false lists every participant with favorites
     * flagged. Stays false when no arguments were given.
     */
    private Boolean isFavoriteUsers = false;
    /**
     * Networking entries of the event's participants in participant key order, without the
     * signed-in user; each listed User is paired with one of these by participant key.
     */
    private ArrayList<EventNetworking> eventNetworkingArrayList;
    /**
     * Maps a favorite participant key to its note, or to an empty string when the favorite has no
     * note; having a key here is what marks a participant as favorite.
     */
    private HashMap<String, String> userNotesHashMap;
    //A list of all the users
    private ArrayList<User> userList;
    /**
     * userKeyList gets the key of every keyword node read while paging keywords, including nodes
     * of users not in userList; its size, not the number of users matched, decides when keyword
     * paging stops.
     */
    private ArrayList<String> userKeyList, favoriteKeysList;
    /**
     * Listener objects are built once in onCreateView and reused, so onStart and the chain can
     * remove and re-add the same instance.
     */
    private ValueEventListener eventParticipantsValueListener, eventParticipantFavoritesValueListener;
    /**
     * getEventParticipants is the participants reference ordered by key;
     * getEventParticipantFavorites is the favorites reference itself. Either is null when its
     * reference could not be built.
     */
    private Query getEventParticipants, getEventParticipantFavorites;
    private TextView emptyStateText;
    /**
     * Captured in onCreateView; the database callbacks use it to post view changes and onStop uses
     * it for the cache directory.
     */
    private Activity mActivity;
    private ProgressBar progressBar;

    public NetworkingUserListFragment() {
        // Required empty public constructor
    }

    /**
     * The mode travels in the arguments bundle rather than a field, so it survives the framework
     * re-creating the fragment from its arguments through the empty constructor.
     */
    public static NetworkingUserListFragment newInstance(Boolean isFavorites) {
        NetworkingUserListFragment fragment = new NetworkingUserListFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_FAVORITE, isFavorites);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the mode before onCreateView, which needs it for the empty-state text and the
     * listeners' branching.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isFavoriteUsers = getArguments().getBoolean(IS_FAVORITE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the callbacks, which may run after getActivity() has changed.
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.fragment_networking_users, container, false);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_networking), false);
        // Any failure here, such as no current event or no signed-in user, is only printed; the
        // references then stay null and onStart starts no read.
        try {
            eventParticipantsDatabaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
            eventParticipantFavoritesDatabaseReference = DatabaseTablesHelper.getEventParticipantFavoritesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(),
                    ConferenceApplication.getInstance().getFirebaseUser().getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        userKeyList = new ArrayList<>();
        progressBar = view.findViewById(R.id.progress_bar);
        emptyStateText = view.findViewById(R.id.textview_empty_state_text);
        recyclerViewUserList = view.findViewById(R.id.recycler_user_list);
        // The empty-state text is fixed here by mode; the callbacks only toggle its visibility.
        if (isFavoriteUsers) {
            emptyStateText.setText("No Favorite Users");
        } else {
            emptyStateText.setText("No Users Available");
        }
        // The collections must exist before the listeners run, because every callback adds to them
        // without a null check.
        userNotesHashMap = new HashMap<>();
        userList = new ArrayList<>();
        eventNetworkingArrayList = new ArrayList<>();
        favoriteKeysList = new ArrayList<>();
        // Both calls only build queries and listener objects; no data is read until onStart adds
        // the favorites listener.
        setEventParticipantListener();
        setParticipantFavoritesListener();
        return view;
    }

    /**
     * Each start re-runs the whole load from the favorites read. Removing the listener before
     * adding it keeps one instance from being registered twice when an earlier read has not
     * answered yet; keepSynced asks Firebase to keep this location cached locally and fresh.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "On Start Is Called");
        if (getEventParticipantFavorites != null && eventParticipantFavoritesValueListener != null) {
            Log.e(TAG, "Set Event Participant Favorite Listener");
            getEventParticipantFavorites.removeEventListener(eventParticipantFavoritesValueListener);
            getEventParticipantFavorites.keepSynced(true);
            getEventParticipantFavorites.addListenerForSingleValueEvent(eventParticipantFavoritesValueListener);
        }
    }

    /**
     * Detaches both listeners, whose callbacks use mActivity and the views, from their queries
     * when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getEventParticipants != null && eventParticipantsValueListener != null) {
            getEventParticipants.removeEventListener(eventParticipantsValueListener);
        }
        if (getEventParticipantFavorites != null) {
            if (eventParticipantFavoritesValueListener != null) {
                getEventParticipantFavorites.removeEventListener(eventParticipantFavoritesValueListener);
            }
        }
    }

    /**
     * The favorites read is the first link of the chain: its listener fills userNotesHashMap and
     * then decides whether to go on to the participants read or stop at the empty state.
     */
    private void setParticipantFavoritesListener() {
        getEventParticipantFavorites = eventParticipantFavoritesDatabaseReference;
        eventParticipantFavoritesValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // Without favorites, favorites mode has nothing to show, while the all-users mode
                // still loads participants with none marked as favorite.
                if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    if (isFavoriteUsers) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emptyStateText.setVisibility(View.VISIBLE);
                                recyclerViewUserList.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Remove-then-add, as in onStart, so the shared participants listener is
                        // registered once per load.
                        getEventParticipants.removeEventListener(eventParticipantsValueListener);
                        getEventParticipants.keepSynced(true);
                        getEventParticipants.addListenerForSingleValueEvent(eventParticipantsValueListener);
                    }
                } else {
                    Log.e(TAG, "Getting Event Participant Favorites");
                    // Each child key is a participant key. For example, children u1 with note "met
                    // at lunch" and u2 with no note give u1 to "met at lunch" and u2 to "".
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        if (snapshot.hasChild("note")) {
                            userNotesHashMap.put(snapshot.getKey(), (String) snapshot.child("note").getValue());
                        } else {
                            userNotesHashMap.put(snapshot.getKey(), "");
                        }
                    }
                    // An empty map here means the value was present but had no children, which is
                    // handled the same way as having no favorites.
                    if (userNotesHashMap.size() > 0) {
                        getEventParticipants.removeEventListener(eventParticipantsValueListener);
                        getEventParticipants.keepSynced(true);
                        getEventParticipants.addListenerForSingleValueEvent(eventParticipantsValueListener);
                    } else {
                        if (isFavoriteUsers) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    emptyStateText.setVisibility(View.VISIBLE);
                                    recyclerViewUserList.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            getEventParticipants.removeEventListener(eventParticipantsValueListener);
                            getEventParticipants.keepSynced(true);
                            getEventParticipants.addListenerForSingleValueEvent(eventParticipantsValueListener);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed favorites read ends the load at the empty state in both modes; the
                // participants read is not attempted.
                Log.e("EFavorites", databaseError.getDetails());
                Log.e("EFavorites", databaseError.getMessage());
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        emptyStateText.setVisibility(View.VISIBLE);
                        recyclerViewUserList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        };
    }

    /**
     * Builds the participants query and its listener, which turns participant snapshots into
     * eventNetworkingArrayList entries and then starts the user paging.
     */
    private void setEventParticipantListener() {
        // Participants are read in key order. Without an event the reference is null, and so is
        // this query: onStart then loads nothing.
        if (eventParticipantsDatabaseReference != null)
            getEventParticipants = eventParticipantsDatabaseReference.orderByKey();
        eventParticipantsValueListener = new ValueEventListener() {
            // Called once per load, after userNotesHashMap is filled, since the favorite flags and
            // notes are copied from it here.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                EventNetworking networkingObject;
                if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            emptyStateText.setVisibility(View.VISIBLE);
                            recyclerViewUserList.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    Log.e(TAG, "Getting Event Participants");
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Participants without a networking child are never listed, in either
                        // mode.
                        if (snapshot.hasChild("networking")) {
                            // The signed-in user is left out of the list.
                            if (!snapshot.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                                networkingObject = new EventNetworking(snapshot.child("networking"));
                                networkingObject.setParticipantKey(snapshot.getKey());
                                // In the all-users mode every entry is kept and favorites get the
                                // flag and note; in favorites mode only entries found in the map
                                // are kept.
                                if (!isFavoriteUsers) {
                                    if (userNotesHashMap.containsKey(snapshot.getKey())) {
                                        networkingObject.setUserIsFavorite(true);
                                        networkingObject.setUserNetworkingNotes(userNotesHashMap.get(snapshot.getKey()));
                                    }
                                    eventNetworkingArrayList.add(networkingObject);
                                } else {
                                    if (userNotesHashMap.containsKey(snapshot.getKey())) {
                                        networkingObject.setUserIsFavorite(true);
                                        networkingObject.setUserNetworkingNotes(userNotesHashMap.get(snapshot.getKey()));
                                        eventNetworkingArrayList.add(networkingObject);
                                    }
                                }
                            }
                        }
                    }
                    // Because participants were read in key order, the first entry holds the
                    // smallest key, so starting the user scan there skips no participant. Users
                    // are read 100 per page.
                    if (eventNetworkingArrayList.size() > 0) {
                        Log.e(TAG, "Call User Details");
                        Log.e(TAG, "Networking List Is: " + eventNetworkingArrayList.size());
                        if (isFavoriteUsers) {
                            callUsersList(0, 100, eventNetworkingArrayList.get(0).getParticipantKey());
                        } else {
                            callUsersList(0, 100, eventNetworkingArrayList.get(0).getParticipantKey());
                        }
                    } else {
                        // No participant with a networking entry, or none that is a favorite in
                        // favorites mode, leads to the empty state.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emptyStateText.setVisibility(View.VISIBLE);
                                recyclerViewUserList.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("EParticipants", databaseError.getDetails());
                Log.e("EParticipants", databaseError.getMessage());

                // A failed participants read ends the load at the empty state.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        emptyStateText.setVisibility(View.VISIBLE);
                        recyclerViewUserList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        };
    }

    /**
     * Reads the event's keyword nodes in key order and attaches each user's chosen keywords,
     * paging with a start key after the first page. userKeyListCount is how many nodes were read
     * so far; limit is compared against the page size to decide whether to go on.
     */
    private void getUserKeywordsList(final int userKeyListCount, int limit, @Nullable String key) {
        if (key != null) {
            if (!isFavoriteUsers)
                Log.e(TAG, "Received user keywords #: " + userList.size());
            // The page asks for as many nodes as listed users not yet covered. Example: with 120
            // users and 80 nodes from the first user's key, the first page asks for 120 and gets
            // 80; as 80 ≥ 50 and 80 < 120, a page from the 80th key asks for 40, returns only that
            // repeated node, userKeyList reaches 81, and because 1 < 50 loading ends.
            Query getUserKeywordsList = DatabaseTablesHelper.getEventUserKeywordsList(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId()).orderByKey().startAt(key).limitToFirst(userList.size() - userKeyListCount);
            getUserKeywordsList.keepSynced(true);
            getUserKeywordsList.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // No keyword nodes from this key on: the list is shown as it is and picture
                    // loading starts.
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sortAlphabetically();
                                progressBar.setVisibility(View.GONE);
                                emptyStateText.setVisibility(View.GONE);
                                recyclerViewUserList.setVisibility(View.VISIBLE);
                                recyclerSetUp();
                            }
                        });
                        getUserProfilePicture(0);
                    } else {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            if (snapshot == null || snapshot.getValue() == null) {

                            } else {
                                // The key is added before matching, so each node read counts
                                // toward the stop test whether or not it belongs to a listed user.
                                // A node that starts a later page is read again and its key added
                                // a second time.
                                userKeyList.add(snapshot.getKey());
                                ArrayList<Keyword> chosenKeywords = new ArrayList<>();
                                for (DataSnapshot keyword : snapshot.getChildren()) {
                                    String keywordKey = keyword.getKey();
                                    // Keyword ids are matched against the event's own Keyword
                                    // objects; those objects are marked checked and added as they
                                    // are, so one instance can sit in several users' lists.
                                    if (ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0) {
                                        for (Keyword event_keyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()) {
                                            if (event_keyword.getKeywordId().equals(keywordKey)) {
                                                event_keyword.setChecked(true);
                                                chosenKeywords.add(event_keyword);
                                                break;
                                            }
                                        }
                                    }
                                }
                                try {
                                    // Linear search over userList, done once per node, to find the
                                    // user owning this keyword node.
                                    for (int i = 0; i < userList.size(); i++) {
                                        if (i >= userList.size()) {
                                            break;
                                        }
                                        if (userList.get(i) != null) {
                                            if (snapshot.getKey().equals(userList.get(i).getUserKey())) {
                                                //Add the chosen keywords to the list of the user
                                                userList.get(i).setChosenKeywords(chosenKeywords);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        int userListKeyCount = userKeyList.size();
                        // Another page is requested only when this one returned at least limit
                        // children (50 on every call made here) and fewer keyword nodes than
                        // listed users have been read, so the next page never asks for 0.
                        if (dataSnapshot.getChildrenCount() >= limit && userListKeyCount < userList.size()) {
                            // The next page starts at the last keyword key read.
                            getUserKeywordsList(userListKeyCount, 50, userKeyList.get(userKeyList.size() - 1));
                        } else {
                            // When this runs on the UI thread, runOnUiThread runs the block at
                            // once, so the list is sorted and bound before getUserProfilePicture
                            // indexes into it.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortAlphabetically();
                                    progressBar.setVisibility(View.GONE);
                                    emptyStateText.setVisibility(View.GONE);
                                    recyclerViewUserList.setVisibility(View.VISIBLE);
                                    recyclerSetUp();
                                }
                            });
                            getUserProfilePicture(0);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On a failed keyword read only logs are written; the list is not shown and
                    // pictures are not loaded.
                    Log.e("Keywords", databaseError.getMessage());
                    Log.e("Keywords", databaseError.getDetails());
                }
            });
        } else {
            // Without a start key the first limit nodes from the start of key order are read.
            if (!isFavoriteUsers)
                Log.e(TAG, "Received user keywords #: " + (userKeyListCount + limit));
            Query getUserKeywordsList = DatabaseTablesHelper.getEventUserKeywordsList(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId()).orderByKey().limitToFirst(limit);
            getUserKeywordsList.keepSynced(true);
            getUserKeywordsList.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "Received On Data Changed");
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sortAlphabetically();
                                progressBar.setVisibility(View.GONE);
                                emptyStateText.setVisibility(View.GONE);
                                recyclerViewUserList.setVisibility(View.VISIBLE);
                                recyclerSetUp();
                            }
                        });
                        getUserProfilePicture(0);
                    } else {
                        Log.e(TAG, "Main SnapShot Received: " + dataSnapshot.toString());
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            if (snapshot == null || snapshot.getValue() == null) {

                            } else {
                                userKeyList.add(snapshot.getKey());
                                ArrayList<Keyword> chosenKeywords = new ArrayList<>();
                                for (DataSnapshot keyword : snapshot.getChildren()) {
                                    String keywordKey = keyword.getKey();
                                    if (ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0) {
                                        for (Keyword event_keyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()) {
                                            if (event_keyword.getKeywordId().equals(keywordKey)) {
                                                event_keyword.setChecked(true);
                                                chosenKeywords.add(event_keyword);
                                                break;
                                            }
                                        }
                                    }
                                }
                                try {
                                    for (int i = 0; i < userList.size(); i++) {
                                        if (i >= userList.size()) {
                                            break;
                                        }
                                        if (userList.get(i) != null) {
                                            if (snapshot.getKey().equals(userList.get(i).getUserKey())) {
                                                //Add the chosen keywords to the list of the user
                                                userList.get(i).setChosenKeywords(chosenKeywords);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Log.e(TAG, "Go to Next");
                        int userListKeyCount = userKeyList.size();
                        // Here paging goes on whenever fewer nodes than users were read, whatever
                        // the page size.
                        if (userListKeyCount < userList.size()) {
                            getUserKeywordsList(userListKeyCount, 50, userKeyList.get(userKeyList.size() - 1));
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortAlphabetically();
                                    progressBar.setVisibility(View.GONE);
                                    emptyStateText.setVisibility(View.GONE);
                                    recyclerViewUserList.setVisibility(View.VISIBLE);
                                    recyclerSetUp();
                                }
                            });
                            getUserProfilePicture(0);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Keywords", databaseError.getMessage());
                    Log.e("Keywords", databaseError.toException().getMessage());
                }
            });
        }
    }

    /**
     * Pages through all users in key order, 100 per page, keeping only users whose key matches a
     * networking entry and pairing them with it. When matching ends, keyword paging starts, or the
     * empty state is shown if no user matched. networkingObjectSize is the number of users matched
     * before this page.
     */
    private void callUsersList(final int networkingObjectSize, final int limit, @Nullable final String key) {
        if (key != null) {
            DatabaseReference getUserList = DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference());
            // startAt is inclusive, so each later page begins with the user the previous page
            // stopped at; that user is skipped once users were matched.
            getUserList.orderByKey().startAt(key).limitToFirst(limit).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    } else {
                        if (!isFavoriteUsers)
                            Log.e(TAG, "Received user information #: " + (networkingObjectSize + limit));
                        // lastKey starts at key so a page with no children would continue from the
                        // same key.
                        String lastKey = key;
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            lastKey = snapshot.getKey();
                            User user = snapshot.getValue(User.class);
                            // Example: if page two starts at "k9" with 40 users already matched,
                            // its first child "k9" was handled on page one and is skipped. When
                            // nothing has matched yet it is checked again, with no effect, since
                            // it did not match before.
                            if (user != null && !(networkingObjectSize > 0 && key.equals(lastKey))) {
                                user.setUserKey(snapshot.getKey());
                                // Users whose key matches no networking entry are read but
                                // dropped.
                                for (int i = 0; i < eventNetworkingArrayList.size(); i++) {
                                    if (eventNetworkingArrayList.get(i) != null) {
                                        if (eventNetworkingArrayList.get(i).getParticipantKey().equals(user.getUserKey())) {
                                            user.setEventNetworking(eventNetworkingArrayList.get(i));
                                            userList.add(user);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        int userListLength = userList.size();
                        // A networking entry may have no profile, so paging goes on from the last
                        // user read until every entry is matched or the users run out (a page
                        // shorter than limit).
                        if (userListLength < eventNetworkingArrayList.size() && dataSnapshot.getChildrenCount() >= limit) {
                            callUsersList(userListLength, 100, lastKey);
                        } else if (userListLength > 0) {
                            getUserKeywordsList(0, 50, userList.get(0).getUserKey());
                        } else {
                            // No user matched any networking entry, so the empty state is shown.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    emptyStateText.setVisibility(View.VISIBLE);
                                    recyclerViewUserList.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            // Without a start key the first limit users from the start of key order are read.
            Log.e(TAG, "Networking List Here");
            DatabaseReference getUserList = DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference());
            getUserList.orderByKey().limitToFirst(limit).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    } else {
                        if (!isFavoriteUsers)
                            Log.e(TAG, "Received user information #: " + (networkingObjectSize + limit));
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            User user = snapshot.getValue(User.class);
                            if (user != null) {
                                user.setUserKey(snapshot.getKey());
                                for (int i = 0; i < eventNetworkingArrayList.size(); i++) {
                                    if (eventNetworkingArrayList.get(i) != null) {
                                        if (eventNetworkingArrayList.get(i).getParticipantKey().equals(user.getUserKey())) {
                                            user.setEventNetworking(eventNetworkingArrayList.get(i));
                                            userList.add(user);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        int userListLength = userList.size();
                        // More entries than matched users: the next page starts from the key of
                        // the entry at the position of the matched count minus one.
                        if (userListLength < eventNetworkingArrayList.size()) {
                            callUsersList(userListLength, 100, eventNetworkingArrayList.get(userListLength - 1).getParticipantKey());
                        } else {
                            Log.e(TAG, "Getting User Keywords");
                            getUserKeywordsList(0, 50, userList.get(0).getUserKey());
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Loads user details one participant at a time, starting at index, appending each found user
     * with its networking entry to userList. After the last entry it moves on to
     * getUserKeywords(0). Each next call is made from the asynchronous callback, so the chain does
     * not nest on the stack.
     */
    private void callUserDetailsListener(final int index) {
        try {
            if (index < eventNetworkingArrayList.size()) {
                Query getUserDetailsListener = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), eventNetworkingArrayList.get(index).getParticipantKey());
                getUserDetailsListener.keepSynced(true);
                getUserDetailsListener.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A participant with no details is skipped and the chain moves to the next
                        // index.
                        if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                            int temp = index + 1;
                            if (temp < eventNetworkingArrayList.size())
                                callUserDetailsListener(temp);
                            else {
                                getUserKeywords(0);
                            }
                        } else {
                            User user = dataSnapshot.getValue(User.class);
                            if (user != null) {
                                user.setUserKey(dataSnapshot.getKey());
                                if (index < eventNetworkingArrayList.size()) {
                                    if (eventNetworkingArrayList.get(index) != null) {
                                        user.setEventNetworking(eventNetworkingArrayList.get(index));
                                    }
                                }
                                userList.add(user);
                                int temp = index + 1;
                                if (temp < eventNetworkingArrayList.size())
                                    callUserDetailsListener(temp);
                                else {
                                    getUserKeywords(0);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("User Listener", "DB Error Details: " + databaseError.getDetails());
                        Log.e("User Listener", "DB Error Message: " + databaseError.getMessage());

                        // A failed read also moves on; after the last entry the empty state is
                        // shown only if no user was loaded.
                        int temp = index + 1;
                        if (temp < eventNetworkingArrayList.size())
                            callUserDetailsListener(temp);
                        else {
                            if (userList.size() > 0)
                                getUserKeywords(0);
                            else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        emptyStateText.setVisibility(View.VISIBLE);
                                        recyclerViewUserList.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        } catch (IndexOutOfBoundsException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads one user's keyword node at a time, by position in userList, then moves to the next
     * index. After the last user it shows the sorted list and starts picture loading.
     */
    private void getUserKeywords(final int index) {
        try {
            // An index past the end of userList throws here and is only printed, which ends the
            // chain.
            Query getUserKeywords = DatabaseTablesHelper.getEventUserKeywords(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(), userList.get(index).getUserKey());
            getUserKeywords.keepSynced(true);
            getUserKeywords.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A user without a keyword node keeps their current keywords, and the chain
                    // moves on.
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                        Log.e(TAG, "Setup Recycler");
                        int temp = index + 1;
                        if (temp < userList.size()) {
                            getUserKeywords(temp);
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortAlphabetically();
                                    progressBar.setVisibility(View.GONE);
                                    emptyStateText.setVisibility(View.GONE);
                                    recyclerViewUserList.setVisibility(View.VISIBLE);
                                    recyclerSetUp();
                                }
                            });
                            getUserProfilePicture(0);
                        }
                    } else {
                        ArrayList<Keyword> chosenKeywords = new ArrayList<>();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            String keywordKey = snapshot.getKey();
                            // Keyword ids are matched against the event's Keyword objects, which
                            // are marked checked and shared as in getUserKeywordsList.
                            if (ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0) {
                                for (Keyword event_keyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()) {
                                    if (event_keyword.getKeywordId().equals(keywordKey)) {
                                        event_keyword.setChecked(true);
                                        chosenKeywords.add(event_keyword);
                                        break;
                                    }
                                }
                            }
                        }
                        try {
                            if (index < userList.size()) {
                                if (userList.get(index) != null) {
                                    userList.get(index).setChosenKeywords(chosenKeywords);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int temp = index + 1;
                        if (temp < userList.size()) {
                            getUserKeywords(temp);
                        } else {
                            Log.e(TAG, "Setup Recycler");
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortAlphabetically();
                                    progressBar.setVisibility(View.GONE);
                                    emptyStateText.setVisibility(View.GONE);
                                    recyclerViewUserList.setVisibility(View.VISIBLE);
                                    recyclerSetUp();
                                }
                            });
                            getUserProfilePicture(0);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Keywords", databaseError.getMessage());
                    Log.e("Keywords", databaseError.getDetails());
                    // A failed read for one user is logged and the chain still continues with the
                    // next user.
                    int temp = index + 1;
                    if (temp < userList.size()) {
                        getUserKeywords(temp);
                    } else {
                        Log.e(TAG, "Setup Recycler");
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sortAlphabetically();
                                progressBar.setVisibility(View.GONE);
                                emptyStateText.setVisibility(View.GONE);
                                recyclerViewUserList.setVisibility(View.VISIBLE);
                                recyclerSetUp();
                            }
                        });
                        getUserProfilePicture(0);
                    }
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Fetches each user's storage download URL in turn, by position in the already sorted
     * userList, and stores it on the user. Success and failure both move to the next index; after
     * the last one the list is sorted and bound again so the images show. An index at or past the
     * end does nothing.
     */
    private void getUserProfilePicture(final int index) {
        if (index < userList.size()) {
            try {
                StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), userList.get(index).getUserKey()).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // The index check guards against userList shrinking while the download was
                        // pending.
                        if (uri != null) {
                            if (index < userList.size()) {
                                if (userList.get(index) != null)
                                    userList.get(index).setImageUrl(uri);
                            }
                        }
                        int temp = index + 1;
                        if (temp < userList.size())
                            getUserProfilePicture(temp);
                        else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Sorting again keeps the order unchanged, since image URLs do
                                    // not affect the comparator and Collections.sort is stable.
                                    sortAlphabetically();
                                    progressBar.setVisibility(View.GONE);
                                    emptyStateText.setVisibility(View.GONE);
                                    recyclerViewUserList.setVisibility(View.VISIBLE);
                                    recyclerSetUp();
                                }
                            });
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A user without a stored picture keeps no image URL; the chain is not
                        // stopped.
                        int temp = index + 1;
                        if (temp < userList.size())
                            getUserProfilePicture(temp);
                        else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortAlphabetically();
                                    progressBar.setVisibility(View.GONE);
                                    emptyStateText.setVisibility(View.GONE);
                                    recyclerViewUserList.setVisibility(View.VISIBLE);
                                    recyclerSetUp();
                                }
                            });
                        }
                    }
                });
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    //Sets up the recyclerview here
    private void recyclerSetUp() {
        // The checks keep getContext() and getResources() from being used once the fragment is no
        // longer attached, as the asynchronous callbacks can finish after that.
        if (isAdded() && !isDetached()) {
            // A new adapter over userList is set on every call, so the list is rebuilt after
            // keywords load and again after pictures.
            networkingUserAdapter = new NetworkingUsersAdapter(getContext(), userList);
            recyclerViewUserList.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerViewUserList.setAdapter(networkingUserAdapter);
            recyclerViewUserList.setIndexTextSize(10);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isAdded() && !isDetached()) {
                    // Integer.toHexString of an ARGB color gives eight hex digits when alpha is
                    // set, so an opaque 0xFF212121 becomes "#ff212121". The two-argument getColor
                    // is used from API 23 on, the one-argument form before.
                    recyclerViewUserList.setIndexBarTextColor("#" + Integer.toHexString(getResources().getColor(R.color.alphabet_text_color, null)));
                    recyclerViewUserList.setIndexBarColor("#ffffff");
                }
            } else {
                if (isAdded() && !isDetached()) {
                    recyclerViewUserList.setIndexBarTextColor("#" + Integer.toHexString(getResources().getColor(R.color.alphabet_text_color)));
                    recyclerViewUserList.setIndexBarColor("#ffffff");
                }
            }
        }
    }

    /**
     * Orders userList by first name in place; it runs on the UI thread before each adapter
     * rebuild.
     */
    private void sortAlphabetically() {
        try {
            Collections.sort(userList, new Comparator<User>() {
                @Override
                public int compare(User o1, User o2) {
                    if (o1 != null && o2 != null) {
                        if (o1.getFirstName() != null && o2.getFirstName() != null) {
                            // String.compareTo compares UTF-16 code units, so uppercase names sort
                            // before lowercase ones: "Zoe" comes before "adam". Null users and
                            // users without a first name come last.
                            return o1.getFirstName().compareTo(o2.getFirstName());
                        } else {
                            // Boolean.compare(false, true) is -1, so a user with a first name
                            // sorts before one without, and two users without one compare equal.
                            return Boolean.compare(o1.getFirstName() == null, o2.getFirstName() == null);
                        }
                    } else {
                        return Boolean.compare(o1 == null, o2 == null);
                    }
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the app's cache directory when the activity really stops, but not during a rotation
     * or other configuration change, which restarts the activity.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!mActivity.isChangingConfigurations()) {
            // delete cache contents and directory
            deleteTempFiles(mActivity.getCacheDir());
        }
    }

    /**
     * Deletes a file, or a directory after recursively deleting its contents, and returns whether
     * the given file itself was deleted. Results of the inner deletes are ignored; a file that
     * fails to delete leaves its directory non-empty, so that directory's delete returns false.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read, in which case only the
            // final delete is tried.
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        deleteTempFiles(child);
                    } else {
                        child.delete();
                    }
                }
            }
        }
        return file.delete();
    }

}
