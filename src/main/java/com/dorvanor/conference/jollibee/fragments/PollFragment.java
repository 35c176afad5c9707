/*
 * Loads the event's polls and every participant's votes from the Firebase database, one read each,
 * tallies them and hands the polls to PollRecyclerAdapter. The two reads are nested: votes are
 * read only after the polls arrive, because they are matched against each poll's key and answer
 * keys. Nothing listens for later changes, so new votes show only when the view is created again.
 * The adapter reports a recorded vote through pollAnswered, which opens a confirmation dialog; the
 * dialog's callbacks only log.
 */
package com.dorvanor.conference.jollibee.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.PollRecyclerAdapter;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.models.polls.PollAnswers;
import com.dorvanor.conference.jollibee.models.polls.PollObject;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;
import com.dorvanor.conference.jollibee.views.PollCustomDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's polls: each with its answers, the participants' totals and my earlier vote. Voting
 * happens in PollRecyclerAdapter; a recorded vote is confirmed with a PollCustomDialog.
 */
public class PollFragment extends ThemedFragment implements PollRecyclerAdapter.PollAnswerListener,
        PollCustomDialog.CustomDialogCallbacks {

    private static final String TAG = "PollFragment";

    private RecyclerView mRecyclerView;
    private PollRecyclerAdapter mAdapter;
    private ProgressBar mProgressBar;
    private String mTitle;

    public PollFragment() {
        // Required empty public constructor
    }

    public static PollFragment newInstance(String title) {
        PollFragment pollFragment = new PollFragment();
        final Bundle args = new Bundle();
        args.putString("title", title);
        pollFragment.setArguments(args);
        return pollFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_poll, container, false);

        if (getArguments() != null)
            mTitle = getArguments().getString("title", "");
        FragmentNavigationHelper.setToolbarTitle(getActivity(), mTitle, false);

        mProgressBar = fragmentView.findViewById(R.id.progress_bar);
        mRecyclerView = fragmentView.findViewById(R.id.recycler_view_polls);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The fragment is passed as the adapter's PollAnswerListener, which is how pollAnswered
        // gets called.
        mAdapter = new PollRecyclerAdapter(getActivity(), this);
        mRecyclerView.setAdapter(mAdapter);

        // Runs on every creation of the view, so each return to this screen reads the polls
        // afresh.
        getPolls();
        return fragmentView;
    }

    /**
     * Reads the event's polls, then every participant's votes: each vote adds one to its poll's and
     * its answer's totals, and my own marks the poll answered and the answer chosen.
     */
    private void getPolls() {
        mProgressBar.setVisibility(View.VISIBLE);
        final DatabaseReference root = ConferenceApplication.getInstance().getRootFirebaseDatabaseReference();
        final String eventId = ConferenceApplication.getInstance().getEvent().getEventId();
        // Requires a loaded event and a signed-in user. The user id picks out my own votes below.
        final String userId = ConferenceApplication.getInstance().getFirebaseUser().getUid();

        DatabaseTablesHelper.getEventPollsDatabaseReference(root, eventId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot pollsSnapshot) {
                // Built fresh on each read. The totals below are added onto whatever each
                // PollObject took from its snapshot.
                final List<PollObject> polls = new ArrayList<>();
                for (DataSnapshot pollSnapshot : pollsSnapshot.getChildren()) {
                    polls.add(new PollObject(pollSnapshot));
                }

                DatabaseTablesHelper.getEventPollAnswersDatabaseReference(root, eventId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot answersSnapshot) {
                        for (DataSnapshot participantSnapshot : answersSnapshot.getChildren()) {
                            // Vote children are keyed by participant id. Each holds one child per
                            // poll key, which maps answer keys to booleans.
                            boolean isMine = participantSnapshot.getKey().equals(userId);
                            for (PollObject poll : polls) {
                                DataSnapshot voteSnapshot = participantSnapshot.child(poll.getPollObjectKey());
                                // A participant who did not vote on this poll adds nothing to it.
                                if (!voteSnapshot.exists()) continue;

                                // The poll total counts voters, not chosen answers. Participant X
                                // marks a1 and a2 on poll P, and Y marks only a1: P gets 2, a1
                                // gets 2 and a2 gets 1.
                                poll.setPollTotalAnswers(poll.getPollTotalAnswers() + 1);
                                if (isMine) poll.setPollAnswered(true);
                                for (PollAnswers answer : poll.getPollAnswersList()) {
                                    // A missing or false answer value fails Boolean.TRUE.equals
                                    // and is not counted.
                                    if (Boolean.TRUE.equals(voteSnapshot.child(answer.getPollAnswerKey()).getValue(Boolean.class))) {
                                        answer.setPollTotalAnswers(answer.getPollTotalAnswers() + 1);
                                        if (isMine) answer.setChosenAnswer(true);
                                    }
                                }
                            }
                        }
                        // Polls nobody voted on are still passed to the adapter and shown.
                        mAdapter.setData(polls);
                        mProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        onPollsCancelled(databaseError);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onPollsCancelled(databaseError);
            }
        });
    }

    /**
     * A failure of either read ends here: the progress bar is hidden and the adapter keeps the
     * data it had, which is empty on the first load.
     */
    private void onPollsCancelled(DatabaseError databaseError) {
        Log.e(TAG, "Error reading the polls", databaseError.toException());
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void pollAnswered() {
        // The vote is written by the adapter; it can land after the user has left the screen.
        if (isAdded()) {
            // Shown through the child fragment manager, so the dialog belongs to this fragment.
            PollCustomDialog.newInstance(getString(R.string.title_poll), getString(R.string.message_poll_answered),
                    null, getString(R.string.action_poll_ok), null).show(getChildFragmentManager(), TAG);
        }
    }

    @Override
    public void onNegativePressed() {
        Log.d(TAG, "Poll dialog closed");
    }

    /**
     * The PollAnswers argument is not used; confirming only logs.
     */
    @Override
    public void onPositivePressed(PollAnswers pollAnswers) {
        Log.d(TAG, "Poll dialog confirmed");
    }
}
