/*
 * Shows a winners list for the current event: it queries up to 20 event participants ordered by
 * won_at_timestamp, passes them through LeaderboardEntryObject.filterLeaderboardList and shows the
 * result in a RecyclerView. Each entry is then filled in by two sequential chains over the shared
 * leaderboardEntryObjectArrayList, indexed by a count argument: first a user-details lookup per
 * entry, then a storage download-URL lookup per entry. Each callback starts the request for count
 * + 1, so one request of a chain runs at a time, and the URL chain starts only when the details
 * chain finishes. At the end of each chain the list is sorted by total points, highest first, and
 * pushed to the adapter again. When the fragment stops for a reason other than a configuration
 * change, the leaderboards' temp files folder in the cache dir is removed.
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

public class LimitedLeaderboardWinnersFragment extends Fragment {
    /**
     * Set in onCreateView and used by the asynchronous callbacks for runOnUiThread and the cache
     * dir, so those callbacks rely on onCreateView having run first.
     */
    private Activity mActivity;
    /**
     * Points at the participants of the event whose id is kept in preferences; stays null when
     * building it fails, and then nothing is loaded.
     */
    private DatabaseReference eventParticipantDatabaseReference;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private LeaderboardPageAdapter leaderboardPageAdapter;
    /**
     * The one list the participant query fills and that the lookup chains index by position;
     * reassigning it changes what every later callback reads.
     */
    private ArrayList<LeaderboardEntryObject> leaderboardEntryObjectArrayList;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView emptyText;

    private  DatabaseReference eventParticipantPointsDatabaseReference;

    /**
     * Created empty in onCreateView and given the list by setupViewPager whenever a chain
     * finishes.
     */
    private LeaderboardWinnersAdapter leaderboardUsersAdapter;



    public LimitedLeaderboardWinnersFragment() {
    }

    public static LimitedLeaderboardWinnersFragment newInstance() {
        return new LimitedLeaderboardWinnersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            leaderboardEntryObjectArrayList =  getArguments().getParcelableArrayList("leadership_object");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_winners_leaderboards, container, false);
        mActivity = getActivity();
        // Any failure here is printed and leaves the reference null, which the check below turns
        // into "load nothing".
        try {
            eventParticipantDatabaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressBar = v.findViewById(R.id.progress_bar);
        mViewPager = v.findViewById(R.id.viewpager);
        mTabLayout = v.findViewById(R.id.tabs);
        // The title is set while the view is built, before any data arrives.
        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Winners", false);

        // Each new view starts with an empty list, so entries from an earlier view are not shown
        // again.
        leaderboardEntryObjectArrayList = new ArrayList<>();
        recyclerView = v.findViewById(R.id.recycler_view_leaderboard);
        emptyText = v.findViewById(R.id.textview_empty_state_text);
        leaderboardUsersAdapter = new LeaderboardWinnersAdapter(mActivity);

        // The adapter is attached while still empty; rows appear only when setupViewPager calls
        // setData.
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(leaderboardUsersAdapter);

        // Without a reference there is nothing to query, and the view stays as inflated.
        if(eventParticipantDatabaseReference!=null) {
            getAllEventParticipants();
        }



        return v;
    }

    private void getAllEventParticipants() {
        // The spinner stays visible for the whole load and is hidden when a chain finishes or the
        // query yields nothing to show.
        progressBar.setVisibility(View.VISIBLE);
        // Clearing first means a repeated call does not append the same participants twice.
        leaderboardEntryObjectArrayList.clear();

        // orderByChild with limitToLast(20) returns the 20 participants with the largest
        // won_at_timestamp values, in ascending order of that value; with only 7 participants, all
        // 7 come back.
        Query query = eventParticipantDatabaseReference.orderByChild("won_at_timestamp").limitToLast(20);
        // keepSynced keeps a local copy of this query's data in sync, so the one-shot read below
        // can be answered from that copy.
        query.keepSynced(true);
        // A single-value listener delivers one result and is then removed, so later database
        // changes do not rerun the chains.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // getValue is null when nothing exists under the query, which takes the else
                // branch.
                if (snapshot != null && snapshot.getValue() != null) {
                    for(DataSnapshot user : snapshot.getChildren()) {
                        // Each child snapshot becomes one entry, in the order the query returned
                        // them.
                        LeaderboardEntryObject leaderboardEntryObj = new LeaderboardEntryObject(user);
                        leaderboardEntryObjectArrayList.add(leaderboardEntryObj);
                    }

                    // A copy is passed so the filter works on its own list; its result replaces
                    // the field, and every later step reads only that result.
                    leaderboardEntryObjectArrayList = LeaderboardEntryObject.filterLeaderboardList(new ArrayList<>(leaderboardEntryObjectArrayList), true);

                    // Index 0 starts the user-details chain; a filtered list with nothing left
                    // shows the empty state instead.
                    if(leaderboardEntryObjectArrayList.size() > 0) {
                        callUserDetailsListener( 0);
                    } else {
                        // runOnUiThread runs the block at once when already on the UI thread and
                        // posts it otherwise, so the views are touched on the UI thread whichever
                        // thread delivers the callback.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        });
                    }



                } else {
                    // With no participants at all only the spinner is hidden; the empty-state text
                    // keeps whatever visibility it already had.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                }



            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Logs, then ends the spinner and shows the empty state.
                Log.e("Winner",error.getDetails());
                Log.e("Winner",error.getMessage());
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Looks up the user record for the entry at count and, from its callback, moves on to count +
     * 1, so lookups run strictly in list order. Example with 3 entries: entries 0, 1 and 2 are
     * fetched one after another; after entry 2, count + 1 is 3, which is not below 3, so the list
     * is sorted, the spinner hidden, the list shown and the image chain started at 0. A count at
     * or past the size does nothing.
     */
    private void callUserDetailsListener(final int count) {
        if (count < leaderboardEntryObjectArrayList.size()) {
            try {
                // The user record is found by the entry's event user key.
                Query userDetailsDbRef = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                userDetailsDbRef.keepSynced(true);
                userDetailsDbRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A new view replaces the list; a lookup of the old one ends here.
                        if (count >= leaderboardEntryObjectArrayList.size()) {
                            return;
                        }
                        // A null entry gets no user, but the chain still advances past it.
                        if (leaderboardEntryObjectArrayList.get(count) != null) {
                            // getValue returns null when no record exists at that key, so an entry
                            // can end up with a null user; the image chain checks for that before
                            // storing a URL.
                            User eventUser = snapshot.getValue(User.class);
                            leaderboardEntryObjectArrayList.get(count).setEventUser(eventUser);
                        }
                        // Only the last entry's callback finishes the chain, so sorting and
                        // display happen once per chain.
                        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                            callUserDetailsListener(count + 1);
                        } else {
                            // Sorting before anything is shown makes the first display already
                            // follow points order, even though the query ordered participants by
                            // win time.
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            // The list is shown now, with user details but before images; the
                            // image chain fills in URLs and pushes the list to the adapter again
                            // when it ends.
                            setupViewPager(mViewPager);
                            getImageUri(0);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e("User Detail","DB Error Details: "+error.getDetails());
                        Log.e("User Detail","DB Error Message: "+error.getMessage());
                        // A failed lookup still advances, leaving this entry without a user, so
                        // one error does not stop the rest of the chain.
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

            }
            catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Second chain: asks storage for the download URL of the file for the entry at count and
     * continues with count + 1 from either listener. Example with 2 entries: URL for 0, then URL
     * for 1; after 1, count + 1 equals 2, so the list is sorted again and pushed to the adapter so
     * the URLs can be shown.
     */
    private void getImageUri(final int count) {
        try {
            if (count < leaderboardEntryObjectArrayList.size()) {
                // The storage location is keyed by the same event user key used for the details
                // lookup.
                StorageReference storageReference = StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                storageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // If the list shrank or was replaced while the request ran, the chain
                        // stops here without touching the list.
                        if(count< leaderboardEntryObjectArrayList.size()) {
                            // A URL is only stored on an entry whose user lookup produced a user.
                            if (uri != null && leaderboardEntryObjectArrayList.get(count).getEventUser() != null) {
                                leaderboardEntryObjectArrayList.get(count).getEventUser().setImageUrl(uri);
                            }
                            if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                getImageUri(count + 1);
                            } else {
                                // Sorting again keeps points order; setupViewPager then hands the
                                // updated list to the adapter.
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
                    public void onFailure(@NonNull Exception e) {
                        // An entry with no stored image, or any other failure, is skipped and the
                        // chain goes on with the next index.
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
        }
        catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void getStreamData(final int count) {
        try {
            try {
                File tempFilesDir = new File(mActivity.getCacheDir(), LeaderboardsFragment.TEMP_FILES_DIR);
                tempFilesDir.mkdirs();
                final File file = File.createTempFile(leaderboardEntryObjectArrayList.get(count).getEventuserKey(), null, tempFilesDir);
                final StorageReference storageReference = StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                storageReference.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        if (file != null) {
                            try {
                                Metadata metadata = ImageMetadataReader.readMetadata(file);
                                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);


                                if (directory != null) {
                                    int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                                    leaderboardEntryObjectArrayList.get(count).getEventUser().setImageOrientation(ExifUtil.getRotation(orientation));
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
                    public void onFailure(@NonNull Exception e) {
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

    class RetrieveImageOrientationTask extends AsyncTask<Object, Void, Void> {
        private Exception exception;
        private Integer count;

        @Override
        protected Void doInBackground(Object... params) {
            count = (Integer) params[1];

            Metadata metadata;
            try {
                StreamDownloadTask.TaskSnapshot taskSnapshot = (StreamDownloadTask.TaskSnapshot) params[0];
                metadata = ImageMetadataReader.readMetadata(taskSnapshot.getStream());
                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

                int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                leaderboardEntryObjectArrayList.get(count).getEventUser().setImageOrientation(ExifUtil.getRotation(orientation));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void val) {
            super.onPostExecute(val);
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
     * Comparing o2 to o1 puts higher totals first: totals 50 and 80 come out as 80, then 50. A
     * null entry or a null total is treated as equal to whatever it is compared with.
     */
    private void sortByPoints() {
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject o1, LeaderboardEntryObject o2) {
                    if (o1 != null && o2 != null) {
                        if (o1.getTotalEventUserPoints() != null && o2.getTotalEventUserPoints() != null)
                            return o2.getTotalEventUserPoints().compareTo(o1.getTotalEventUserPoints());
                        return 0;
                    }
                    return 0;

                }
            });
        }
        catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }

    }



    /**
     * Called at the end of each chain to push the current list into the adapter. The isAdded check
     * returns early because callbacks can arrive after the fragment was removed, and
     * getChildFragmentManager needs an attached fragment.
     */
    private void setupViewPager(ViewPager viewPager) {
        if (!isAdded())
            return;
        Event event = ConferenceApplication.getInstance().getEvent();
        leaderboardPageAdapter = new LeaderboardPageAdapter(getChildFragmentManager());
        DateFormatUtil.retrieveTimeDifferenceDays(event.getEventStartTimestamp(), event.getEventEndTimestamp());
        // A non-empty list hides the empty-state text and goes to the adapter; a null or empty one
        // shows the text and leaves the adapter as it was.
        if (leaderboardEntryObjectArrayList != null && leaderboardEntryObjectArrayList.size() > 0) {
            if (leaderboardEntryObjectArrayList.size() > 20) {
                emptyText.setVisibility(View.GONE);
                leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);
            } else {
                emptyText.setVisibility(View.GONE);
                leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);
            }
        }
        else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    private void sortByWinAtTimestamp() {
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject o1, LeaderboardEntryObject o2) {
                    if (o1 != null && o2 != null) {
                        if (o1.getTotalEventUserPoints() != null && o2.getTotalEventUserPoints() != null) {
                            if (o1.getTotalEventUserPoints().equals(o2.getTotalEventUserPoints())) {
                                return o1.getWonAtTimestamp().compareTo(o2.getWonAtTimestamp());
                            } else {
                                return o2.getWonAtTimestamp().compareTo(o1.getWonAtTimestamp());
                            }
                        }
                        return 0;
                    }
                    return 0;

                }
            });
        }
        catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A configuration change recreates the fragment, so the temp files are kept. Otherwise the
        // leaderboards' own folder of temp files is removed, and nothing else in the cache dir.
        if(!mActivity.isChangingConfigurations()) {
            deleteTempFiles(new File(mActivity.getCacheDir(), LeaderboardsFragment.TEMP_FILES_DIR));
        }
    }

    /**
     * Depth-first delete. Children go first because File.delete fails on a non-empty directory.
     * The return value reports only whether the given file itself was deleted, and for the temp
     * files folder that means trying to delete the folder too.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            // listFiles returns null when the directory cannot be read; then nothing inside is
            // deleted and the folder's own delete fails because it is not empty.
            File[] fileArrays = file.listFiles();
            if(fileArrays!=null) {
                for (File f : fileArrays) {
                    if (f.isDirectory()) {
                        // Nested folders are emptied by recursion; their results are ignored here.
                        deleteTempFiles(f);
                    } else {
                        // A file that cannot be deleted is ignored here, but it keeps its folder
                        // non-empty, so that folder's delete returns false.
                        f.delete();
                    }
                }
            }
        }
        // For a plain file this delete is the only step; for a path that does not exist,
        // isDirectory is false and delete simply returns false.
        return file.delete();
    }
}
