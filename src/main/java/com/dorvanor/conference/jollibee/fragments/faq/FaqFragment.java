/*
 * Shows the event's frequently asked questions in a vertical list backed by a view model. onCreate
 * gets the FaqViewModel through ViewModelHelper for the host activity and initialises it with a
 * repository for the event id kept in preferences. onCreateView builds the list and sets the
 * toolbar title from the arguments. Each onStart shows the progress bar and observes the view
 * model's list, and onStop removes the observers for that same owner, so updates reach the adapter
 * only between start and stop.
 */
package com.dorvanor.conference.jollibee.fragments.faq;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.adapters.faq.FaqAdapter;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.models.Faq;
import com.dorvanor.conference.jollibee.repositories.FaqRepository;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;
import com.dorvanor.conference.jollibee.viewmodels.FaqViewModel;
import com.dorvanor.conference.jollibee.viewmodels.ViewModelHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that displays all frequently asked questions
 */
public class FaqFragment extends ThemedFragment {

    //////////////////
    // Fields
    /////////////////

    private static final String TAG = "FaqFragment";

    /**
     * Starts empty and is handed to the adapter in onCreateView, so the list shows no rows until
     * the first observed value arrives.
     */
    private ArrayList<Faq> mFaqArrayList = new ArrayList<>();
    private FaqAdapter mFaqAdapter;

    private Activity mActivity;
    private RecyclerView mFaqRecyclerView;
    private String title;
    /**
     * Set to the fragment itself in onCreateView; onStart observes with it and onStop removes
     * observers with it, so both calls must use this same owner.
     */
    private LifecycleOwner lifecycleOwner;
    private TextView textViewEmptyText;
    private ProgressBar mProgressBar;
    private FaqViewModel faqViewModel;
    private FragmentActivity fragmentActivity;

    //////////////////
    /// Lifecycle methods
    //////////////////

    public static FaqFragment newInstance(String title) {
        FaqFragment mFaqFragment = new FaqFragment();
        final Bundle args = new Bundle();
        // The title goes into the arguments so it is still there when the fragment is recreated;
        // onCreateView reads it back under the same "title" key.
        args.putString("title", title);
        mFaqFragment.setArguments(args);
        return mFaqFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentActivity = getActivity();

        // The provider is built from the activity returned by getActivity(), and init runs on
        // every onCreate with a new repository for the event id stored in preferences.
        faqViewModel = ViewModelHelper.getViewModelProvider(fragmentActivity, null).get(FaqViewModel.class);
        faqViewModel.init(new FaqRepository(ConstantsHelper.getPrefsEventId(fragmentActivity)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_faq, container, false);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); // For vector drawable support

        lifecycleOwner = this;

        mFaqRecyclerView = fragmentView.findViewById(R.id.recycler_view_faq);
        mProgressBar = fragmentView.findViewById(R.id.progress_bar);
        textViewEmptyText = fragmentView.findViewById(R.id.textview_empty_text);

        if (getArguments() != null) {
            // A missing title falls back to an empty string; with no arguments at all, title stays
            // null when it is passed to the toolbar helper.
            title = getArguments().getString("title", "");
        }

        // Changed the Activity title for the individual fragments
        FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);

        // Get activity
        mActivity = getActivity();
        mFaqAdapter = new FaqAdapter(mThemeUtil, mActivity, mFaqArrayList);
        mFaqRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mFaqRecyclerView.setAdapter(mFaqAdapter);

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The progress bar stays visible until the first value reaches onChanged, which hides it
        // on every branch.
        mProgressBar.setVisibility(View.VISIBLE);

        faqViewModel.getFaqList().observe(lifecycleOwner, new Observer<List<Faq>>() {
            @Override
            public void onChanged(@Nullable List<Faq> faqs) {
                // update UI
                mProgressBar.setVisibility(View.GONE);
                if(faqs != null) {
                    if(!faqs.isEmpty()) {
                        // The cast requires the observed list to be an ArrayList; any other List
                        // implementation would throw ClassCastException here.
                        mFaqAdapter.setData((ArrayList<Faq>) faqs);
                        textViewEmptyText.setVisibility(View.GONE);
                    } else {
                        // An empty list clears the questions shown before and shows the empty text.
                        mFaqAdapter.setData(new ArrayList<Faq>());
                        textViewEmptyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null list is handled like an empty one: earlier rows are cleared and the
                    // empty text appears.
                    mFaqAdapter.setData(new ArrayList<Faq>());
                    textViewEmptyText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // lifecycleOwner is set only in onCreateView, so this check covers a stop that comes
        // without a created view.
        if(lifecycleOwner != null && faqViewModel != null) {
            faqViewModel.removeObservers(lifecycleOwner);
        }
    }
}
