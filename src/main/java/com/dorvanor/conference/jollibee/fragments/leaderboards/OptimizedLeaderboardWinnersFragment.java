/*
 * Shows the winners of the current event in a list: it reads the event's participant entries from
 * Firebase Realtime Database in pages of 100 keys, filters them, attaches a user record to each
 * entry, sorts them by points (highest first) and hands them to a RecyclerView adapter. The work
 * is a chain of asynchronous callbacks in which each step starts the next when it finishes. All
 * steps read, replace or reorder one shared list of entries and refer to entries by their position
 * in it. When the participants fit in a single page, users are looked up one entry at a time; when
 * they span several pages, the user table is paged in key order. Both paths show the list, then
 * walk the entries again to fetch photo download URLs from Firebase Storage, and show the list
 * once more at the end. Other routines load the 20 most recent winners or download photos to
 * temporary cache files to read their EXIF orientation, and onStop deletes those files.
 */
package com.dorvanor.conference.jollibee.fragments.leaderboards;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StreamDownloadTask;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.adapters.pageadapters.LeaderboardPageAdapter;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.LeaderboardWinnersAdapter;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.DateFormatUtil;
import com.dorvanor.conference.jollibee.helpers.ExifUtil;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.models.LeaderboardEntryObject;
import com.dorvanor.conference.jollibee.models.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class OptimizedLeaderboardWinnersFragment extends Fragment {

    /**
     * Host activity, saved in onCreateView; the callbacks use it to post view updates with
     * runOnUiThread and to find the cache folder.
     */
    private Activity mActivity;
    /**
     * Participants of the event whose id is read from preferences; it stays null when building it
     * throws, and then no loading starts.
     */
    private DatabaseReference eventParticipantDatabaseReference;

    private ProgressBar progressBar;

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private TextView emptyText;

    /**
     * Shared by every loading chain: the pagers append to it, filtering replaces it, the lookup
     * chains index it by position and the sorts reorder it in place, so a position only names the
     * same entry until the next sort or replacement.
     */
    private ArrayList<LeaderboardEntryObject> leaderboardEntryObjectArrayList;
    /**
     * Users that callUsersList has matched to entries; its size, compared with the number of
     * entries, tells that method when every entry has a user.
     */
    private List<User> userList;
    /**
     * Built anew on every setupViewPager call.
     */
    private LeaderboardPageAdapter leaderboardPageAdapter;
    private RecyclerView recyclerView;
    /**
     * Receives the sorted entries from setupViewPager.
     */
    private LeaderboardWinnersAdapter leaderboardUsersAdapter;

    public OptimizedLeaderboardWinnersFragment() {
    }


    public static OptimizedLeaderboardWinnersFragment newInstance() {
        return new OptimizedLeaderboardWinnersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
           leaderboardEntryObjectArrayList = getArguments().getParcelableArrayList("leadership_object");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_winners_leaderboards, container, false);
        mActivity = getActivity();

        // A failure to build the reference is only printed; the reference then stays null and the
        // check below skips loading.
        try {
            eventParticipantDatabaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance()
                    .getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressBar = rootView.findViewById(R.id.progress_bar);
        mViewPager = rootView.findViewById(R.id.viewpager);
        mTabLayout = rootView.findViewById(R.id.tabs);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Winners", false);

        // Fresh lists for each created view; the callbacks of the loading chain fill them.
        leaderboardEntryObjectArrayList = new ArrayList<>();
        userList = new ArrayList<>();

        recyclerView = rootView.findViewById(R.id.recycler_view_leaderboard);
        emptyText = rootView.findViewById(R.id.textview_empty_state_text);

        leaderboardUsersAdapter = new LeaderboardWinnersAdapter(mActivity);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(leaderboardUsersAdapter);


        // Loading starts with the first page: no start key and 100 children per page.
        if(eventParticipantDatabaseReference != null) {
            getPaginatedEventParticipants(100, null);
        }

        return rootView;
    }

    /**
     * Pages through the event participants by key. startAt is inclusive, so every page after the
     * first returns again the entry whose key it starts at; that repeat is skipped.
     */
    private void getPaginatedEventParticipants(final int limit, @Nullable final String baseKey) {
        // With a start key the page begins at that key; the else branch reads the very first page.
        if(baseKey != null) {
            eventParticipantDatabaseReference.orderByKey().startAt(baseKey).limitToFirst(limit).
                    addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // A snapshot without a value leaves the views unchanged: the progress
                            // bar and the empty text keep their current state.
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                String lastKey = null;
                                for (DataSnapshot item : dataSnapshot.getChildren()) {
                                    lastKey = item.getKey();
                                    if (lastKey.equals(baseKey)) {
                                        continue;
                                    }
                                    LeaderboardEntryObject entryObject = new LeaderboardEntryObject(item);
                                    leaderboardEntryObjectArrayList.add(entryObject);
                                }
                                // The list is replaced by filterLeaderboardList applied to a copy
                                // of everything gathered so far, so entries from earlier pages
                                // pass through the filter again on every page.
                                leaderboardEntryObjectArrayList = LeaderboardEntryObject.filterLeaderboardList(
                                        new ArrayList<>(leaderboardEntryObjectArrayList), true);

                                // The count of raw children, not the filtered list, decides
                                // whether to page on. A full page of limit children means more may
                                // follow, so the next page starts at the key of the last child
                                // read. A short page ends paging.
                                if(dataSnapshot.getChildrenCount() >= limit) {
                                    getPaginatedEventParticipants(100, lastKey);
                                } else {
                                    // After more than one page, users are fetched in bulk by key,
                                    // starting at the key of the first entry in the filtered list;
                                    // users whose keys come before it are not read.
                                    if(leaderboardEntryObjectArrayList.size() > 0) {
                                        callUsersList(100, leaderboardEntryObjectArrayList.get(0).getEventuserKey());
                                    } else {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Nothing passed the filter: the spinner is hidden
                                                // and the empty text shown.
                                                progressBar.setVisibility(View.GONE);
                                                emptyText.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            // A cancelled read ends loading with the empty text; entries gathered
                            // from earlier pages stay in the list but are not passed to the
                            // adapter.
                            progressBar.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            // First page: up to limit participants, starting from the smallest key. Nothing is
            // skipped here, because there is no start key that could be returned twice.
            eventParticipantDatabaseReference.orderByKey().limitToFirst(limit).
                    addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                String lastKey = null;
                                for (DataSnapshot item : dataSnapshot.getChildren()) {
                                    lastKey = item.getKey();
                                    LeaderboardEntryObject entryObject = new LeaderboardEntryObject(item);
                                    leaderboardEntryObjectArrayList.add(entryObject);
                                }
                                leaderboardEntryObjectArrayList = LeaderboardEntryObject.filterLeaderboardList(
                                        new ArrayList<>(leaderboardEntryObjectArrayList), true);

                                // Same paging rule as the keyed branch: a full page of 100
                                // children starts the next page at the last key read. For example,
                                // 100 children lead to a second page, while 37 children end paging
                                // here.
                                if(dataSnapshot.getChildrenCount() >= limit) {
                                    getPaginatedEventParticipants(100, lastKey);
                                } else {
                                    if(leaderboardEntryObjectArrayList.size() > 0) {
                                        // When the first page is also the last, each entry's user
                                        // is fetched separately, one request after another,
                                        // starting at index 0.
                                        callUserDetailsListener(0);
                                    } else {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                emptyText.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            progressBar.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Fetches users in key order and attaches each one to the entry with the same key that has no
     * user yet. userList grows by one for every matched entry, and paging goes on from the last
     * user read until it holds as many users as there are entries or the users run out.
     */
    private void callUsersList(final int limit, @Nullable final String startKey) {
        if(startKey != null) {
            DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance()
                    .getRootFirebaseDatabaseReference()).orderByKey().startAt(startKey).limitToFirst(limit)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot != null) {
                                String lastKey = null;
                                for(DataSnapshot item : dataSnapshot.getChildren()) {
                                    lastKey = item.getKey();
                                    // Records that cannot be read as a User are skipped; the user
                                    // is given its database key so that it can be matched to an
                                    // entry.
                                    User user = item.getValue(User.class);
                                    if(user != null) {
                                        user.setUserKey(item.getKey());
                                        // Linear scan of the entries: the first entry with this
                                        // key and no user yet takes the user, and break stops the
                                        // scan, so one user fills at most one entry per read.
                                        for(int i = 0; i < leaderboardEntryObjectArrayList.size(); i++) {
                                            if(leaderboardEntryObjectArrayList.get(i) != null && leaderboardEntryObjectArrayList.get(i).getEventUser() == null
                                                    && leaderboardEntryObjectArrayList.get(i).getEventuserKey().equals(user.getUserKey())) {
                                                leaderboardEntryObjectArrayList.get(i).setEventUser(user);
                                                userList.add(user);
                                                break;
                                            }
                                        }
                                    }
                                }

                                // A full page means more users may follow: the next page starts at
                                // the last user read, which startAt returns again; an entry that
                                // already has its user is not matched twice. Entries whose user is
                                // missing keep none.
                                int size = userList.size();
                                // For example, with 3 entries, a page of 100 users that matches 2
                                // leaves size at 2, below 3, so the next page is read. A page of
                                // only 40 users ends paging however many were matched.
                                if(size < leaderboardEntryObjectArrayList.size() && dataSnapshot.getChildrenCount() >= limit) {
                                    callUsersList(100, lastKey);
                                } else {
                                    // Paging is done: the entries are sorted by points, the
                                    // spinner is hidden, the list is shown and the photo URL chain
                                    // starts at the top of the sorted list.
                                    sortByPoints();
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    setupViewPager(mViewPager);
                                    getImageUri(0);
                                }
                            }
                        }

                        // A cancelled read does nothing, so the spinner stays visible and no list
                        // is shown.
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
        } else {
            // Without a start key, paging begins at the first user in the table; everything else
            // works as in the keyed branch.
            DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance()
                    .getRootFirebaseDatabaseReference()).orderByKey().limitToFirst(limit)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot != null) {
                                String lastKey = null;
                                for(DataSnapshot item : dataSnapshot.getChildren()) {
                                    lastKey = item.getKey();
                                    User user = item.getValue(User.class);
                                    if(user != null) {
                                        user.setUserKey(item.getKey());
                                        for(int i = 0; i < leaderboardEntryObjectArrayList.size(); i++) {
                                            if(leaderboardEntryObjectArrayList.get(i) != null && leaderboardEntryObjectArrayList.get(i).getEventUser() == null
                                                    && leaderboardEntryObjectArrayList.get(i).getEventuserKey().equals(user.getUserKey())) {
                                                leaderboardEntryObjectArrayList.get(i).setEventUser(user);
                                                userList.add(user);
                                                break;
                                            }
                                        }
                                    }
                                }

                                int size = userList.size();
                                if(size < leaderboardEntryObjectArrayList.size() && dataSnapshot.getChildrenCount() >= limit) {
                                    callUsersList(100, lastKey);
                                } else {
                                    sortByPoints();
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    setupViewPager(mViewPager);
                                    getImageUri(0);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
        }
    }

    /**
     * Reloads from scratch: both lists are cleared before the query, so its result replaces any
     * earlier one.
     */
    private void getAllEventParticipants() {
        progressBar.setVisibility(View.VISIBLE);

        userList.clear();
        leaderboardEntryObjectArrayList.clear();

        // Ordered by won_at_timestamp, limitToLast keeps the 20 participants with the largest
        // values, and the children come back in ascending order of that field.
        Query recentEventParticipantsQuery = eventParticipantDatabaseReference.orderByChild("won_at_timestamp").limitToLast(20);
        // keepSynced keeps this query's data synchronised in the local cache.
        recentEventParticipantsQuery.keepSynced(true);
        recentEventParticipantsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An empty result only hides the spinner; the empty text is shown only when
                // entries exist but none survive the filter.
                if(dataSnapshot != null && dataSnapshot.getValue() != null)  {

                    for(DataSnapshot item : dataSnapshot.getChildren()) {
                        LeaderboardEntryObject entryObject = new LeaderboardEntryObject(item);
                        leaderboardEntryObjectArrayList.add(entryObject);
                    }

                    leaderboardEntryObjectArrayList = LeaderboardEntryObject.filterLeaderboardList(
                            new ArrayList<>(leaderboardEntryObjectArrayList), true);

                    if(leaderboardEntryObjectArrayList.size() > 0) {
                        // Users are then looked up one entry at a time, starting at index 0.
                        callUserDetailsListener(0);
                    }else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled query is only logged; the spinner stays visible.
                Log.e("Winner", error.getDetails());
                Log.e("Winner", error.getMessage());
            }
        });
    }

    /**
     * Looks up the user of the entry at position count, stores it on that entry and then calls
     * itself for the next position, so the requests run one after another. With 3 entries the
     * chain runs 0, 1, 2; at 2 it finds that 3 is not below 3 and finishes by sorting, hiding the
     * spinner, showing the list and starting the photo URL chain. A count at or past the end does
     * nothing.
     */
    private void callUserDetailsListener(final int count) {
        if(count < leaderboardEntryObjectArrayList.size()) {
            try {
                // The query points at a single user's record, found by the entry's user key.
                Query userDetailsQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                // keepSynced keeps this user's record synchronised in the local cache.
                userDetailsQuery.keepSynced(true);
                userDetailsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A new view replaces the list; a lookup of the old one ends here.
                        if (count >= leaderboardEntryObjectArrayList.size()) {
                            return;
                        }
                        if (leaderboardEntryObjectArrayList.get(count) != null) {
                            // getValue returns null for a missing record, so such an entry keeps a
                            // null user and is still passed to the adapter.
                            leaderboardEntryObjectArrayList.get(count).setEventUser(dataSnapshot.getValue(User.class));
                        }

                        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                            callUserDetailsListener(count + 1);
                        } else {
                            sortByPoints();

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                            getImageUri(0);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.e("User Detail", "DB Error Details: " + error.getDetails());
                        Log.e("User Detail", "DB Error Message: " + error.getMessage());

                        // A failed lookup is logged and skipped; the chain goes on, so the list is
                        // still shown after the last position.
                        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                            callUserDetailsListener(count + 1);
                        } else {

                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                            getImageUri(0);
                        }
                    }
                });
            } catch (IndexOutOfBoundsException e) {
                // An index that is no longer in the list is printed, and the chain stops at this
                // entry.
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the entries from position count, asking Firebase Storage for each user's photo
     * download URL and storing it on the entry's user, one request at a time. It runs after the
     * list is first shown. When the last entry answers, whether or not it succeeded, the list is
     * sorted and shown again so the adapter gets the URLs. It does not start itself again at the
     * end, so the chain runs once.
     */
    private void getImageUri(final int count) {
        try {
            if (count < leaderboardEntryObjectArrayList.size()) {
                StorageReference pathReference = StorageHelper.getStorageRefForUsers(
                        ConferenceApplication.getInstance().getRootFirebaseStorage(),
                        leaderboardEntryObjectArrayList.get(count).getEventuserKey());

                // getDownloadUrl fails when no object exists at the path, and that case goes to
                // the failure listener below.
                pathReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(final Uri downloadUrl) {

                        // The index is checked again because the list can be cleared or replaced
                        // while the request is running.
                        if (count < leaderboardEntryObjectArrayList.size()) {
                            // No URL is stored for an entry without a user, since there is no User
                            // to hold it.
                            if (downloadUrl != null && leaderboardEntryObjectArrayList.get(count).getEventUser() != null) {
                                leaderboardEntryObjectArrayList.get(count).getEventUser().setImageUrl(downloadUrl);
                            }

                            if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                getImageUri(count + 1);
                            } else {
                                // Collections.sort is stable, so re-sorting keeps entries with
                                // equal points in the order the first sort left them.
                                sortByPoints();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                setupViewPager(mViewPager);
                            }

                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull final Exception exception) {

                        // A missing photo or a failed request skips to the next entry and leaves
                        // this user's URL unchanged.
                        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                            getImageUri(count + 1);
                        } else {
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                        }
                    }
                });
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the photo of the user at position count into a temporary file in the leaderboards
     * cache folder, reads its EXIF orientation with metadata-extractor, stores the matching
     * rotation on the user and deletes the file, then moves on to the next position. Success and
     * every handled failure lead to count + 1, and the last position ends with sorting and showing
     * the list.
     */
    private void getStreamData(final int count) {
        try {
            try {
                // The folder name is shared with LeaderboardsFragment. mkdirs recreates the folder
                // if onStop removed it; if it still does not exist, createTempFile fails with an
                // IOException, which is caught at the end.
                File tempFilesDir = new File(mActivity.getCacheDir(), LeaderboardsFragment.TEMP_FILES_DIR);
                tempFilesDir.mkdirs();
                // The user key is the prefix of the file name; createTempFile adds a unique part
                // and, because the suffix is null, the .tmp ending, so two downloads for the same
                // user never share a file.
                final File file = File.createTempFile(leaderboardEntryObjectArrayList.get(count).getEventuserKey(), null,
                        tempFilesDir);

                StorageReference userPhotoRef = StorageHelper.getStorageRefForUsers(
                        ConferenceApplication.getInstance().getRootFirebaseStorage(),
                        leaderboardEntryObjectArrayList.get(count).getEventuserKey());

                // getFile writes the stored object into the temporary file, and the listeners run
                // once the download has finished.
                userPhotoRef.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {

                        if (file != null) {

                            try {
                                Metadata metadata = ImageMetadataReader.readMetadata(file);

                                // Only the first EXIF IFD0 directory is read; without one, the
                                // photo has no orientation and the user is left unchanged.
                                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                                if (directory != null) {
                                    // getInt throws when the orientation tag is missing; the catch
                                    // below then deletes the file and moves on.
                                    int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);

                                    // ExifUtil turns the EXIF orientation code into the rotation
                                    // the user stores; an entry whose user is null makes this call
                                    // throw, and the catch below handles it like any other
                                    // failure.
                                    leaderboardEntryObjectArrayList.get(count).getEventUser().setImageOrientation(ExifUtil.getRotation(orientation));

                                    if (file.exists()) {
                                        // Each temporary file is deleted as soon as it has been
                                        // read. onStop also clears the folder of such files.
                                        file.delete();
                                    }

                                    if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                        getStreamData(count + 1);
                                    } else {
                                        sortByPoints();
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        setupViewPager(mViewPager);
                                    }
                                } else {
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                        getStreamData(count + 1);
                                    } else {
                                        sortByPoints();
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        setupViewPager(mViewPager);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (file.exists()) {
                                    file.delete();
                                }

                                if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                    getStreamData(count + 1);
                                } else {
                                    sortByPoints();
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    setupViewPager(mViewPager);
                                }
                            }

                        } else {
                            if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                getStreamData(count + 1);
                            } else {
                                sortByPoints();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                setupViewPager(mViewPager);
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {

                        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                            getStreamData(count + 1);
                        } else {
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                        }
                    }
                });
            } catch (IndexOutOfBoundsException e) {
                // Raised when count is past the end of the list. For example, with 3 entries and
                // count 3, the next position 4 is not below 3, so the list is sorted and shown.
                e.printStackTrace();
                if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                    getStreamData(count + 1);
                } else {
                    sortByPoints();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    setupViewPager(mViewPager);
                }
            }
        } catch (IOException e) {
            // The IOException comes from creating the folder's temporary file, before any download
            // starts.
            e.printStackTrace();
            if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                getStreamData(count + 1);
            } else {
                sortByPoints();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                setupViewPager(mViewPager);
            }
        }

    }


    /**
     * Sorts the shared list in place by total points, highest first: points 5, 12 and 8 end up as
     * 12, 8 and 5. A null entry, or one without points, compares equal to any other entry, and
     * because Collections.sort is stable such pairs keep their relative order. A
     * ConcurrentModificationException is printed, and the list keeps the order it has at that
     * moment.
     */
    private void sortByPoints() {
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject object1, LeaderboardEntryObject object2) {
                    int result = 0;

                    if (object1 != null && object2 != null) {

                        if (object1.getTotalEventUserPoints() != null && object2.getTotalEventUserPoints() != null) {
                            result = object2.getTotalEventUserPoints().compareTo(object1.getTotalEventUserPoints());
                        }
                    }

                    return result;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }


    /**
     * Hands the sorted list to the RecyclerView adapter, or shows the empty text when there is
     * nothing to show. Each loading chain calls it when it ends, so it can run more than once per
     * load.
     */
    private void setupViewPager(ViewPager viewPager) {
        // Callbacks can arrive after the fragment has left its activity, and
        // getChildFragmentManager below needs a fragment that is still attached.
        if(!isAdded()) {
            return;
        }

        // The current event is held by the application object.
        Event mEvent = ConferenceApplication.getInstance().getEvent();

        leaderboardPageAdapter = new LeaderboardPageAdapter(this.getChildFragmentManager());

        DateFormatUtil.retrieveTimeDifferenceDays(mEvent.getEventStartTimestamp(),
                mEvent.getEventEndTimestamp());

        // A null or empty list shows the empty text; any other list, whatever its size, hides the
        // text and goes to the adapter.
        if(leaderboardEntryObjectArrayList != null && leaderboardEntryObjectArrayList.size() > 0) {
            if(leaderboardEntryObjectArrayList.size() > 20) {
                emptyText.setVisibility(View.GONE);
                leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);
            } else {
                emptyText.setVisibility(View.GONE);
                leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);
            }
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sorts the list in place on won-at timestamps. When two entries have equal points the earlier
     * timestamp comes first; when their points differ the later timestamp comes first, so the
     * points only decide the direction. Example: A with 5 points at 10 and B with 5 at 20 give A,
     * B; A with 5 at 10 and B with 7 at 20 give B, A. Null entries and null points compare equal.
     */
    private void sortByWinAtTimestamp() {
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject object1, LeaderboardEntryObject object2) {
                    int result = 0;

                    if (object1 != null && object2 != null) {
                        if (object1.getTotalEventUserPoints() != null && object2.getTotalEventUserPoints() != null) {
                            if(object1.getTotalEventUserPoints().equals(object2.getTotalEventUserPoints())) {
                                result = object1.getWonAtTimestamp().compareTo(object2.getWonAtTimestamp());
                            } else {
                                result = object2.getWonAtTimestamp().compareTo(object1.getWonAtTimestamp());
                            }
                        }
                    }

                    return result;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onStop() {
        // Temporary files are kept across a configuration change, such as rotation, and removed
        // only when the activity is really stopping. Only the leaderboards' own folder is wiped.
        super.onStop();
        if (!mActivity.isChangingConfigurations()) {
            deleteTempFiles(new File(mActivity.getCacheDir(), LeaderboardsFragment.TEMP_FILES_DIR));
        }
    }

    /**
     * Deletes depth first: files are deleted, subfolders are emptied by the recursive call and the
     * given folder is deleted last, since File.delete only removes empty folders. Returns whether
     * that last delete succeeded; a path that does not exist is not a directory, and deleting it
     * returns false.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        deleteTempFiles(child);
                    } else
                        child.delete();
                }
            }
        }
        return file.delete();
    }

    /**
     * Reads the EXIF orientation from a Storage download stream on a background thread. execute
     * must receive a StreamDownloadTask.TaskSnapshot first and the entry position as an Integer
     * second, matching the casts below. onPostExecute then continues on the main thread with the
     * file-based getStreamData at the next position.
     */
    class RetrieveImageOrientationTask extends AsyncTask<Object, Void, Void> {
        private Exception exception;
        /**
         * Set in doInBackground and read in onPostExecute to choose the next position.
         */
        private Integer count;

        @Override
        protected Void doInBackground(Object ... params) {
            count = (Integer) params[1];

            try {
                Metadata metadata = ImageMetadataReader.readMetadata(((StreamDownloadTask.TaskSnapshot)params[0]).getStream());

                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                // A photo without an IFD0 directory leaves directory null, so this line throws;
                // that, like any read error, is printed and the entry keeps its earlier
                // orientation.
                int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);

                leaderboardEntryObjectArrayList.get(count).getEventUser().setImageOrientation(ExifUtil.getRotation(orientation));

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Whatever happened in the background, the chain goes on: to the next position through
            // getStreamData, or, after the last one, to sorting and showing the list.
            if(count + 1 < leaderboardEntryObjectArrayList.size()) {
                getStreamData(count + 1);
            } else {
                sortByPoints();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                setupViewPager(mViewPager);
            }
        }
    }

}
