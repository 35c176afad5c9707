/*
 * Shows the speakers of the event whose id is kept in preferences as a sorted list, pairing each
 * speaker with its user record and profile image. On start it observes the speaker list from an
 * activity-scoped view model and adds one to a per-event view counter in Realtime Database. It
 * then pages through the user table by key to attach the matching users, and hands the matched
 * speakers, sorted by name, to the adapter. A second chain then fetches each matched speaker's
 * image Uri one at a time and republishes the list as each one arrives. The chains share
 * speakerList, speakerUserCount and the progress bar, and each step starts the next one from its
 * own callback.
 */
package com.dorvanor.conference.jollibee.fragments.speaker;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.SpeakerAdapter;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.models.Speaker;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.jollibee.repositories.SpeakerRepository;
import com.dorvanor.conference.jollibee.repositories.UserRepository;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;
import com.dorvanor.conference.jollibee.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.jollibee.viewmodels.SpeakerViewModel;
import com.dorvanor.conference.jollibee.viewmodels.UserViewmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class SpeakerListFragment extends ThemedFragment {

    private static final String TAG = "SpeakerListFragment";
    private Activity mActivity;
    private RecyclerView recyclerView;
    /**
     * Working copy of the latest speaker emission, replaced whenever the observer in onStart
     * fires. The index-based chains read and write through this list, not through the sorted lists
     * handed to the adapter, so their indexes stay stable while the sorting happens.
     */
    private ArrayList<Speaker> speakerList;
    private SpeakerAdapter speakerAdapter;
    private String title;
    private TextView emptyStateText;
    private ProgressBar progressBar;

    /**
     * Set to the fragment itself. LiveData observers bound to it stay registered across onStop and
     * onStart until the fragment is destroyed, which is why onStart and each chain step call
     * removeObservers before observing again.
     */
    private LifecycleOwner lifecycleOwner;
    private SpeakerViewModel speakerViewModel;
    private UserViewmodel userViewmodel;
    /**
     * Number of speakers matched to a user record during the current paging run. It is reset to 0
     * on each speaker emission and compared with speakerList.size() to decide whether another page
     * is needed.
     */
    private int speakerUserCount = 0;
    private FirebaseStorageImageViewModel firebaseStorageImageViewModel;

    /**
     * Stores the title under the "title" key, which onCreateView reads with "" as its default.
     */
    public static SpeakerListFragment newInstance(String title) {
        SpeakerListFragment fragment = new SpeakerListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The host activity is kept so that later callbacks can read the event id from preferences
        // and post progress bar changes through runOnUiThread.
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        emptyStateText = view.findViewById(R.id.textview_empty_state_text);
        emptyStateText.setText("No Speakers Found");
        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        lifecycleOwner = this;

        // The provider is scoped to the host activity, so these view model instances are shared
        // with any fragment of that activity and outlive this fragment's view.
        speakerViewModel = getViewModelProvider(getActivity(), null).get(SpeakerViewModel.class);
        firebaseStorageImageViewModel = getViewModelProvider(getActivity(), null).get(FirebaseStorageImageViewModel.class);
        userViewmodel = getViewModelProvider(getActivity(), null).get(UserViewmodel.class);

        // Each view model gets its repository here, in onCreateView, which runs before onStart
        // first observes the speaker list.
        userViewmodel.init(new UserRepository(null));
        speakerViewModel.init(new SpeakerRepository(ConstantsHelper.getPrefsEventId(mActivity)));
        firebaseStorageImageViewModel.init(new FirebaseStorageImageRepository(ConstantsHelper.getPrefsEventId(mActivity), null));

        // The adapter starts with an empty list. Results reach it later only through setData, so
        // the reassignments of speakerList in onStart do not change what the adapter holds.
        speakerList = new ArrayList<>();

        recyclerView = view.findViewById(R.id.recycler_view_list);
        speakerAdapter = new SpeakerAdapter(mActivity, speakerList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(speakerAdapter);

        // Without arguments, title stays null and null is passed on as the toolbar title.
        if (getArguments() != null) {
            title = getArguments().getString("title", "");
        }
        FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without this, every return to onStart would add one more anonymous observer to the same
        // LiveData, and each emission would start duplicate paging chains.
        speakerViewModel.getSpeakersList().removeObservers(lifecycleOwner);

        speakerViewModel.getSpeakersList().observe(lifecycleOwner, new Observer<List<Speaker>>() {
            @Override
            public void onChanged(@Nullable List<Speaker> speakerList) {
                // A null emission is treated like an empty one: the progress bar is hidden and the
                // empty-state text is shown.
                if (speakerList != null) {
                    // This is a shallow copy. The Speaker objects are the ones the view model
                    // emitted, so the later setSpeakerUserObject calls change those shared
                    // objects.
                    SpeakerListFragment.this.speakerList = new ArrayList<>(speakerList);
                    // The count restarts so a new emission is matched from scratch and is not
                    // mixed with the totals of the previous list.
                    speakerUserCount = 0;
                    if (SpeakerListFragment.this.speakerList.size() > 0) {
                        // Paging begins at index 0 from the first speaker's key through the keyed
                        // branch. startAt is inclusive, and the repeat-skip applies only when
                        // index > 0, so this first user is kept.
                        callSpeakersList(0, 100, SpeakerListFragment.this.speakerList.get(0).getSpeakerKey());
                    } else {
                        progressBar.setVisibility(View.GONE);
                        emptyStateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    emptyStateText.setVisibility(View.VISIBLE);
                }
            }
        });

        // Runs on every onStart, so each time the screen becomes visible the counter goes up by
        // one, independent of whether the speaker load succeeds.
        runTransaction();
    }

    /**
     * Every call in this class passes a null factory, so the default activity-scoped provider is
     * always returned.
     */
    private ViewModelProvider getViewModelProvider(FragmentActivity fragmentActivity, @Nullable ViewModelProvider.Factory factory) {
        if (factory != null)
            return ViewModelProviders.of(fragmentActivity, factory);
        return ViewModelProviders.of(fragmentActivity);
    }

    /**
     * Adds one to the counter at event-analytics/<event id>/speakers-views/android in a Realtime
     * Database transaction. Firebase may retry doTransaction against fresh data when the value
     * changed concurrently, so increments from several clients do not overwrite each other.
     */
    private void runTransaction() {
        FirebaseDatabase.getInstance().getReference()
                .child("event-analytics")
                .child(ConstantsHelper.getPrefsEventId(mActivity))
                .child("speakers-views")
                .child("android")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        if (mutableData == null) {
                            return Transaction.success(mutableData);
                        }
                        // A missing node counts as 0, so the first run stores 1. Firebase returns
                        // stored integers as Long, so a stored 41 becomes 42.
                        Long l = mutableData.getValue() != null ? (Long) mutableData.getValue() : 0;
                        l++;
                        mutableData.setValue(l);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                    }
                });
    }

    /**
     * Reads one page of at most groupCount users ordered by key, starting at userKey, or at the
     * start of the table when userKey is null. It attaches each user to the speaker with the same
     * key and recurses for the next page until the stop rule is met. It then publishes the matched
     * speakers and starts getImageUri.
     */
    private void callSpeakersList(final int index, int groupCount, @Nullable String userKey) {

        if (userKey != null) {
            // The listener is for a single value event, so each page is one read with no live
            // updates. Later pages are requested explicitly from this callback.
            DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication
                    .getInstance().getRootFirebaseDatabaseReference())
                    .orderByKey()
                    .startAt(userKey)
                    .limitToFirst(groupCount)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                User user;
                                String lastKey = null;
                                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                    lastKey = snapshot.getKey();
                                    // A later page starts at the last user of the page before,
                                    // which was matched there already.
                                    if (index > 0 && lastKey.equals(userKey)) {
                                        continue;
                                    }
                                    user = snapshot.getValue(User.class);
                                    if (user != null) {
                                        user.setUserKey(snapshot.getKey());

                                        // This is a linear scan that stops at the first speaker
                                        // with the same key, so a user is counted at most once. If
                                        // a key appears in several speakers, only the first of
                                        // them gets the user.
                                        for (int i = 0; i < speakerList.size(); i++) {
                                            if (speakerList.get(i) != null && speakerList.get(i).getSpeakerKey().equals(user.getUserKey())) {
                                                speakerUserCount += 1;
                                                speakerList.get(i).setSpeakerUserObject(user);
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Worked example: say 250 users lie from the start key onward.
                                // Page 0 returns keys 1 to 100. Page 1 starts at 100 and reads 100
                                // to 199, skipping 100. Page 2 starts at 199 and returns 52
                                // children, fewer than 100, so paging stops. The repeated key is
                                // counted in getChildrenCount, so a full later page holds 100
                                // children but only 99 new users.
                                if (speakerUserCount < speakerList.size() && dataSnapshot.getChildrenCount() >= groupCount) {
                                    // Pages through the user table by key, up to 100 users per
                                    // request, each page starting at the last user key of the page
                                    // before; index counts the pages. The chain stops once
                                    // speakerUserCount reaches the list size or a page comes back
                                    // short, as speakers without a user record never match.
                                    callSpeakersList(index + 1, 100, lastKey);
                                } else {
                                    // The paging run is done: the progress bar is hidden, the
                                    // speakers that got a user record are collected, sorted and
                                    // handed to the adapter, and the image chain starts from index
                                    // 0.
                                    try {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });

                                        userViewmodel.removeObservers(lifecycleOwner);
                                        final ArrayList<Speaker> showList = new ArrayList<>();
                                        for (Speaker speaker : speakerList) {
                                            if (speaker.getSpeakerUserObject() != null)
                                                showList.add(speaker);
                                        }
                                        // Only the copy is sorted. speakerList keeps its order, so
                                        // the indexes that getImageUri walks still point at the
                                        // same speakers.
                                        sortAlphabetically(showList);
                                        speakerAdapter.setData(showList);
                                        getImageUri(0);
                                    } catch (IndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else {
                                // An empty page, for example when the start key lies after the
                                // last user, still publishes whatever earlier pages matched.
                                try {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    userViewmodel.removeObservers(lifecycleOwner);
                                    final ArrayList<Speaker> showList = new ArrayList<>();
                                    for (Speaker speaker : speakerList) {
                                        if (speaker.getSpeakerUserObject() != null)
                                            showList.add(speaker);
                                    }
                                    sortAlphabetically(showList);
                                    speakerAdapter.setData(showList);
                                    getImageUri(0);
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A cancelled read shows the empty-state text and leaves the adapter
                            // as it was, even if earlier pages had already matched speakers.
                            progressBar.setVisibility(View.GONE);
                            emptyStateText.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            // Read from the start of the table. No earlier page exists, so no child is skipped.
            // Any next page is requested with lastKey and so goes through the keyed branch with
            // index + 1.
            DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference())
                    .orderByKey()
                    .limitToFirst(groupCount)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                User user;
                                String lastKey = null;
                                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                    lastKey = snapshot.getKey();
                                    user = snapshot.getValue(User.class);
                                    if (user != null) {
                                        user.setUserKey(snapshot.getKey());

                                        for (int i = 0; i < speakerList.size(); i++) {
                                            if (speakerList.get(i) != null && speakerList.get(i).getSpeakerKey().equals(user.getUserKey())) {
                                                speakerUserCount += 1;
                                                speakerList.get(i).setSpeakerUserObject(user);
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (speakerUserCount < speakerList.size() && dataSnapshot.getChildrenCount() >= groupCount) {
                                    // As above, the next page starts at the last user key read.
                                    callSpeakersList(index + 1, 100, lastKey);
                                } else {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    userViewmodel.removeObservers(lifecycleOwner);
                                    final ArrayList<Speaker> showList = new ArrayList<>();
                                    for (Speaker speaker : speakerList) {
                                        if (speaker.getSpeakerUserObject() != null)
                                            showList.add(speaker);
                                    }
                                    sortAlphabetically(showList);
                                    speakerAdapter.setData(showList);
                                    getImageUri(0);
                                }
                            } else {
                                // As in the keyed branch, an empty result publishes the speakers
                                // matched so far.
                                try {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    userViewmodel.removeObservers(lifecycleOwner);
                                    final ArrayList<Speaker> showList = new ArrayList<>();
                                    for (Speaker speaker : speakerList) {
                                        if (speaker.getSpeakerUserObject() != null)
                                            showList.add(speaker);
                                    }
                                    sortAlphabetically(showList);
                                    speakerAdapter.setData(showList);
                                    getImageUri(0);
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            progressBar.setVisibility(View.GONE);
                            emptyStateText.setVisibility(View.VISIBLE);
                        }
                    });

        }
    }

    /**
     * Walks speakerList one index at a time, observing that speaker's user data and attaching it.
     * The next index is started from inside the callback, so only one such observer is registered
     * at a time. After the last speaker, it publishes the sorted matched list and starts the image
     * chain.
     */
    private void callSpeakerDetailsListener(final int count) {
        try {
            userViewmodel.removeObservers(lifecycleOwner);
            userViewmodel.getUserData(speakerList.get(count).getSpeakerKey())
                    .observe(lifecycleOwner, new Observer<User>() {
                        @Override
                        public void onChanged(@Nullable User user) {
                            // A null user leaves the speaker without a user object, so it is left
                            // out of every published list.
                            if (user != null && speakerList.get(count) != null) {
                                speakerList.get(count).setSpeakerUserObject(user);
                            }

                            final int i = count + 1;
                            if (i < speakerList.size()) {
                                callSpeakerDetailsListener(i);
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                userViewmodel.removeObservers(lifecycleOwner);
                                final ArrayList<Speaker> showList = new ArrayList<>();
                                for (Speaker speaker : speakerList) {
                                    if (speaker.getSpeakerUserObject() != null)
                                        showList.add(speaker);
                                }
                                sortAlphabetically(showList);
                                speakerAdapter.setData(showList);
                                getImageUri(0);
                            }
                        }
                    });
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks speakerList from count onward, requesting the profile image Uri only for speakers that
     * have a user record. Each callback stores the Uri on that user and then moves to the next
     * index. Observers are cleared before observing the next Uri, and the last step clears them
     * again.
     */
    private void getImageUri(final int count) {
        try {
            if (count < speakerList.size()) {

                // Speakers without a user record are never shown, so their image is not requested
                // and the chain moves straight on to the next index.
                if (speakerList.get(count).getSpeakerUserObject() != null) {
                    firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                    firebaseStorageImageViewModel.getSpeakerProfileUri(speakerList.get(count).getSpeakerKey())
                            .observe(lifecycleOwner, new Observer<Uri>() {
                                @Override
                                public void onChanged(@Nullable Uri uri) {
                                    // The index is checked again because speakerList may have been
                                    // replaced by a newer emission between the request and this
                                    // callback.
                                    if (uri != null && count < speakerList.size() && speakerList.get(count) != null && speakerList.get(count).getSpeakerUserObject() != null) {
                                        speakerList.get(count).getSpeakerUserObject().setImageUrl(uri);
                                    }

                                    // After each Uri arrives, the sorted list is republished, so
                                    // images appear one at a time instead of all at once at the
                                    // end.
                                    final int i = count + 1;
                                    if (i < speakerList.size()) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        final ArrayList<Speaker> showList = new ArrayList<>();
                                        for (Speaker speaker : speakerList) {
                                            if (speaker.getSpeakerUserObject() != null)
                                                showList.add(speaker);
                                        }
                                        sortAlphabetically(showList);
                                        speakerAdapter.setData(showList);
                                        getImageUri(i);
                                    } else {
                                        // Last index: observers are cleared, and the list is
                                        // published a final time without starting another request.
                                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        final ArrayList<Speaker> showList = new ArrayList<>();
                                        for (Speaker speaker : speakerList) {
                                            if (speaker.getSpeakerUserObject() != null)
                                                showList.add(speaker);
                                        }
                                        sortAlphabetically(showList);
                                        speakerAdapter.setData(showList);
                                    }
                                }
                            });
                } else {
                    // Observers are cleared before the next step so no callback from an earlier
                    // speaker stays attached.
                    final int i = count + 1;
                    if (i < speakerList.size()) {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        getImageUri(i);
                    } else {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        final ArrayList<Speaker> showList = new ArrayList<>();
                        for (Speaker speaker : speakerList) {
                            if (speaker.getSpeakerUserObject() != null)
                                showList.add(speaker);
                        }
                        sortAlphabetically(showList);
                        speakerAdapter.setData(showList);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    //Unused method
    private void getUserProfilePicture(final int count) {
        // Walks speakerList like getImageUri, but asks for the user profile Uri and only for users
        // with no image URL yet. It publishes the sorted list once, at the end, instead of after
        // each step.
        try {
            if (count < speakerList.size()) {
                if (speakerList.get(count).getSpeakerUserObject() != null) {
                    // A user that already has an image URL is passed over without any request.
                    if (speakerList.get(count).getSpeakerUserObject().getImageUrl() != null) {
                        final int i = count + 1;
                        if (i < speakerList.size()) {
                            getUserProfilePicture(i);
                        } else {
                            firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            final ArrayList<Speaker> showList = new ArrayList<>();
                            for (Speaker speaker : speakerList) {
                                if (speaker.getSpeakerUserObject() != null)
                                    showList.add(speaker);
                            }
                            sortAlphabetically(showList);
                            speakerAdapter.setData(showList);
                        }
                    } else {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        firebaseStorageImageViewModel.getUserProfileUri(speakerList.get(count).getSpeakerKey())
                                .observe(lifecycleOwner, new Observer<Uri>() {
                                    @Override
                                    public void onChanged(@Nullable Uri uri) {
                                        if (uri != null && count < speakerList.size() && speakerList.get(count) != null && speakerList.get(count).getSpeakerUserObject() != null) {
                                            speakerList.get(count).getSpeakerUserObject().setImageUrl(uri);
                                        }

                                        // Unlike getImageUri, intermediate steps do not republish.
                                        // The adapter is updated only after the last index.
                                        final int i = count + 1;
                                        if (i < speakerList.size()) {
                                            getUserProfilePicture(i);
                                        } else {
                                            firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                            });
                                            final ArrayList<Speaker> showList = new ArrayList<>();
                                            for (Speaker speaker : speakerList) {
                                                if (speaker.getSpeakerUserObject() != null)
                                                    showList.add(speaker);
                                            }
                                            sortAlphabetically(showList);
                                            speakerAdapter.setData(showList);
                                        }
                                    }
                                });
                    }
                } else {
                    final int i = count + 1;
                    if (i < speakerList.size()) {
                        getUserProfilePicture(i);
                    } else {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        final ArrayList<Speaker> showList = new ArrayList<>();
                        for (Speaker speaker : speakerList) {
                            if (speaker.getSpeakerUserObject() != null)
                                showList.add(speaker);
                        }
                        sortAlphabetically(showList);
                        speakerAdapter.setData(showList);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts in place by first name, breaking ties by last name with String.compareTo, which
     * compares UTF-16 code units and is case-sensitive. For example, "Ana Bell" comes before "Ana
     * Zed", and "Zed" comes before "bob". Pairs where either speaker is null or has no user object
     * compare as equal, and since Collections.sort is stable, those keep their relative order.
     */
    private void sortAlphabetically(ArrayList<Speaker> speakers) {
        try {
            Collections.sort(speakers, new Comparator<Speaker>() {
                @Override
                public int compare(Speaker s1, Speaker s2) {
                    if (s1 != null && s2 != null) {
                        if (s1.getSpeakerUserObject() != null && s2.getSpeakerUserObject() != null) {
                            // Equal first names fall through to the last name. Otherwise the first
                            // name alone decides the order.
                            if (s1.getSpeakerUserObject().getFirstName().equals(s2.getSpeakerUserObject().getFirstName())) {
                                return s1.getSpeakerUserObject().getLastName().compareTo(s2.getSpeakerUserObject().getLastName());
                            }
                            return s1.getSpeakerUserObject().getFirstName().compareTo(s2.getSpeakerUserObject().getFirstName());
                        }

                        return 0;
                    }

                    return 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only the superclass runs here. The fragment-bound observers stay registered, but LiveData
     * pauses them while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

}
