/*
 * Shows an event's news feed from the Firebase Realtime Database, newest first, five posts at a
 * time, and loads the next five when the user scrolls to the bottom. Each page is a query ordered
 * by created_at_timestamp. Its child listener sends every new post through a chain of single
 * reads: the current user's like, the author's user record, the author's keywords and, when
 * networking is on, the author's participant record. Each finished post goes into
 * newsFeedPostsList. Once that list holds as many posts as the running count size, it is sorted,
 * handed to the adapter, and isLoadingPosts is cleared. Post images and author pictures are then
 * fetched from Firebase Storage one post at a time through a queue guarded by isLoadingImages.
 * onStart drops all listeners and state and reloads from the first page, and onStop and onDestroy
 * detach the listeners.
 */
package com.dorvanor.conference.jollibee.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.newsfeed.WritePostActivity;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.NewsFeedPostAdapter;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.PermissionUtil;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.EventNetworking;
import com.dorvanor.conference.jollibee.models.Keyword;
import com.dorvanor.conference.jollibee.models.NewsFeedPosts;
import com.dorvanor.conference.jollibee.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Paginated News feed fragment
 * User can view limited post at a time
 * User able to scroll down and load more posts if available
 */
public class PaginatedNewsFeedFragment extends Fragment {

    public static final String TAG = "PaginatedNewsFeedFragment";
    /**
     * Passed to startActivityForResult when opening WritePostActivity; onActivityResult recognises
     * the result by this code.
     */
    public static final int REQUEST_CODE_WRITE_POST = 101;
    public static final int REQUEST_CODE_WRITE_COMMENT = 102;
    private TextView writePostButton;
    private Activity mActivity;
    private ImageView mProfilePhoto;
    private RecyclerView recyclerView;
    private NewsFeedPostAdapter newsFeedPostsAdapter;
    /**
     * Posts that finished their loading chain, kept newest first by sortByTimestamp and handed to
     * the adapter as a whole. Asynchronous callbacks replace entries, so entries are always found
     * by news feed key, never by a remembered position.
     */
    private List<NewsFeedPosts> newsFeedPostsList;
    /**
     * Listener for the query at the same index in newsFeedQueryList. The two lists grow together,
     * one pair per page, so the lifecycle methods detach listener i from query i.
     */
    private List<ChildEventListener> newsFeedChildEventListeners;
    /**
     * Keys of every post accepted into the loading chain. A key found here is not loaded again,
     * which matters because each later page repeats the boundary post of the page before. It is
     * cleared only in onStart.
     */
    private List<String> newsFeedKeyList;
    /**
     * Batch sizes waiting for the index-based image walk in getStorageUrl(int, int). When a walk
     * ends, the front entry is removed and starts the next walk from position 0.
     */
    private List<Integer> imageQueueListOriginalSize;
    /**
     * Posts waiting, first in first out, for their post image and author picture while another
     * post's fetch runs or while their page is still loading.
     */
    private List<NewsFeedPosts> imageQueueNewsfeedPosts;
    private String title;
    private ProgressBar progressBar;
    private TextView emptyText;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Page queries in the order they were attached, paired by index with
     * newsFeedChildEventListeners.
     */
    private List<Query> newsFeedQueryList;
    /**
     * Storage folder holding the event's post images, each stored under the post key plus .jpg. It
     * is left unset if its lookup in onCreateView throws.
     */
    private StorageReference storageReference;
    /**
     * The event's post list in the database. While it is null, callNewsFeedListeners attaches no
     * query.
     */
    private DatabaseReference newsFeedPostsDatabaseReference;
    private Query getNewsFeedPostCount;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Number of posts accepted into the loading chain, less the posts removed by the listeners. A
     * page counts as loaded when newsFeedPostsList.size() reaches it. Example: the first page
     * accepts 5 keys, so size is 5, and the list renders when the fifth finished post is added.
     */
    long size = 0;
    /**
     * Set by the first render. Until then, scrolling never asks for a page.
     */
    private boolean isFragmentInstantiated = false;
    /**
     * Set when a page query is attached. Cleared when that page renders or turns out to be the end
     * of the feed. While it is set, callNewsFeedListeners does nothing, so only one page loads at
     * a time.
     */
    private boolean isLoadingPosts = false;
    /**
     * True while a post's image and author picture are being fetched. Finished posts then join
     * imageQueueNewsfeedPosts instead of starting a second fetch.
     */
    private boolean isLoadingImages = false;
    /**
     * Page size. Each query reads at most this many posts, and scrolling asks for more only once
     * the adapter holds at least this many rows.
     */
    private static final int PAGINATION_COUNT = 5;

    public PaginatedNewsFeedFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment with its toolbar title in the arguments bundle. onCreateView reads it
     * back under the key title, and the bundle is kept when the framework recreates the fragment.
     */
    public static PaginatedNewsFeedFragment newInstance(String title) {
        PaginatedNewsFeedFragment fragment = new PaginatedNewsFeedFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the view, the adapter and the empty lists, and resolves the event's storage and
     * database references. Loading itself starts in onStart, which runs after this. The references
     * and the scroll listener are set up only when the application, its event, the storage root
     * and the database root all exist; otherwise newsFeedPostsDatabaseReference stays null and no
     * page is queried.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fresh lists per view, so a recreated view starts with no posts, queries, keys or queues.
        newsFeedPostsList = new ArrayList<>();
        newsFeedChildEventListeners = new ArrayList<>();
        newsFeedQueryList = new ArrayList<>();
        newsFeedKeyList = new ArrayList<>();
        imageQueueListOriginalSize = new ArrayList<>();
        imageQueueNewsfeedPosts = new ArrayList<>();
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.fragment_news_feed, container, false);

        mProfilePhoto = view.findViewById(R.id.image_person_profile_photo);
        recyclerView = view.findViewById(R.id.recycler_view_news_feed);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyText = view.findViewById(R.id.textview_empty_text);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout_newsfeed);
        // The adapter is built once per view and later receives the whole post list through
        // setData after each render.
        newsFeedPostsAdapter = new NewsFeedPostAdapter(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(newsFeedPostsAdapter);

        writePostButton = view.findViewById(R.id.textview_write_post_button);

        // title stays null when the fragment has no arguments bundle.
        if (getArguments() != null) {
            title = getArguments().getString("title", "");
        }

        FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);

        writePostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result comes back to onActivityResult under REQUEST_CODE_WRITE_POST.
                startActivityForResult(WritePostActivity.newIntent(mActivity), REQUEST_CODE_WRITE_POST);
            }
        });

        // The adapter receives both storage permission checkers. Here a granted pair is only
        // logged.
        PermissionUtil permissionUtil = new PermissionUtil(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil permissionUtilWrite = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        newsFeedPostsAdapter.setPermissionUtilRead(permissionUtil);
        newsFeedPostsAdapter.setPermissionUtilWrite(permissionUtilWrite);

        if (permissionUtil.isPermissionGranted() && permissionUtilWrite.isPermissionGranted()) {
                Log.d(TAG, "Permissions granted");
        }

        if (ConferenceApplication.getInstance() != null &&
                ConferenceApplication.getInstance().getEvent() != null &&
                ConferenceApplication.getInstance().getRootFirebaseStorage() != null &&
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() != null) {

            try {

                // Both references are keyed by the event id saved in preferences. If a lookup
                // throws, the exception is printed and any reference not yet assigned stays null.
                storageReference = StorageHelper.getStorageRefForReadingPosts(ConferenceApplication.getInstance().getRootFirebaseStorage(),
                        ConstantsHelper.getPrefsEventId(mActivity));
                newsFeedPostsDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConstantsHelper.getPrefsEventId(mActivity));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The header photo is loaded only when the current user exists and has an image URL.
            if (ConferenceApplication.getInstance().getCurrentUser() != null && ConferenceApplication.getInstance().getCurrentUser().getImageUrl() != null) {
                UiUtil.loadImageCircle(mActivity, ConferenceApplication.getInstance().getCurrentUser().getImageUrl(), R.drawable.img_profile_picture_placeholder_small, mProfilePhoto,
                        ConferenceApplication.getInstance().getCurrentUser().getImageOrientation());
            }

            // Pull to refresh is turned off, so a full reload happens only through onStart.
            swipeRefreshLayout.setEnabled(false);

            // Pages are requested from scrolling alone; onScrollStateChanged adds nothing to the
            // default.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls can request the next page.
                    if (dy > 0) {
                        int visibleItemCount = linearLayoutManager.getChildCount();
                        int totalItemCount = linearLayoutManager.getItemCount();
                        int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();

                        // Two rules block paging: no request while a page is loading, and none
                        // before the first render.
                        if (!isLoadingPosts && isFragmentInstantiated) {
                            // The bottom is reached when the first visible position plus the
                            // number of visible rows covers every item. Example: with 5 items,
                            // first visible position 2 and 3 rows on screen, 2 + 3 = 5 >= 5, so
                            // the next page loads. With fewer than PAGINATION_COUNT items, no page
                            // is ever requested.
                            if ((visibleItemCount + (pastVisibleItems) >= (totalItemCount)) && (pastVisibleItems >= 0) && (totalItemCount >= PAGINATION_COUNT)) {
                                callNewsFeedListeners();
                            }
                        }
                    }
                }
            });
        }
        return view;
    }

    /**
     * Restarts the feed from nothing each time the fragment becomes visible. It detaches every
     * page listener, clears posts, keys, queues and the adapter, resets size to 0, then queries
     * the first page.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            size = 0;
            if (newsFeedQueryList != null && newsFeedChildEventListeners != null
                    && !newsFeedQueryList.isEmpty() && !newsFeedChildEventListeners.isEmpty()) {
                for (int i = 0; i < newsFeedQueryList.size(); i++) {
                    if (i < newsFeedChildEventListeners.size()) {
                        // Index i of the two lists holds one page's query and its listener.
                        newsFeedQueryList.get(i).removeEventListener(newsFeedChildEventListeners.get(i));
                    }
                }
            }
            newsFeedPostsList.clear();
            // The adapter is cleared together with the list, so rows from the previous load do not
            // stay on screen.
            newsFeedPostsAdapter.clearData();
            newsFeedQueryList.clear();
            newsFeedChildEventListeners.clear();
            newsFeedKeyList.clear();

            // clear queues
            imageQueueNewsfeedPosts.clear();
            imageQueueListOriginalSize.clear();

            progressBar.setVisibility(View.VISIBLE);
            // Reset before the call because callNewsFeedListeners ignores calls while the flag is
            // set, and onStop may have cut a page off before it finished.
            isLoadingPosts = false;
            callNewsFeedListeners();

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches every page listener so no post events arrive while the fragment is not visible. The
     * lists themselves are kept until onStart clears them.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (newsFeedQueryList != null && newsFeedChildEventListeners != null
                && !newsFeedQueryList.isEmpty() && !newsFeedChildEventListeners.isEmpty()) {
            for (int i = 0; i < newsFeedQueryList.size(); i++) {
                if (i < newsFeedChildEventListeners.size()) {
                    newsFeedQueryList.get(i).removeEventListener(newsFeedChildEventListeners.get(i));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same detach loop as onStop, pairing query i with listener i.
        if (newsFeedQueryList != null && newsFeedChildEventListeners != null
                && !newsFeedQueryList.isEmpty() && !newsFeedChildEventListeners.isEmpty()) {
            for (int i = 0; i < newsFeedQueryList.size(); i++) {
                if (i < newsFeedChildEventListeners.size()) {
                    newsFeedQueryList.get(i).removeEventListener(newsFeedChildEventListeners.get(i));
                }
            }
        }
    }

    /**
     * For a written post this only logs the outcome; the list is not changed here. Other request
     * codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "In onActivityResult(...)");
        if (requestCode == REQUEST_CODE_WRITE_POST) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "User posted a new post");
            } else {
                Log.i(TAG, "Something went wrong in post result");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Attaches the query for the next page, or does nothing while a page is still loading. With no
     * page yet since onStart, it reads the newest PAGINATION_COUNT posts. Otherwise it reads the
     * PAGINATION_COUNT posts that end at the oldest loaded post, that post included. Each query is
     * stored with its listener so both can be detached later. isLoadingPosts stays set until the
     * page's last post renders or the page turns out to be the end.
     */
    private void callNewsFeedListeners() {
        if (!isLoadingPosts) {
            progressBar.setVisibility(View.VISIBLE);
            isLoadingPosts = true;
            if (newsFeedPostsDatabaseReference != null) {
                // No stored query means this is the first page since onStart.
                if (newsFeedQueryList.size() <= 0) {
                    // limitToLast on an ascending timestamp order selects the five newest posts.
                    Query query = newsFeedPostsDatabaseReference
                            .orderByChild("created_at_timestamp")
                            .limitToLast(PAGINATION_COUNT);
                    ChildEventListener childEventListener = new ChildEventListener() {
                        @Override
                        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                final NewsFeedPosts newsFeedPost = new NewsFeedPosts(dataSnapshot);
                                // A key already seen is not loaded again. A new key raises size
                                // and starts the chain checkLikedStatus, callUserDetailsListener,
                                // getUserKeywords and, when networking is on, getUserNetworking.
                                // The chain ends by adding the post to newsFeedPostsList.
                                if (!newsFeedKeyList.contains(newsFeedPost.getNewsFeedKey())) {
                                    newsFeedKeyList.add(newsFeedPost.getNewsFeedKey());
                                    size++;
                                    // On the first page, size passes PAGINATION_COUNT only when a
                                    // post arrives after the first five, such as a new post
                                    // entering the newest-five window. That case is logged with
                                    // the current list size.
                                    if (size > PAGINATION_COUNT) {
                                        Log.e(TAG, "Original NF Post Size: " +newsFeedPostsList.size());
                                    }
                                    checkLikedStatus(newsFeedPost);
                                }

                                // The progress bar stays up until the chain renders the page.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.VISIBLE);
                                        emptyText.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                // A child without a value switches to the empty view.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                            final NewsFeedPosts newsFeedPost = new NewsFeedPosts(dataSnapshot);
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPost.getNewsFeedKey())) {
                                    // The fresh snapshot only carries the stored post fields. The
                                    // author, liked flag and any resolved image are copied from the entry
                                    // already in the list so the row keeps them. If the key is not
                                    // in the list, only the adapter is told.
                                    newsFeedPost.setAuthorUser(newsFeedPostsList.get(i).getAuthorUser());
                                    newsFeedPost.setLiked(newsFeedPostsList.get(i).getLiked());
                                    if (newsFeedPostsList.get(i).getImageUri() != null) {
                                        newsFeedPost.setImageUri(newsFeedPostsList.get(i).getImageUri());
                                    }
                                    newsFeedPostsList.set(i, newsFeedPost);
                                    break;
                                }
                            }
                            newsFeedPostsAdapter.changeData(newsFeedPost);
                        }

                        @Override
                        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                            // The removed post is matched by the snapshot key, and size drops only
                            // when an entry was found. The key stays in newsFeedKeyList, so the
                            // same key arriving again is not loaded before the next onStart.
                            final NewsFeedPosts newsFeedPost = new NewsFeedPosts(dataSnapshot);
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (dataSnapshot.getKey().equals(newsFeedPostsList.get(i).getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    size--;
                                    break;
                                }
                            }
                            newsFeedPostsAdapter.removeData(newsFeedPost);
                        }

                        // Moves are ignored because the display order comes from sortByTimestamp.
                        @Override
                        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    };
                    // An event without posts fires no onChildAdded, so one read of the page tells
                    // that the feed is empty.
                    query.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() == null) {
                                progressBar.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });
                    // The child listener delivers the page's posts one by one in ascending
                    // timestamp order. It keeps delivering adds, changes and removals inside this
                    // window until it is detached.
                    query.addChildEventListener(childEventListener);
                    // Stored in the same order as the query just below, so both lists keep the
                    // same index for this page.
                    newsFeedChildEventListeners.add(childEventListener);
                    newsFeedQueryList.add(query);
                } else {
                    // A later page ends at the oldest loaded post, which is the last one because
                    // the list is sorted newest first. endAt with both timestamp and key includes
                    // that post, so the page holds up to four older posts plus the boundary post
                    // already loaded. Example: with loaded timestamps from 50 down to 10, the page
                    // is the five posts ordered up to and including the post at 10.
                    Query query = newsFeedPostsDatabaseReference
                            .orderByChild("created_at_timestamp")
                            .limitToLast(PAGINATION_COUNT);
                    double fromTimestamp = newsFeedPostsList.get(newsFeedPostsList.size() - 1).getTimestamp();
                    Query queryLastItem = query.endAt(fromTimestamp, newsFeedPostsList.get(newsFeedPostsList.size() - 1).getNewsFeedKey());
                    ChildEventListener childEventListener = new ChildEventListener() {
                        @Override
                        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                final NewsFeedPosts newsFeedPost = new NewsFeedPosts(dataSnapshot);

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.VISIBLE);
                                        emptyText.setVisibility(View.GONE);
                                    }
                                });

                                // A new key is counted and loaded as on the first page. Example: a
                                // page with four older posts raises size from 5 to 9, so the
                                // boundary post finds 5 < 9 and the last of the four finishes the
                                // page instead. A page holding only the boundary finds 5 >= 5 and
                                // ends the loading.
                                if (!newsFeedKeyList.contains(newsFeedPost.getNewsFeedKey())) {
                                    newsFeedKeyList.add(newsFeedPost.getNewsFeedKey());
                                    size++;
                                    checkLikedStatus(newsFeedPost);
                                } else if (newsFeedPostsList.size() >= size) {
                                    // The boundary post comes last: with no post of this page
                                    // still loading, this is the end of the feed.
                                    progressBar.setVisibility(View.GONE);
                                    isLoadingPosts = false;
                                }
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

                        @Override
                        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                            // Same merge as in the first page's listener. The boundary post lies
                            // in the ranges of two pages, so a change to it arrives through both
                            // listeners, and each replaces the same entry.
                            final NewsFeedPosts newsFeedPost = new NewsFeedPosts(dataSnapshot);
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPost.getNewsFeedKey())) {
                                    newsFeedPost.setAuthorUser(newsFeedPostsList.get(i).getAuthorUser());
                                    newsFeedPost.setLiked(newsFeedPostsList.get(i).getLiked());
                                    if (newsFeedPostsList.get(i).getImageUri() != null) {
                                        newsFeedPost.setImageUri(newsFeedPostsList.get(i).getImageUri());
                                    }
                                    newsFeedPostsList.set(i, newsFeedPost);
                                    break;
                                }
                            }
                            newsFeedPostsAdapter.changeData(newsFeedPost);
                        }

                        @Override
                        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                            // Same removal as on the first page. For the boundary post, the second
                            // listener's pass finds no entry and leaves size alone.
                            final NewsFeedPosts newsFeedPost = new NewsFeedPosts(dataSnapshot);
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (dataSnapshot.getKey().equals(newsFeedPostsList.get(i).getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    size--;
                                    break;
                                }
                            }
                            newsFeedPostsAdapter.removeData(newsFeedPost);
                        }

                        @Override
                        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    };
                    // Later pages make no empty-feed read: their range always includes the
                    // boundary post the page was built from.
                    queryLastItem.addChildEventListener(childEventListener);
                    newsFeedChildEventListeners.add(childEventListener);
                    newsFeedQueryList.add(queryLastItem);
                }
            }
        } else {
            Log.e(TAG, "Still loading posts");
        }

    }

    /**
     * First step of a post's loading chain. It reads the likes stored under the post key once and
     * marks the post liked when a child key equals the signed-in user's uid. keepSynced(true)
     * makes the database client keep this location cached and in sync. A post with no likes, or
     * whose read is cancelled, still goes on to callUserDetailsListener.
     */
    private void checkLikedStatus(final NewsFeedPosts actualNewsPost) {
        DatabaseReference eventPostLikesRef = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId());

        Query query = eventPostLikesRef.child(actualNewsPost.getNewsFeedKey());
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                if (ConferenceApplication.getInstance() != null
                                        && ConferenceApplication.getInstance().getFirebaseUser() != null) {
                                    try {
                                        // A missing key or uid throws here and is printed. The
                                        // post stays unliked and the loop moves to the next child.
                                        if (child.getKey().equals(ConferenceApplication
                                                .getInstance().getFirebaseUser().getUid())) {
                                            actualNewsPost.setLiked(true);
                                        }
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Only the liked check differs between these branches; each one goes
                            // on to the author lookup.
                            callUserDetailsListener(actualNewsPost);
                        } else {
                            callUserDetailsListener(actualNewsPost);
                        }
                    } else {
                        callUserDetailsListener(actualNewsPost);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("User Likes", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Likes", "DB Error Message: " + databaseError.getMessage());
                // The post goes on unliked, so the batch it is counted in still completes.
                callUserDetailsListener(actualNewsPost);
            }
        });
    }

    /**
     * Second step. It reads the author's user record once by author key and maps it to User, then
     * goes on to getUserKeywords whether the record was found or the read failed.
     */
    private void callUserDetailsListener(final NewsFeedPosts actualNewsPost) {
        Query query = DatabaseTablesHelper.getUserDetailsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                actualNewsPost.getAuthorKey());
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    User newsfeedPostUser = dataSnapshot.getValue(User.class);
                    // getValue maps only the record's fields, so the record key is copied from the
                    // snapshot.
                    newsfeedPostUser.setUserKey(dataSnapshot.getKey());
                    actualNewsPost.setAuthorUser(newsfeedPostUser);
                }
                // A missing author (a deleted user) leaves the post without one, and it still
                // goes on to be inserted.
                getUserKeywords(actualNewsPost);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("User Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Listener", "DB Error Message: " + databaseError.getMessage());
                getUserKeywords(actualNewsPost);
            }
        });
    }

    /**
     * Third step. It reads the keyword ids the author chose for the event and looks each one up in
     * the event's keyword list. Matches are marked checked, collected, and set on the author when
     * there is one. If networking is on in preferences, getUserNetworking finishes the chain;
     * otherwise the post is inserted here. A missing keyword record or a failed read skips the
     * keywords and continues the same way.
     */
    private void getUserKeywords(final NewsFeedPosts actualNewsPost) {
        Query query = DatabaseTablesHelper.getEventUserKeywords(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId(),
                actualNewsPost.getAuthorKey());
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Log.e("Keywords", "User Keywords exist");
                    // Built fresh for each read, so it replaces the author's whole keyword list.
                    ArrayList<Keyword> chosenKeywords = new ArrayList<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        String keywordId = child.getKey();
                        if (ConferenceApplication.getInstance().getEvent().getEventKeywords() != null
                                && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0) {
                            for (Keyword keyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()) {
                                if (keyword.getKeywordId().equals(keywordId)) {
                                    // setChecked changes the event's own Keyword object, so the
                                    // mark stays on it for every later author who reads it.
                                    keyword.setChecked(true);
                                    chosenKeywords.add(keyword);
                                    break;
                                }
                            }
                        }
                    }
                    if (actualNewsPost.getAuthorUser() != null) {
                        actualNewsPost.getAuthorUser().setChosenKeywords(chosenKeywords);
                    }
                    // Networking is a saved preference. When it is on, getUserNetworking does the
                    // insertion instead.
                    if (ConstantsHelper.getPrefsNetworkingEnabled(mActivity)) {
                        getUserNetworking(actualNewsPost);
                    } else {
                        /**
                         * Check if NewsPostList contains post that is able to be replace
                         */
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                newsFeedPostsList.remove(i);
                                break;
                            }
                        }
                        newsFeedPostsList.add(actualNewsPost);
                        // size counts every accepted post, so reaching it means all of them are
                        // loaded. The list is then sorted and rendered on the UI thread, and the
                        // page flags are cleared. Example: with size 5, adding the fifth post
                        // renders all five, while each of the first four went to the image queue
                        // when it was added.
                        if (newsFeedPostsList.size() >= size) {
                            sortByTimestamp();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    isLoadingPosts = false;
                                    // Marks the first render, which allows paging by scroll.
                                    isFragmentInstantiated = true;
                                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                                }
                            });
                            // The post that completed the page starts the image chain unless one
                            // is already running. In that case it waits in the queue behind the
                            // posts queued earlier.
                            if (!isLoadingImages) {
                                getStorageUrl(actualNewsPost);
                            } else {
                                imageQueueNewsfeedPosts.add(actualNewsPost);
                            }

                        } else {
                            // Posts added before the page completes wait here, and the image chain
                            // reaches them after the render.
                            imageQueueNewsfeedPosts.add(actualNewsPost);
                        }
                    }

                } else {
                    // No keyword record: the author keeps its keyword list as it was, and the
                    // chain continues as in the branch above.
                    if (ConstantsHelper.getPrefsNetworkingEnabled(mActivity)) {
                        getUserNetworking(actualNewsPost);
                    } else {
                        /**
                         * Check if NewsPostList contains post that is able to be replace
                         */
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                newsFeedPostsList.remove(i);
                                break;
                            }
                        }
                        newsFeedPostsList.add(actualNewsPost);
                        if (newsFeedPostsList.size() >= size) {
                            sortByTimestamp();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    isLoadingPosts = false;
                                    isFragmentInstantiated = true;
                                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                                }
                            });
                            if (!isLoadingImages) {
                                getStorageUrl(actualNewsPost);
                            } else {
                                imageQueueNewsfeedPosts.add(actualNewsPost);
                            }

                        } else {
                            imageQueueNewsfeedPosts.add(actualNewsPost);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("Keywords", databaseError.getMessage());
                Log.e("Keywords", databaseError.getDetails());
                // A failed keyword read continues the chain exactly as if the author had no
                // keywords.
                if (ConstantsHelper.getPrefsNetworkingEnabled(mActivity)) {
                    getUserNetworking(actualNewsPost);
                } else {
                    /**
                     * Check if NewsPostList contains post that is able to be replace
                     */
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            break;
                        }
                    }
                    newsFeedPostsList.add(actualNewsPost);
                    if (newsFeedPostsList.size() >= size) {
                        sortByTimestamp();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                isLoadingPosts = false;
                                isFragmentInstantiated = true;
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });
                        if (!isLoadingImages) {
                            getStorageUrl(actualNewsPost);
                        } else {
                            imageQueueNewsfeedPosts.add(actualNewsPost);
                        }

                    } else {
                        imageQueueNewsfeedPosts.add(actualNewsPost);
                    }
                }
            }
        });
    }

    /**
     * Last step when networking is on. It reads the author's participant record in the event. If
     * the record has a networking child and the author is known, an EventNetworking built from
     * that child is set on the author. Every path then inserts the post with the same replace,
     * append and page check as getUserKeywords.
     */
    private void getUserNetworking(final NewsFeedPosts actualNewsPost) {
        DatabaseReference eventParticipantsRef = DatabaseTablesHelper.getEventParticipantsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId());

        Query query = eventParticipantsRef.child(actualNewsPost.getAuthorKey());
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    if (dataSnapshot.hasChild("networking") && actualNewsPost.getAuthorUser() != null) {
                        DataSnapshot child = dataSnapshot.child("networking");
                        EventNetworking eventNetworking = new EventNetworking(child);
                        actualNewsPost.getAuthorUser().setEventNetworking(eventNetworking);

                        /**
                         * Check if NewsPostList contains post that is able to be replace
                         */
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                newsFeedPostsList.remove(i);
                                break;
                            }
                        }
                        // Appended after any entry with the same key was removed; the page check
                        // that follows matches the one in getUserKeywords.
                        newsFeedPostsList.add(actualNewsPost);
                        if (newsFeedPostsList.size() >= size) {
                            sortByTimestamp();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    isLoadingPosts = false;
                                    isFragmentInstantiated = true;
                                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                                }
                            });
                            if (!isLoadingImages) {
                                getStorageUrl(actualNewsPost);
                            } else {
                                imageQueueNewsfeedPosts.add(actualNewsPost);
                            }

                        } else {
                            imageQueueNewsfeedPosts.add(actualNewsPost);
                        }
                    } else {
                        /**
                         * Check if NewsPostList contains post that is able to be replace
                         */
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                newsFeedPostsList.remove(i);
                                break;
                            }
                        }
                        // Participant record without networking data, or no author: the post is
                        // inserted without networking data.
                        newsFeedPostsList.add(actualNewsPost);
                        if (newsFeedPostsList.size() >= size) {
                            sortByTimestamp();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    isLoadingPosts = false;
                                    isFragmentInstantiated = true;
                                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                                }
                            });
                            if (!isLoadingImages) {
                                getStorageUrl(actualNewsPost);
                            } else {
                                imageQueueNewsfeedPosts.add(actualNewsPost);
                            }

                        } else {
                            imageQueueNewsfeedPosts.add(actualNewsPost);
                        }
                    }
                } else {
                    /**
                     * Check if NewsPostList contains post that is able to be replace
                     */
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            break;
                        }
                    }
                    // No participant record, or the read failed: the post is inserted without
                    // networking data.
                    newsFeedPostsList.add(actualNewsPost);
                    if (newsFeedPostsList.size() >= size) {
                        sortByTimestamp();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                isLoadingPosts = false;
                                isFragmentInstantiated = true;
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });
                        if (!isLoadingImages) {
                            getStorageUrl(actualNewsPost);
                        } else {
                            imageQueueNewsfeedPosts.add(actualNewsPost);
                        }

                    } else {
                        imageQueueNewsfeedPosts.add(actualNewsPost);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("Networking", databaseError.getMessage());
                Log.e("Networking", databaseError.getDetails());
                // Inserted without networking data, as for a missing participant record.
                onDataChange(null);
            }
        });
    }

    /**
     * Image chain for one post. It looks up the download URL of the post image, stored as the post
     * key plus .jpg, unless the post already has one. It then goes to getUserProfilePicture, which
     * passes on to the next queued post. A failed lookup, such as when no image is stored, skips
     * straight to the author picture. Only one post runs at a time, and the flag is cleared when
     * the queue runs dry.
     */
    private void getStorageUrl(final NewsFeedPosts actualNewsFeedPosts) {
        try {
            // Setting the flag here makes posts that finish later join the queue instead of
            // starting a parallel fetch.
            if (!isLoadingImages) {
                isLoadingImages = true;
            }
            if (actualNewsFeedPosts.getImageUri() == null) {
                storageReference.child(actualNewsFeedPosts.getNewsFeedKey() + ".jpg").getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri downloadUri) {
                                if (downloadUri != null) {
                                    actualNewsFeedPosts.setImageUri(downloadUri);
                                }
                                try {
                                    // The entry is found by key, since sorting and later inserts
                                    // may have moved it.
                                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPosts.getNewsFeedKey())) {
                                            newsFeedPostsList.set(i, actualNewsFeedPosts);
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                getUserProfilePicture(actualNewsFeedPosts);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // A failed lookup leaves imageUri null and moves on to the author picture.
                        getUserProfilePicture(actualNewsFeedPosts);
                    }
                });
            } else {
                getUserProfilePicture(actualNewsFeedPosts);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the author's picture URL from user storage when the post has an author without an
     * image URL. On success or failure it then takes the next queued post.
     */
    private void getUserProfilePicture(final NewsFeedPosts actualNewsFeedPost) {
        if (actualNewsFeedPost.getAuthorUser() != null && actualNewsFeedPost.getAuthorUser().getImageUrl() == null) {
            StorageReference storageReferenceAuthor = StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    actualNewsFeedPost.getAuthorKey());
            storageReferenceAuthor.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri downloadUri) {
                    if (downloadUri != null) {
                        // The URL is stored on the author object, which the list entry shares.
                        actualNewsFeedPost.getAuthorUser().setImageUrl(downloadUri);
                    }
                    try {
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey())) {
                                newsFeedPostsList.set(i, actualNewsFeedPost);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    takeNextQueuedPost();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // A failed lookup writes the entry back unchanged and still moves the queue
                    // on.
                    try {
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey())) {
                                newsFeedPostsList.set(i, actualNewsFeedPost);
                                break;
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    takeNextQueuedPost();
                }
            });
        } else {
            // No picture to fetch (no author, or a picture already known): the next post goes on.
            takeNextQueuedPost();
        }
    }

    /**
     * Takes the next queued post, first in, first out. When the queue is empty, it clears
     * isLoadingImages, re-sorts, and refreshes the adapter with the images now known.
     */
    private void takeNextQueuedPost() {
        // Each queued post runs getStorageUrl, then getUserProfilePicture, then comes back here,
        // so the queue drains one post per pass.
        if (!imageQueueNewsfeedPosts.isEmpty()) {
            getStorageUrl(imageQueueNewsfeedPosts.remove(0));
        } else {
            isLoadingImages = false;
            // The final sort and render show the images fetched since the page was first rendered.
            sortByTimestamp();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                }
            });
        }
    }

    /**
     * Index-based image walk over newsFeedPostsList. It fetches the post image for position count
     * and then moves to count + 1, until it reaches originalPostSize. It moves on in the same way
     * after a success, a failure, an image already known, or an exception. Example: with
     * originalPostSize 3 it visits positions 0, 1 and 2, then starts the author-picture walk at 0.
     */
    private void getStorageUrl(final int count, final int originalPostSize) {
        try {
            if (!isLoadingImages) {
                isLoadingImages = true;
            }
            if (newsFeedPostsList.get(count).getImageUri() == null) {

                final NewsFeedPosts actualNewsFeedPosts = newsFeedPostsList.get(count);
                storageReference.child(actualNewsFeedPosts.getNewsFeedKey() + ".jpg").getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri downloadUri) {
                                if (downloadUri != null) {

                                    actualNewsFeedPosts.setImageUri(downloadUri);

                                }
                                // Written back by key, since the list may have been sorted after
                                // the position was read.
                                for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                    if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPosts.getNewsFeedKey())) {
                                        newsFeedPostsList.set(i, actualNewsFeedPosts);
                                        break;
                                    }
                                }
                                if (count + 1 < originalPostSize) {
                                    getStorageUrl(count + 1, originalPostSize);
                                } else {
                                    getUserProfilePicture(0, originalPostSize);
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        if (count + 1 < originalPostSize) {
                            getStorageUrl(count + 1, originalPostSize);
                        } else {
                            getUserProfilePicture(0, originalPostSize);
                        }
                    }
                });
            } else {
                if (count + 1 < originalPostSize) {
                    getStorageUrl(count + 1, originalPostSize);
                } else {
                    getUserProfilePicture(0, originalPostSize);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (count + 1 < originalPostSize) {
                getStorageUrl(count + 1, originalPostSize);
            } else {
                getUserProfilePicture(0, originalPostSize);
            }
        }
    }

    /**
     * Second half of the index walk. For position count, it fetches the author picture when the
     * author has no image URL, and after success or failure moves to count + 1. After the last
     * position it sorts and renders the list. It then starts a new walk with the next size in
     * imageQueueListOriginalSize, or clears isLoadingImages when that queue is empty.
     */
    private void getUserProfilePicture(final int count, final int originalPostSize) {
        try {
            if (count < newsFeedPostsList.size()) {
                final NewsFeedPosts actualNewsFeedPost = newsFeedPostsList.get(count);
                if (actualNewsFeedPost.getAuthorUser() != null && actualNewsFeedPost.getAuthorUser().getImageUrl() == null) {
                    StorageReference storageReferenceAuthor = StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(),
                            actualNewsFeedPost.getAuthorKey());
                    storageReferenceAuthor.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri downloadUri) {
                            if (downloadUri != null) {
                                actualNewsFeedPost.getAuthorUser().setImageUrl(downloadUri);
                            }
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey())) {
                                    newsFeedPostsList.set(i, actualNewsFeedPost);
                                    break;
                                }
                            }
                            if (count + 1 < originalPostSize) {
                                getUserProfilePicture(count + 1, originalPostSize);
                            } else {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                                // The next waiting batch restarts the walk from position 0 with
                                // its own size.
                                if (!imageQueueListOriginalSize.isEmpty()) {
                                    getStorageUrl(0, imageQueueListOriginalSize.remove(0));
                                } else {
                                    isLoadingImages = false;
                                }
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey())) {
                                    newsFeedPostsList.set(i, actualNewsFeedPost);
                                    break;
                                }
                            }

                            if (count + 1 < originalPostSize) {
                                getUserProfilePicture(count + 1, originalPostSize);
                            } else {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                                if (!imageQueueListOriginalSize.isEmpty()) {
                                    getStorageUrl(0, imageQueueListOriginalSize.remove(0));
                                } else {
                                    isLoadingImages = false;
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sorts newsFeedPostsList newest first by timestamp. A post with a null timestamp compares as
     * equal to every other post. Example: timestamps 30, 10, 20 sort to 30, 20, 10.
     */
    private void sortByTimestamp() {
        try {
            Collections.sort(newsFeedPostsList, new Comparator<NewsFeedPosts>() {
                @Override
                public int compare(NewsFeedPosts o1, NewsFeedPosts o2) {
                    if (o1 != null && o2 != null) {
                        if (o1.getTimestamp() != null && o2.getTimestamp() != null) {
                            // Comparing o2 to o1 reverses the natural order, which puts the
                            // highest timestamp first.
                            return o2.getTimestamp().compareTo(o1.getTimestamp());
                        }
                    }
                    return 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the answers to the storage permission requests. A granted read leads to a
     * write-permission check through PermissionUtil; a denied request of either kind shows a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.REQUEST_CODE_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE).isPermissionGranted();
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                return;
            }
            case PermissionUtil.REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                return;
            }
        }
    }

}
