/*
 * Lists the current event's sponsors in a RecyclerView, with a progress bar and an empty-state
 * text. onCreate takes activity-scoped sponsor and image ViewModels and initialises them with
 * repositories keyed by the saved event id. Each onStart clears the list, observes the sponsors
 * LiveData again and adds one to an analytics view counter in the database. When a non-empty list
 * arrives it goes to the adapter, and getImageUri then fetches image URIs one sponsor at a time
 * from index 0 to the end before handing the completed list to the adapter again.
 */
package com.dorvanor.conference.jollibee.fragments;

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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.SponsorsAdapter;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.models.EventPartners;
import com.dorvanor.conference.jollibee.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.jollibee.repositories.SponsorRepository;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;
import com.dorvanor.conference.jollibee.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.jollibee.viewmodels.SponsorViewModel;

import java.util.ArrayList;
import java.util.List;

public class SponsorsListFragment extends ThemedFragment {

    public static final String TAG = "SponsorsListFragment";
    private Activity mActivity;
    private String title;
    /**
     * Taken from the activity's ViewModel store, so the same instance outlives this fragment's
     * recreation within that activity.
     */
    private FirebaseStorageImageViewModel firebaseStorageImageViewModel;
    private SponsorViewModel sponsorViewModel;
    private LifecycleOwner lifecycleOwner;

    private RecyclerView recyclerView;
    private DatabaseReference eventPartnersDatabaseReference;
    private Query getAllSponsorsQuery;
    private ValueEventListener getAllSponsorsListEventListener;

    private TextView emptyStateText;
    private ProgressBar progressBar;

    private SponsorsAdapter sponsorsAdapter;
    private ArrayList<EventPartners> sponsorsList;
    private StorageReference eventPartnersStorageReference;

    public static SponsorsListFragment newInstance(String title) {
        SponsorsListFragment fragment = new SponsorsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Uses the given factory when there is one, otherwise the default; both calls here pass null,
     * so the default factory is used.
     */
    private ViewModelProvider getViewModelProvider(FragmentActivity fragmentActivity, @Nullable ViewModelProvider.Factory viewModelFactory) {
        ViewModelProvider viewModelProvider;
        if (viewModelFactory != null)
            viewModelProvider = ViewModelProviders.of(fragmentActivity, viewModelFactory);
        else
            viewModelProvider = ViewModelProviders.of(fragmentActivity);

        return viewModelProvider;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sponsorViewModel = getViewModelProvider(getActivity(), null).get(SponsorViewModel.class);
        firebaseStorageImageViewModel = getViewModelProvider(getActivity(), null).get(FirebaseStorageImageViewModel.class);
        // Both repositories are keyed by the event id from saved preferences, the same id used for
        // the analytics path.
        sponsorViewModel.init(new SponsorRepository(ConstantsHelper.getPrefsEventId(getActivity())));
        firebaseStorageImageViewModel.init(new FirebaseStorageImageRepository(ConstantsHelper.getPrefsEventId(getActivity()), null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sponsors_list, container, false);
        mActivity = getActivity();
        // The fragment itself owns the observers, and onStart removes its earlier observers before
        // adding new ones, so repeated starts do not stack them.
        lifecycleOwner = this;

        emptyStateText = view.findViewById(R.id.textview_empty_state_text);
        emptyStateText.setText("No Sponsors Found");

        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        // If there is no cached event the exception is printed and both references stay null; the
        // rest of the screen is still built.
        try {
            eventPartnersDatabaseReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
            eventPartnersStorageReference = StorageHelper.getStorageRefForEventPartners(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter starts with this empty list; later updates build a new list and pass it in
        // with setData.
        sponsorsList = new ArrayList<EventPartners>();

        recyclerView = view.findViewById(R.id.recycler_view_list);
        sponsorsAdapter = new SponsorsAdapter(mActivity, sponsorsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(sponsorsAdapter);

        //Get list title from arguments
        if (getArguments() != null) {
            // A missing "title" argument gives ""; with no arguments Bundle at all the title stays
            // null.
            this.title = getArguments().getString("title", "");
        }

        FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Drops entries from an earlier start before the observer delivers a new list.
        if (sponsorsList != null) {
            sponsorsList.clear();
        }

        sponsorViewModel.removeObservers(lifecycleOwner);
        sponsorViewModel.getSponsorsList().observe(lifecycleOwner, new Observer<List<EventPartners>>() {
            @Override
            public void onChanged(@Nullable List<EventPartners> eventPartnersList) {
                // A null delivery keeps the previous list, and the size check below decides
                // between showing sponsors and the empty state.
                if (eventPartnersList != null) {
                    sponsorsList = new ArrayList<EventPartners>(eventPartnersList);
                }
                if (sponsorsList.size() > 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            emptyStateText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    sponsorsAdapter.setData(sponsorsList);
                    // The adapter first shows sponsors without images; the image chain then starts
                    // at the first sponsor.
                    getImageUri(0);
                } else {

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progressBar.setVisibility(View.GONE);
                            emptyStateText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });


        // Every start counts as one sponsors view, including a return to this screen from the
        // background.
        runTransaction();
    }

    // Increments the sponsors view counter for this event
    private void runTransaction() {
        FirebaseDatabase.getInstance().getReference()
                .child("event-analytics")
                .child(ConstantsHelper.getPrefsEventId(mActivity))
                .child("sponsors-views")
                .child("android")
                .runTransaction(new Transaction.Handler() {
                    // A missing value counts as 0, so a new counter becomes 1 and a stored 5
                    // becomes 6; a stored integer comes back as Long, which the cast expects.
                    public Transaction.Result doTransaction(MutableData currentData) {
                        long views = 0;
                        if (currentData == null) {
                            return Transaction.success(currentData);
                        } else {
                            if (currentData.getValue() != null) {
                                views = (Long) currentData.getValue();
                            }
                            currentData.setValue(views + 1);
                        }
                        return Transaction.success(currentData);
                    }

                    // The result is ignored, so a failed or uncommitted increment goes unreported.
                    public void onComplete(DatabaseError databaseError, boolean committed,
                                           DataSnapshot currentData) {
                    }
                });
    }

    // Loads sponsor images one after another, starting at the given index
    private void getImageUri(final int count) {
        // Removes the previous index's observer before observing the next key, so one image
        // request is followed at a time; with three sponsors the chain runs 0, 1, 2 and stops when
        // count + 1 reaches 3.
        try {
            firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
            firebaseStorageImageViewModel.getSponsorImage(sponsorsList.get(count).getKey()).observe(lifecycleOwner, new Observer<Uri>() {
                @Override
                public void onChanged(@Nullable Uri uri) {
                    // The bound check covers a later sponsor update that replaced sponsorsList
                    // with a shorter list while this image was loading.
                    if (uri != null && count < sponsorsList.size()) {
                        sponsorsList.get(count).setImageUrl(uri);
                    }
                    if (count + 1 < sponsorsList.size())
                        getImageUri(count + 1);
                    else {
                        // The last image has been handled, so the image observer is dropped and
                        // the adapter receives the list with all URIs set.
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        sponsorsAdapter.setData(sponsorsList);
                    }
                }
            });
        } catch (IndexOutOfBoundsException e) {
            // An index past the end, as when the list became empty, ends the chain here without a
            // final adapter refresh.
            e.printStackTrace();
        }

    }
}
