/*
 * Shows the sessions of the event stored in preferences: all of them, or in agenda mode only those
 * whose ids are among the user's joined session ids. The arguments set by newInstance are read in
 * onCreate. onCreateView builds the views and the adapter, and initialises both view models for
 * that event. onViewCreated observes tracks, which give the adapter an id-to-name map, and
 * sessions, which go through showSessions. The view models must be initialised in onCreateView,
 * because onViewCreated observes them straight after.
 */
package com.dorvanor.conference.jollibee.fragments.session;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.SessionAdapter;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.models.Session;
import com.dorvanor.conference.jollibee.models.Track;
import com.dorvanor.conference.jollibee.repositories.SessionsRepository;
import com.dorvanor.conference.jollibee.repositories.TracksRepository;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;
import com.dorvanor.conference.jollibee.viewmodels.SessionViewModel;
import com.dorvanor.conference.jollibee.viewmodels.TracksViewModel;
import com.dorvanor.conference.jollibee.viewmodels.ViewModelHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The drawer's schedule (all sessions of the event) and my agenda (only the sessions the user
 * joined), by day and time. A tap opens the session's details.
 */
public class SessionListFragment extends ThemedFragment {

    public static final String TAG = "SessionListFragment";
    /**
     * The argument keys are written by newInstance and read back in onCreate, so title and mode
     * survive the system recreating the fragment.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_IS_MY_AGENDA = "is_my_agenda";

    private String mTitle;
    /** True lists only the joined sessions. */
    private boolean mIsMyAgenda;

    private SessionAdapter mSessionAdapter;
    private TextView mEmptyStateText;
    private ProgressBar mProgressBar;
    private SessionViewModel mSessionViewModel;
    private TracksViewModel mTracksViewModel;

    /**
     * The values go into the arguments bundle and not into fields, because a fragment the
     * framework recreates is built with the no-argument constructor and only keeps its arguments.
     */
    public static SessionListFragment newInstance(String title, boolean isMyAgenda) {
        SessionListFragment fragment = new SessionListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_IS_MY_AGENDA, isMyAgenda);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mTitle stays null and mIsMyAgenda stays false, so the full schedule is
        // shown.
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            mIsMyAgenda = getArguments().getBoolean(ARG_IS_MY_AGENDA);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_list, container, false);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), mTitle, false);
        mEmptyStateText = view.findViewById(R.id.textview_empty_state_text);
        // The empty-state text depends on the mode, but it stays hidden until showSessions finds
        // an empty or null list.
        mEmptyStateText.setText(mIsMyAgenda ? R.string.label_no_joined_sessions : R.string.label_no_sessions);
        mProgressBar = view.findViewById(R.id.progress_bar);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_sessions);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A tap pushes the details screen for the session's id through the dashboard, so Back
        // returns to this list.
        mSessionAdapter = new SessionAdapter(getContext(), mThemeUtil, new SessionAdapter.OnSessionClickedListener() {
            @Override
            public void onSessionClicked(Session session) {
                FragmentNavigationHelper.changeFragment(getActivity(),
                        SessionDetailsFragment.newInstance(session.getSessionId()), SessionDetailsFragment.TAG);
            }
        });
        recyclerView.setAdapter(mSessionAdapter);

        // Both repositories are built for the same event id, read once here from preferences.
        String eventId = ConstantsHelper.getPrefsEventId(getActivity());
        ViewModelProvider provider = ViewModelHelper.getViewModelProvider(getActivity(), null);
        mSessionViewModel = provider.get(SessionViewModel.class);
        mSessionViewModel.init(new SessionsRepository(eventId));
        mTracksViewModel = provider.get(TracksViewModel.class);
        mTracksViewModel.init(new TracksRepository(eventId));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner stays visible until the first session result reaches showSessions, which
        // hides it whether or not there are sessions.
        mProgressBar.setVisibility(View.VISIBLE);
        mTracksViewModel.getTrackList().observe(getViewLifecycleOwner(), new Observer<List<Track>>() {
            @Override
            public void onChanged(List<Track> tracks) {
                // A null track list still hands the adapter an empty, non-null map.
                HashMap<String, String> trackNames = new HashMap<>();
                if (tracks != null) {
                    for (Track track : tracks) {
                        // If two tracks share an id, the later one's name wins.
                        trackNames.put(track.getTrackId(), track.getName());
                    }
                }
                mSessionAdapter.setTrackNames(trackNames);
            }
        });
        mSessionViewModel.getSessionsList().observe(getViewLifecycleOwner(), new Observer<List<Session>>() {
            @Override
            public void onChanged(final List<Session> sessions) {
                // A null list or the full schedule skips the joined-id lookup; a null list ends in
                // the empty state.
                if (sessions == null || !mIsMyAgenda) {
                    showSessions(sessions);
                    return;
                }
                String userId = ConferenceApplication.getInstance().getFirebaseUser().getUid();
                String eventId = ConstantsHelper.getPrefsEventId(getActivity());
                mSessionViewModel.getJoinedSessionsId(userId, eventId).observe(getViewLifecycleOwner(), new Observer<List<String>>() {
                    @Override
                    public void onChanged(List<String> joinedSessionIds) {
                        // The filter keeps the order of the session list. For example, sessions A,
                        // B, C with joined ids [C, A] give [A, C]. Null joined ids give an empty
                        // list and the empty text.
                        List<Session> joinedSessions = new ArrayList<>();
                        for (Session session : sessions) {
                            if (joinedSessionIds != null && joinedSessionIds.contains(session.getSessionId())) {
                                joinedSessions.add(session);
                            }
                        }
                        showSessions(joinedSessions);
                    }
                });
            }
        });
    }

    /**
     * Shared end point of both modes: it always hides the spinner first, then shows either the
     * empty text or the list.
     */
    private void showSessions(@Nullable List<Session> sessions) {
        mProgressBar.setVisibility(View.GONE);
        if (sessions == null || sessions.isEmpty()) {
            mEmptyStateText.setVisibility(View.VISIBLE);
            // An empty list is still handed to the adapter, so rows from an earlier result are
            // cleared.
            mSessionAdapter.setData(new ArrayList<Session>());
            return;
        }
        mEmptyStateText.setVisibility(View.GONE);
        // The day-and-time arrangement runs before setData, so the adapter receives the arranged
        // list.
        Session.arrangeSessionsByDayAndTime(sessions, ConferenceApplication.getInstance().getEvent());
        mSessionAdapter.setData(sessions);
    }
}
