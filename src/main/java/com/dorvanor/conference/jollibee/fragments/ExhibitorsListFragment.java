/*
 * Shows the event's exhibitors in a list built with SponsorsAdapter, then fills in their logos one
 * at a time. Both view models are taken from the host activity and set up for the event id stored
 * in the preferences. onStart observes the exhibitor list. Each update replaces mExhibitorsList
 * with a copy, hands it to the adapter and restarts the logo chain at index 0. getImageUri
 * observes one logo Uri, stores it on that exhibitor and moves on to the next, so one logo request
 * is observed at a time and the adapter is refreshed once, after the last logo.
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
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.SponsorsAdapter;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.models.EventPartners;
import com.dorvanor.conference.jollibee.repositories.ExhibitorsRepository;
import com.dorvanor.conference.jollibee.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;
import com.dorvanor.conference.jollibee.viewmodels.ExhibitorsViewModel;
import com.dorvanor.conference.jollibee.viewmodels.FirebaseStorageImageViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the event's active exhibitors with their logos, the way SponsorsListFragment lists the
 * sponsors. Tapping an exhibitor opens its review.
 */
public class ExhibitorsListFragment extends ThemedFragment {

    public static final String TAG = "ExhibitorsListFragment";
    private Activity mActivity;
    private ExhibitorsViewModel mExhibitorsViewModel;
    private FirebaseStorageImageViewModel mFirebaseStorageImageViewModel;

    private TextView mEmptyStateText;
    private ProgressBar mProgressBar;
    private SponsorsAdapter mExhibitorsAdapter;
    /**
     * Starts empty so the adapter has a list before the first update. Each exhibitor update
     * replaces this list rather than adding to it, so the adapter must be given the new list
     * through setData.
     */
    private ArrayList<EventPartners> mExhibitorsList = new ArrayList<>();

    public static ExhibitorsListFragment newInstance(String title) {
        ExhibitorsListFragment fragment = new ExhibitorsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so these view models outlive this fragment and can be shared
        // with other fragments of the same activity.
        mExhibitorsViewModel = ViewModelProviders.of(getActivity()).get(ExhibitorsViewModel.class);
        mFirebaseStorageImageViewModel = ViewModelProviders.of(getActivity()).get(FirebaseStorageImageViewModel.class);
        mExhibitorsViewModel.init(new ExhibitorsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
        mFirebaseStorageImageViewModel.init(new FirebaseStorageImageRepository(ConstantsHelper.getPrefsEventId(getActivity()), null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        mActivity = getActivity();

        mEmptyStateText = view.findViewById(R.id.textview_empty_state_text);
        mEmptyStateText.setText("No Exhibitors Found");
        mProgressBar = view.findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_list);
        mExhibitorsAdapter = new SponsorsAdapter(mActivity, mExhibitorsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(mExhibitorsAdapter);

        // Without arguments the title passed is null; with arguments, a missing title becomes an
        // empty string.
        FragmentNavigationHelper.setToolbarTitle(mActivity, getArguments() != null ? getArguments().getString("title", "") : null, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observers this fragment left on the view model are removed first, so returning to the
        // screen does not stack one more observer per onStart.
        mExhibitorsViewModel.removeObservers(this);
        mExhibitorsViewModel.getExhibitorsList(false).observe(this, new Observer<List<EventPartners>>() {
            @Override
            public void onChanged(@Nullable List<EventPartners> exhibitors) {
                // A null update is treated as an empty list, which shows the empty-state text and
                // starts no logo loading.
                mExhibitorsList = exhibitors != null ? new ArrayList<>(exhibitors) : new ArrayList<EventPartners>();
                mProgressBar.setVisibility(View.GONE);
                mEmptyStateText.setVisibility(mExhibitorsList.isEmpty() ? View.VISIBLE : View.GONE);
                mExhibitorsAdapter.setData(mExhibitorsList);
                if (!mExhibitorsList.isEmpty()) {
                    getImageUri(0);
                }
            }
        });
    }

    // Loads the exhibitors' logos one after another, starting at the given index
    private void getImageUri(final int count) {
        // Drops the observer of the previous logo step before observing the next one. A new
        // exhibitor update calling getImageUri(0) therefore also cuts off a chain that is still
        // running.
        mFirebaseStorageImageViewModel.removeObservers(this);
        mFirebaseStorageImageViewModel.getSponsorImage(mExhibitorsList.get(count).getKey()).observe(this, new Observer<Uri>() {
            @Override
            public void onChanged(@Nullable Uri uri) {
                // The list may have been replaced by a shorter one while this logo was loading,
                // and then count points past its end. Example: with a list of 3, the step at count
                // 2 is waiting when an update shrinks the list to 2; since 2 >= 2, the result is
                // dropped.
                if (count >= mExhibitorsList.size()) {
                    return;
                }
                // The Uri may be null and is stored as it came.
                mExhibitorsList.get(count).setImageUrl(uri);
                if (count + 1 < mExhibitorsList.size()) {
                    getImageUri(count + 1);
                } else {
                    mFirebaseStorageImageViewModel.removeObservers(ExhibitorsListFragment.this);
                    // The adapter is given the list again only here, after the last logo, so the
                    // logos show up together rather than one by one.
                    mExhibitorsAdapter.setData(mExhibitorsList);
                }
            }
        });
    }
}
