/*
 * Shows the current event's top 20 leaderboard entries in a pull-to-refresh list. On each start or
 * swipe, getProfilePoints reads the event's points node once and builds one entry per participant
 * key. checkIfWinner then reads each participant node in turn to mark past winners, after which
 * the list is filtered, sorted by total points and cut to 20. callUserDetailsListener loads each
 * entry's user record and hands the list to the adapter, and getImageUri then resolves each
 * profile image url and hands the list to the adapter again. The stages are chained through
 * Firebase callbacks, each callback starting the next read, and they share the entry list field,
 * the progress bar and the swipe-refresh state.
 */
package com.dorvanor.conference.jollibee.fragments.leaderboards;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.LeaderboardUsersAdapter;
import com.dorvanor.conference.jollibee.fragments.GameMechanicsFragment;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.models.EventParticipantPoints;
import com.dorvanor.conference.jollibee.models.LeaderboardEntryObject;
import com.dorvanor.conference.jollibee.models.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class LeaderboardsFragment extends Fragment {

    /**
     * Host activity, set in onCreateView before onStart starts a load. The load stages use it for
     * runOnUiThread, and onStop uses it for the cache dir and the configuration-change check.
     */
    private Activity mActivity;

    private Button viewGameMechanicsButton;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ProgressBar progressBar;

    private RecyclerView recyclerView;

    /**
     * Entries shared by every loading stage, read and written by index. The filter and cut steps
     * replace the field with a new list, so a reference taken earlier does not see later changes.
     */
    private ArrayList<LeaderboardEntryObject> leaderboardEntryObjectArrayList;

    /**
     * Created once per view. Each load clears it, and the final stages give it a list of at most
     * 20 entries.
     */
    private LeaderboardUsersAdapter leaderboardUsersAdapter;

    /**
     * Index at which each one-read-at-a-time chain starts.
     */
    private static final int FIRST_INDEX = 0;

    /**
     * Node whose child keys are participant keys and whose grandchildren are point records. It
     * stays null if its lookup in onCreateView threw, and getProfilePoints then only hides the
     * spinners.
     */
    private DatabaseReference eventParticipantPointsDatabaseReference;

    /**
     * Set in onCreateView from the same preference event id as the points reference.
     */
    private DatabaseReference eventParticipantDatabaseReference;

    /** The folder in the app's cache dir that holds the leaderboard screens' temporary files. */
    static final String TEMP_FILES_DIR = "leaderboards";

    public LeaderboardsFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a fragment with an empty argument bundle, so no values are passed in.
     */
    public static LeaderboardsFragment newInstance() {
        LeaderboardsFragment fragment = new LeaderboardsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_leaderboards, container, false);

        mActivity = getActivity();
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        // Both references are built from the event id stored in preferences. If a lookup throws,
        // the exception is printed and any reference not yet assigned stays null.
        try {
            eventParticipantPointsDatabaseReference = DatabaseTablesHelper.getEventParticipantPoints(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
            eventParticipantDatabaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        viewGameMechanicsButton = view.findViewById(R.id.button_view_game_mechanics);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout_leaderboards);
        progressBar = view.findViewById(R.id.progress_bar);
        recyclerView = view.findViewById(R.id.recycler_view_leaderboard);

        mActivity = getActivity();

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // Created here, before onStart runs, so the first getProfilePoints has a list to clear and
        // fill.
        leaderboardEntryObjectArrayList = new ArrayList<>();

        leaderboardUsersAdapter = new LeaderboardUsersAdapter(mActivity);

        recyclerView.setAdapter(leaderboardUsersAdapter);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Leaderboard", false);

        /**
         * Button to view Game Mechanics
         */
        viewGameMechanicsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameMechanicsFragment gameMechanicsFragment = GameMechanicsFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), gameMechanicsFragment);
            }
        });

        // A swipe reruns the whole load from the points read onward.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getProfilePoints();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts a full reload each time the fragment starts.
        getProfilePoints();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The info item inflated here is handled in onOptionsItemSelected, which opens the winners
        // screen.
        inflater.inflate(R.menu.menu_info, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.item_info) {
            OptimizedLeaderboardWinnersFragment optimizedLeaderboardsFragment = OptimizedLeaderboardWinnersFragment.newInstance();
            FragmentNavigationHelper.changeFragment(mActivity, optimizedLeaderboardsFragment, optimizedLeaderboardsFragment.getTag());
        }

        // Returning false, even after navigating, lets the menu event continue to other handlers.
        return false;
    }

    /**
     * Gets points from only those event participants who have points in their node.
     * Therefore, this retrieves fewer data and calls fewer listeners
     */
    private void getProfilePoints() {
        // A swipe already shows its own indicator, so the centered progress bar is shown only for
        // loads that did not come from a swipe.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Emptying the list and the adapter first means no rows are shown until the final stages
        // give the adapter new data.
        if (leaderboardEntryObjectArrayList != null) {
            leaderboardEntryObjectArrayList.clear();
        }

        if (leaderboardUsersAdapter != null) {
            leaderboardUsersAdapter.clearData();
        }


        if (eventParticipantPointsDatabaseReference != null) {
            Query query = eventParticipantPointsDatabaseReference;

            // keepSynced keeps a local copy of this node in sync, so the single-value read can be
            // answered from that cache.
            query.keepSynced(true);

            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing node gives a null value. That case, a node with no children and an
                    // empty result all end the load with only the spinners hidden.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            // Each child key is a participant key, and each of its children is one
                            // point record. For example, a child k1 with three records becomes one
                            // entry holding three EventParticipantPoints, each built with k1.
                            for (DataSnapshot eventuserSnapshot : dataSnapshot.getChildren()) {
                                List<EventParticipantPoints> eventParticipantPointsList = new ArrayList<>();

                                for (DataSnapshot eventParticipantPointSnapshot : eventuserSnapshot.getChildren()) {
                                    EventParticipantPoints eventParticipantPoint = new EventParticipantPoints(eventParticipantPointSnapshot, eventuserSnapshot.getKey());
                                    eventParticipantPointsList.add(eventParticipantPoint);
                                }

                                LeaderboardEntryObject leaderboardEntryObject = new LeaderboardEntryObject(eventParticipantPointsList);
                                leaderboardEntryObject.setEventuserKey(eventuserSnapshot.getKey());
                                leaderboardEntryObjectArrayList.add(leaderboardEntryObject);
                            }


                            // Only a non-empty list starts the winner check at index 0, and that
                            // chain then drives every later stage.
                            if (leaderboardEntryObjectArrayList.size() > 0) {
                                checkIfWinner(FIRST_INDEX);
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read logs the error and ends the load. The list was already
                    // cleared, so the screen shows no rows.
                    Log.e("Points", databaseError.getMessage());
                    Log.e("Points", databaseError.getDetails());
                    swipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Check if eventParticipant is already a winner
     */
    private void checkIfWinner(final int count) {
        // Walks the entries one read at a time. Each callback starts the read for index count + 1,
        // so reads never overlap and every entry is marked before the next stage. After the last
        // index the list is filtered, sorted, cut to 20 and passed to callUserDetailsListener,
        // starting at index 0 (FIRST_INDEX).
        try {
                if (count < leaderboardEntryObjectArrayList.size()) {
                    // The current entry's participant node is found under the event id held by
                    // ConferenceApplication, followed by the entry's key.
                    DatabaseReference databaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId()).child(leaderboardEntryObjectArrayList.get(count).getEventuserKey());

                    Query query = databaseReference;
                    query.keepSynced(true);

                    query.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A missing participant node leaves this entry unmarked and moves to
                            // the next index.
                            if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                                int nextCount = count + 1;

                                if (nextCount < leaderboardEntryObjectArrayList.size()) {
                                    checkIfWinner(nextCount);
                                } else {
                                    // At the last index the entries are narrowed by
                                    // LeaderboardEntryObject.filterLeaderboardList with false. The
                                    // result is copied into a new mutable list and sorted highest
                                    // first.
                                    leaderboardEntryObjectArrayList = new ArrayList<>(LeaderboardEntryObject.filterLeaderboardList(leaderboardEntryObjectArrayList, false));

                                    sortByPoints();

                                    // Only the first 20 after sorting are kept; for example, 35
                                    // entries leave indexes 0 to 19. The subList view is copied so
                                    // the field holds its own list.
                                    if (leaderboardEntryObjectArrayList.size() > 20) {
                                        leaderboardEntryObjectArrayList = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));
                                    }

                                    callUserDetailsListener(FIRST_INDEX);
                                }
                            } else {
                                // The index is checked again because the list may have shrunk
                                // since this read began, for example after a refresh cleared it.
                                if (count < leaderboardEntryObjectArrayList.size()) {
                                    if (leaderboardEntryObjectArrayList.get(count) != null) {
                                        // If won_at_timestamp is present, the entry is marked as a
                                        // past winner and the timestamp is stored, cast to Long.
                                        // If it is absent, the entry is marked as not a winner.
                                        if (dataSnapshot.hasChild("won_at_timestamp")) {
                                            leaderboardEntryObjectArrayList.get(count).setAlreadyAWinner(true);
                                            leaderboardEntryObjectArrayList.get(count).setWonAtTimestamp((Long) dataSnapshot.child("won_at_timestamp").getValue());
                                        } else {
                                            leaderboardEntryObjectArrayList.get(count).setAlreadyAWinner(false);
                                        }
                                    }

                                    int nextCount = count + 1;

                                    if (nextCount < leaderboardEntryObjectArrayList.size()) {
                                        checkIfWinner(nextCount);
                                    } else {
                                        leaderboardEntryObjectArrayList = new ArrayList<>(LeaderboardEntryObject.filterLeaderboardList(leaderboardEntryObjectArrayList, false));
                                        sortByPoints();

                                        if (leaderboardEntryObjectArrayList.size() > 20) {
                                            leaderboardEntryObjectArrayList = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));
                                        }

                                        callUserDetailsListener(FIRST_INDEX);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.e("Winner", databaseError.getDetails());
                            Log.e("Winner", databaseError.getMessage());
                            // A cancelled read ends the chain before the user-detail stage, so the
                            // list stays empty and only the spinners are reset.
                            swipeRefreshLayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
        } catch (IndexOutOfBoundsException e) {
            // An index error is printed and ends this step without starting the next read.
            e.printStackTrace();
        }
    }

    /**
     * Gets all event participants including those without points.
     */
    private void getAllEventParticipants() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        leaderboardEntryObjectArrayList.clear();
        leaderboardUsersAdapter.clearData();

        DatabaseReference databaseReference = eventParticipantDatabaseReference;
        Query query = databaseReference.orderByChild("total_points");
        query.keepSynced(true);

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    List<LeaderboardEntryObject> tempLeaderboardEntries = new ArrayList<>();

                    for (DataSnapshot eventUserSnapshot : dataSnapshot.getChildren()) {
                        LeaderboardEntryObject tempLeaderboard = new LeaderboardEntryObject(eventUserSnapshot);

                        tempLeaderboardEntries.add(tempLeaderboard);
                    }

                    leaderboardEntryObjectArrayList = new ArrayList<>(LeaderboardEntryObject.filterLeaderboardList(tempLeaderboardEntries, false));

                    sortByPoints();

                    if (leaderboardEntryObjectArrayList.size() > 20) {
                        leaderboardEntryObjectArrayList = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));
                    }

                    callUserDetailsListener(FIRST_INDEX);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Winner", databaseError.getDetails());
                Log.e("Winner", databaseError.getMessage());
            }
        });
    }

    /**
     * Loads the user details of each leaderboard entry by its user key, one entry at a time.
     */
    private void callUserDetailsListener(final int count) {
        try {
            // Reads one user record per call, keyed by the entry's participant key. The next index
            // is requested only from inside the callback, so reads never overlap.
            if (count < leaderboardEntryObjectArrayList.size()) {
                DatabaseReference databaseReference = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                Query query = databaseReference;
                query.keepSynced(true);

                query.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (count < leaderboardEntryObjectArrayList.size()) {
                            if (leaderboardEntryObjectArrayList.get(count) != null) {
                                // getValue(User.class) maps the snapshot onto a User. A missing
                                // record yields null, which getImageUri checks before setting a
                                // url.
                                leaderboardEntryObjectArrayList.get(count).setEventUser(dataSnapshot.getValue(User.class));
                            }

                            int nextCount = count + 1;

                            if (nextCount < leaderboardEntryObjectArrayList.size()) {
                                callUserDetailsListener(nextCount);
                            } else {
                                // After the last user, the list is sorted again, the spinners are
                                // hidden and the adapter receives the entries, so rows appear
                                // before any image url is known.
                                sortByPoints();

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });

                                // The list was already cut to 20 in checkIfWinner, so at this
                                // point this branch only guards against a longer list.
                                if (leaderboardEntryObjectArrayList.size() > 20) {
                                    List<LeaderboardEntryObject> currentEntries = new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList.subList(0, 20));
                                    leaderboardUsersAdapter.setData(currentEntries);
                                } else {
                                    leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);
                                }

                                // getImageUri gets a copy of the list, but the copy holds the same
                                // entry objects. Urls it sets therefore land on the User objects
                                // these entries already hold.
                                getImageUri(FIRST_INDEX, new ArrayList<>(leaderboardEntryObjectArrayList));
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("User Detail", "DB Error Details: " + databaseError.getDetails());
                        Log.e("User Detail", "DB Error Message: " + databaseError.getMessage());

                        // A cancelled user read skips that entry. If it was the last one, the
                        // adapter is not given data here, and that is left to the end of
                        // getImageUri.
                        int nextCount = count + 1;
                        if (nextCount < leaderboardEntryObjectArrayList.size()) {
                            callUserDetailsListener(nextCount);
                        } else {
                            getImageUri(FIRST_INDEX, new ArrayList<>(leaderboardEntryObjectArrayList));
                        }
                    }
                });
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the profile image download url of each entry's user, one entry at a time,
     * then hands the entries to the adapter.
     */
    private void getImageUri(final int count, final List<LeaderboardEntryObject> leaderboardEntryObjectArrayList) {
        // The parameter shares the field's name and hides it here. Reads in this method use the
        // copy passed in, while sortByPoints still sorts the field.
        try {
            if (count < leaderboardEntryObjectArrayList.size()) {
                StorageReference imageStorageReference = StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), leaderboardEntryObjectArrayList.get(count).getEventuserKey());

                // getDownloadUrl resolves asynchronously. Either listener starts the next index,
                // so only one url is requested at a time.
                imageStorageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        if (count < leaderboardEntryObjectArrayList.size()) {
                            try {
                                // The url is stored only when the entry and its user both exist,
                                // so an entry whose user record was missing gets no image.
                                if (uri != null && count < leaderboardEntryObjectArrayList.size()) {
                                    if (leaderboardEntryObjectArrayList.get(count) != null) {
                                        if (leaderboardEntryObjectArrayList.get(count).getEventUser() != null) {
                                            leaderboardEntryObjectArrayList.get(count).getEventUser().setImageUrl(uri);
                                        }
                                    }
                                }

                                int nextCount = count + 1;

                                if (nextCount < leaderboardEntryObjectArrayList.size()) {
                                    // Each step passes a fresh shallow copy of the list, and the
                                    // entries in it are the same objects.
                                    getImageUri(nextCount, new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList));
                                } else {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });

                                    // The adapter receives the list a second time. This replaces
                                    // the rows set after the user-detail stage with the same
                                    // entries, now carrying image urls.
                                    if (leaderboardEntryObjectArrayList.size() > 20) {
                                        List<LeaderboardEntryObject> currentEntries = new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList.subList(0, 20));
                                        leaderboardUsersAdapter.setData(currentEntries);
                                    } else {
                                        leaderboardUsersAdapter.setData(new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList));
                                    }

                                }
                            } catch (NullPointerException e) {
                                // A NullPointerException in this step still advances to the next
                                // index, or finishes the load if this was the last one.
                                int nextCount = count + 1;

                                if (nextCount < leaderboardEntryObjectArrayList.size()) {
                                    getImageUri(nextCount, new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList));
                                } else {
                                    // This sorts the fragment's field list, while the adapter
                                    // below receives this method's own copy.
                                    sortByPoints();

                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });

                                    if (leaderboardEntryObjectArrayList.size() > 20) {
                                        List<LeaderboardEntryObject> currentEntries = new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList.subList(0, 20));
                                        leaderboardUsersAdapter.setData(currentEntries);
                                    } else {
                                        leaderboardUsersAdapter.setData(new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList));
                                    }
                                }
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // A failure, such as when no object exists at the user's storage path,
                        // leaves that entry without an image and moves on the same way as success.
                        int nextCount = count + 1;

                        if (nextCount < leaderboardEntryObjectArrayList.size()) {
                            getImageUri(nextCount, new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList));
                        } else {
                            sortByPoints();

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });

                            // The same finishing steps as success: hide the spinners, then give
                            // the adapter at most 20 entries from this method's copy.
                            if (leaderboardEntryObjectArrayList.size() > 20) {
                                List<LeaderboardEntryObject> currentEntries = new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList.subList(0, 20));
                                leaderboardUsersAdapter.setData(currentEntries);
                            } else {
                                leaderboardUsersAdapter.setData(new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList));
                            }

                        }
                    }
                });
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // During a configuration change such as rotation the activity is recreated, so the
        // temporary files are kept. On any other stop the leaderboards' own folder is wiped.
        if (!mActivity.isChangingConfigurations()) {
            deleteTempFiles(new File(mActivity.getCacheDir(), TEMP_FILES_DIR));
        }
    }

    /**
     * Recursively delete all files and directories (all subdirectories and files in it also)
     */
    private boolean deleteTempFiles(File file) {
        // Children are emptied first because File.delete cannot remove a directory that still has
        // contents. For example, a folder holding a.txt and sub/b.txt loses b.txt, then sub, then
        // a.txt, and finally itself.
        if (file.isDirectory()) {
            File[] files = file.listFiles();

            if (files != null) {
                for (File currentFile : files) {
                    if (currentFile.isDirectory()) {
                        deleteTempFiles(currentFile);
                    } else {
                        currentFile.delete();
                    }
                }
            }
        }

        // Returns only whether the root itself was deleted, and failures on children are ignored.
        // A root that does not exist is not a directory, and delete returns false.
        return file.delete();
    }

    /**
     * Sorts the leaderboard list by total points, highest first
     */
    private void sortByPoints() {
        try {
            // The sort works in place on the field, so every stage that calls it reorders the
            // shared list.
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject o1, LeaderboardEntryObject o2) {
                    if (o1 != null && o2 != null) {
                        if (o1.getTotalEventUserPoints() != null && o2.getTotalEventUserPoints() != null) {
                            // Comparing o2 to o1 reverses the natural order, so totals 5, 12 and 8
                            // become 12, 8 and 5.
                            return o2.getTotalEventUserPoints().compareTo(o1.getTotalEventUserPoints());
                        } else {
                            // An entry that is null or has a null total compares as equal to the
                            // other entry.
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        } catch (ConcurrentModificationException e) {
            // The exception is printed and the load goes on with the list in whatever order it
            // has.
            e.printStackTrace();
        }
    }
}
