/*
 * Shows one session, found by the id in its arguments, and offers its review from the options
 * menu. The view models come from ViewModelHelper's provider for the host activity and are set up
 * in onCreateView for the event id in the preferences, before onViewCreated observes the session.
 * Each non-null session is stored in mSession and drawn into the text views. It also gets the live
 * Q&A tab added once and starts loading its speakers' names. openReview depends on both mSession
 * and isUserParticipating, so it does nothing until the session has loaded.
 */
package com.dorvanor.conference.jollibee.fragments.session;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.review.WriteReviewActivity;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.SessionAdapter;
import com.dorvanor.conference.jollibee.helpers.AnimationUtil;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.models.EventRatings;
import com.dorvanor.conference.jollibee.models.Session;
import com.dorvanor.conference.jollibee.models.Speaker;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.repositories.EventRatingsRepository;
import com.dorvanor.conference.jollibee.repositories.SessionsRepository;
import com.dorvanor.conference.jollibee.repositories.SpeakerRepository;
import com.dorvanor.conference.jollibee.repositories.UserRepository;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;
import com.dorvanor.conference.jollibee.viewmodels.EventRatingsViewModel;
import com.dorvanor.conference.jollibee.viewmodels.SessionViewModel;
import com.dorvanor.conference.jollibee.viewmodels.SpeakerViewModel;
import com.dorvanor.conference.jollibee.viewmodels.UserViewmodel;
import com.dorvanor.conference.jollibee.viewmodels.ViewModelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One session: its name, day and time, place and speakers, and a live Q&A tab
 * (SessionLiveQaFragment, which keeps isUserParticipating up to date). Its menu opens the
 * session's review.
 */
public class SessionDetailsFragment extends ThemedFragment {

    public static final String TAG = "SessionDetailsFragment";
    /**
     * Argument key shared by newInstance and onCreate.
     */
    private static final String ARG_SESSION_ID = "session_id";

    /** Whether the user may interact with the session; set by the live Q&A tab. */
    public boolean isUserParticipating;

    private String mSessionId;
    /**
     * Null until the first session arrives; openReview and loadSpeakers read it.
     */
    private Session mSession;
    private TextView mNameText, mTimeText, mPlaceText, mSpeakersText;
    private SessionViewModel mSessionViewModel;
    private SpeakerViewModel mSpeakerViewModel;
    private UserViewmodel mUserViewmodel;

    public static SessionDetailsFragment newInstance(String sessionId) {
        SessionDetailsFragment fragment = new SessionDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SESSION_ID, sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSessionId = getArguments().getString(ARG_SESSION_ID);
        }
        // Without this call the fragment's menu, and with it the review item, would not be
        // created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_session_details, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.item_review_session) {
            openReview();
            return true;
        }
        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_details, container, false);
        mNameText = view.findViewById(R.id.text_session_name);
        mTimeText = view.findViewById(R.id.text_session_time);
        mPlaceText = view.findViewById(R.id.text_session_place);
        mSpeakersText = view.findViewById(R.id.text_session_speakers);

        String eventId = ConstantsHelper.getPrefsEventId(getActivity());
        // The provider is tied to the activity, so the view models are looked up there, and init
        // is called again on every view creation.
        ViewModelProvider provider = ViewModelHelper.getViewModelProvider(getActivity(), null);
        mSessionViewModel = provider.get(SessionViewModel.class);
        mSessionViewModel.init(new SessionsRepository(eventId));
        mSpeakerViewModel = provider.get(SpeakerViewModel.class);
        mSpeakerViewModel.init(new SpeakerRepository(eventId));
        mUserViewmodel = provider.get(UserViewmodel.class);
        mUserViewmodel.init(new UserRepository(null));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observed with the view's lifecycle, so updates stop when the view is destroyed and start
        // again with the next view.
        mSessionViewModel.getSession(mSessionId).observe(getViewLifecycleOwner(), new Observer<Session>() {
            @Override
            public void onChanged(Session session) {
                // A missing session only logs and leaves the screen as it was.
                if (session == null) {
                    Log.e(TAG, "No session " + mSessionId);
                    return;
                }
                showSession(session);
            }
        });
    }

    private void showSession(Session session) {
        mSession = session;
        // Arrays.asList wraps this same session object without copying it, so anything the call
        // sets on it is in place before formatTime reads the session below.
        Session.arrangeSessionsByDayAndTime(Arrays.asList(session), ConferenceApplication.getInstance().getEvent());
        FragmentNavigationHelper.setToolbarTitle(getActivity(), session.getName(), false);
        mNameText.setText(session.getName());
        mTimeText.setText(SessionAdapter.formatTime(getContext(), session));
        mPlaceText.setText(session.getLocation());
        // The session can arrive more than once, and the tab can be restored after recreation.
        // Adding it only when the container is empty keeps the running Q&A tab instead of
        // replacing it.
        if (getChildFragmentManager().findFragmentById(R.id.frame_session_tab) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.frame_session_tab, SessionLiveQaFragment.newInstance(session))
                    .commit();
        }
        loadSpeakers();
    }

    /**
     * The review form with the user's earlier review of the session, under the same rule as the
     * live Q&A: a participant, or anyone when the session is open to all and ratable.
     */
    private void openReview() {
        if (mSession == null) {
            return;
        }
        // Example: a non-participant on a session that is open to all but not ratable gets the
        // toast; if the same session is also ratable, the review opens.
        if (!isUserParticipating && !(mSession.isOpenToAll() && mSession.isRatable())) {
            ToastUtil.makeToast(getContext(), getString(R.string.error_message_prohibited_interaction_session));
            return;
        }
        // The earlier rating is looked up again on each tap, with the repository set for the event
        // id in the preferences.
        EventRatingsViewModel eventRatingsViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(EventRatingsViewModel.class);
        eventRatingsViewModel.init(new EventRatingsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
        final LiveData<EventRatings> earlierRating = eventRatingsViewModel.getSessionEventRating(mSession.getSessionId(),
                ConferenceApplication.getInstance().getFirebaseUser().getUid());
        earlierRating.observe(getViewLifecycleOwner(), new Observer<EventRatings>() {
            @Override
            public void onChanged(EventRatings eventRatings) {
                // Removed on the first value, which may be null when there is no earlier review.
                // One tap therefore starts the review screen once, and later updates do not start
                // it again.
                earlierRating.removeObserver(this);
                startActivity(WriteReviewActivity.newIntent(getContext(), false, true, false, mSession.getSessionId(), eventRatings));
                // Requires the host to be an AppCompatActivity for this cast.
                AnimationUtil.slideToLeftTransition((AppCompatActivity) getActivity());
            }
        });
    }

    /** The event's speakers of this session, each name read from the user's details. */
    private void loadSpeakers() {
        mSpeakerViewModel.getSpeakersList().observe(getViewLifecycleOwner(), new Observer<List<Speaker>>() {
            @Override
            public void onChanged(List<Speaker> speakers) {
                // Each speakers update starts a fresh list of names.
                final List<String> names = new ArrayList<>();
                // A null list leaves the speakers text as it was, and so does a list in which no
                // speaker has this session.
                if (speakers == null) {
                    return;
                }
                for (Speaker speaker : speakers) {
                    // A speaker is kept only when their session map has a non-null entry under
                    // this session's id.
                    if (speaker.getSessionIdList().get(mSession.getSessionId()) == null) {
                        continue;
                    }
                    mUserViewmodel.getUserData(speaker.getSpeakerKey()).observe(getViewLifecycleOwner(), new Observer<User>() {
                        @Override
                        public void onChanged(User user) {
                            if (user != null) {
                                // Names are added in the order their user data arrives, and the
                                // whole text is joined again each time. With two speakers, it
                                // reads "A B" and then "A B, C D".
                                names.add(getString(R.string.format_user_name, user.getFirstName(), user.getLastName()));
                                mSpeakersText.setText(TextUtils.join(", ", names));
                            }
                        }
                    });
                }
            }
        });
    }
}
