/*
 * Lists polls, one row per PollObject, and each row hosts its own PollAnswersRecyclerAdapter of
 * options with the row's view holder as that adapter's listener. Picking an option writes the
 * user's choice for that poll to Firebase Realtime Database. When the write succeeds, the holder
 * adjusts the poll's and the options' counts in memory, switches the nested list to results and
 * calls the Fragment's pollAnswered. While the write is pending, the options are hidden behind a
 * progress bar. For an answered, editable poll, a change-vote button turns the nested list back
 * into selectable options.
 */
package com.dorvanor.conference.jollibee.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.models.polls.PollAnswers;
import com.dorvanor.conference.jollibee.models.polls.PollObject;
import com.dorvanor.conference.jollibee.views.CustomLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PollRecyclerAdapter extends RecyclerView.Adapter<PollRecyclerAdapter.PollAnswersViewHolder> {

    /**
     * Shared with the view holders: they read their PollObject from it by adapter position, and
     * the vote callback changes those PollObjects in place.
     */
    private List<PollObject> data;
    private Context mContext;

    private PollAnswerListener pollAnswerListener;

    private static final String TAG = PollRecyclerAdapter.class.getSimpleName();

    /**
     * The Fragment is cast to PollAnswerListener here, so it must implement it; mContext must be
     * an Activity for setData and clearData.
     */
    public PollRecyclerAdapter(Context context, Fragment fragment) {
        mContext = context;
        data = new ArrayList<>();
        this.pollAnswerListener = (PollAnswerListener) fragment;
    }

    public void setData(List<PollObject> dataList){
        data = new ArrayList<>(dataList);

        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PollRecyclerAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void addData(List<PollObject> mData){
        data.addAll(mData);
        notifyDataSetChanged();
    }

    public void addData(PollObject item){
        data.add(item);
        notifyDataSetChanged();
    }

    public void clearData(){
        data.clear();

        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PollRecyclerAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * The position must be within the list, or remove throws IndexOutOfBoundsException.
     */
    public void removeData(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    public List<PollObject> getData(){
        return data;
    }

    @NonNull
    @Override
    public PollAnswersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.item_specific_poll, parent, false);
        PollAnswersViewHolder holder = new PollAnswersViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PollAnswersViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * Implements the nested adapter's listener, so a tapped option comes back to the holder that
     * owns the poll, its progress bar and its change-vote button.
     */
    class PollAnswersViewHolder extends RecyclerView.ViewHolder implements PollAnswersRecyclerAdapter.PollAnswerListener {

        private RecyclerView recyclerViewPollOptions;
        private PollAnswersRecyclerAdapter recyclerAdapter;

        private TextView textViewPollHeader;
        private TextView textViewPollQuestion;
        private Button changeVoteButton;

        private ProgressBar progressBar;

        private int currentPollCount, totalQuestionsCount;

        PollAnswersViewHolder(View itemView) {
            super(itemView);

            changeVoteButton = itemView.findViewById(R.id.button_change_vote);
            textViewPollHeader = itemView.findViewById(R.id.textview_poll_question_header);
            textViewPollQuestion = itemView.findViewById(R.id.textview_poll_question);
            recyclerViewPollOptions = itemView.findViewById(R.id.recycler_view_poll);
            progressBar = itemView.findViewById(R.id.progress_bar);

        }

        /**
         * A new nested adapter is built on every bind, so its answered flag, total and list are
         * reset from the PollObject; a change-vote tap that was not followed by a vote is undone
         * when the row is rebound.
         */
        void bindViewHolderItems(PollObject pollObject) {

            // Headers number from 1: position 0 shows "POLL QUESTION #1".
            this.currentPollCount = getAdapterPosition() + 1;
            this.totalQuestionsCount = getData().size();

            recyclerAdapter = null;
            recyclerAdapter = new PollAnswersRecyclerAdapter(mContext,
                    pollObject.getPollTotalAnswers(),
                    pollObject.getPollAnswered(),this);
            recyclerAdapter.setData(pollObject.getPollAnswersList());
            recyclerViewPollOptions.setLayoutManager(new CustomLinearLayoutManager(mContext));
            recyclerViewPollOptions.setAdapter(recyclerAdapter);


            textViewPollHeader.setText("POLL QUESTION #"+currentPollCount);
            textViewPollQuestion.setText(pollObject.getPollObjectQuestion());


            // The change-vote button appears only for a poll that is both answered and editable;
            // in every other case it is hidden.
            if(pollObject.getPollAnswered()){

                if(pollObject.getAnswerEditable())
                    changeVoteButton.setVisibility(View.VISIBLE);
                else
                    changeVoteButton.setVisibility(View.GONE);
            }
            else{
                changeVoteButton.setVisibility(View.GONE);
            }

            // Only the nested adapter's answered flag is cleared, so its rows show the tappable
            // options again; the counts and chosen marks on the PollObject stay as they were until
            // a new vote completes.
            changeVoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeVoteButton.setVisibility(View.GONE);
                    recyclerAdapter.setAnswered(false);
                    recyclerAdapter.notifyDataSetChanged();
                }
            });

        }


        @Override
        public void onAnswerSelected(PollAnswers answers) {
            // A poll whose answer cannot be edited asks for confirmation first, since the vote
            // cannot be changed afterwards; an editable poll votes at once.
            if(!data.get(getAdapterPosition()).getAnswerEditable()){
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Poll");
                builder.setMessage("Changes can't be made. Do you want to submit your answer now?");
                // Nothing else to do: the dialog closes on its own and the options stay as they
                // were.
                builder.setNegativeButton("Go back", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressBar.setVisibility(View.VISIBLE);
                        recyclerViewPollOptions.setVisibility(View.GONE);

                        // The poll is looked up again when Yes is pressed, from this holder's
                        // position at that moment.
                        voteOnPoll(answers, getData().get(getAdapterPosition()));
                    }
                });
                builder.show();
            }
            else{

                progressBar.setVisibility(View.VISIBLE);
                recyclerViewPollOptions.setVisibility(View.GONE);

                voteOnPoll(answers, getData().get(getAdapterPosition()));
            }

        }

        private void voteOnPoll(PollAnswers pollAnswers, PollObject pollObject){


            // Path of event id, then user key, then poll key under event-participant-poll-answers,
            // so each user has one record per poll.
            final DatabaseReference currentPollReference = FirebaseDatabase.getInstance().getReference()
                    .child("event-participant-poll-answers")
                    .child(ConferenceApplication.getInstance().getEvent().getEventId())
                    .child(ConferenceApplication.getInstance().getCurrentUser().getUserKey())
                    .child(pollObject.getPollObjectKey());

            // setValue replaces the whole node, so a map holding only the new answer key drops any
            // earlier choice and the record keeps just the latest answer.
            final Map<String, Object> answerTaker = new HashMap<>();
            answerTaker.put(pollAnswers.getPollAnswerKey(), true);

            currentPollReference.setValue(answerTaker)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            // Hidden on both outcomes; each branch below shows the options list
                            // again.
                            progressBar.setVisibility(View.GONE);

                            // On success, the in-memory PollObject is updated to match the write,
                            // the nested list is refreshed, and the Fragment's pollAnswered is
                            // called last.
                            if (task.isSuccessful()) {

                                ///////////////////// POLL VALUES UPDATE STARTS HERE //////////////////////
                                if(!pollObject.getPollAnswered()) {
                                    // The poll's total counts voters, so it rises only on the
                                    // first vote; a changed vote keeps it.
                                    pollObject.setPollAnswered(true);
                                    pollObject.setPollTotalAnswers(pollObject.getPollTotalAnswers() + 1);
                                }

                                // Example: A has 5 and is chosen, B has 2, and the total is 7.
                                // Voting B leaves the total at 7, raises B to 3 and marks it
                                // chosen, and lowers A to 4 and unmarks it. Voting A again changes
                                // no count, since A is already chosen.
                                for (PollAnswers answers : pollObject.getPollAnswersList()) {

                                    if (answers.getPollAnswerKey().equals(pollAnswers.getPollAnswerKey())) {
                                        if(!answers.getChosenAnswer()){
                                            answers.setPollTotalAnswers(answers.getPollTotalAnswers() + 1);
                                        }

                                        answers.setChosenAnswer(true);

                                    } else {
                                        if(answers.getChosenAnswer()){
                                            answers.setPollTotalAnswers(answers.getPollTotalAnswers() - 1);
                                        }

                                        answers.setChosenAnswer(false);
                                    }
                                }

                                pollObject.setPollAnswered(true);
                                ///////////////////// POLL VALUES UPDATE ENDS HERE //////////////////////


                                ///////////// REFRESHING OF EVERY INDIVIDUAL RECYCLER STARTS HERE //////
                                recyclerAdapter.setAnswered(true);
                                // setData hands the nested adapter a copy of the updated list, and
                                // the preceding setAnswered(true) makes its rows show results.
                                recyclerAdapter.setData(pollObject.getPollAnswersList());
                                recyclerAdapter.setTotalAnswerCount(pollObject.getPollTotalAnswers());
                                recyclerViewPollOptions.setVisibility(View.VISIBLE);

                                // The poll is answered at this point, so only getAnswerEditable
                                // decides whether the button shows.
                                if(pollObject.getPollAnswered()){

                                    if(pollObject.getAnswerEditable())
                                        changeVoteButton.setVisibility(View.VISIBLE);
                                    else
                                        changeVoteButton.setVisibility(View.GONE);
                                }
                                else{
                                    changeVoteButton.setVisibility(View.GONE);
                                }
                                ///////////// REFRESHING OF EVERY INDIVIDUAL RECYCLER ENDS HERE ////////

                                pollAnswerListener.pollAnswered();

                            }
                            else {

                                // On failure the local counts are left unchanged, and the options
                                // are shown again so that the user can vote again.
                                recyclerViewPollOptions.setVisibility(View.VISIBLE);
                                ToastUtil.makeToast(mContext,
                                        "Error on voting");

                                Log.e("TAG", "Error on voting", task.getException());
                            }

                        }
                    });


        }

    }

    /**
     * Implemented by the Fragment passed to the constructor; called after each successful vote
     * write, once the row has been updated.
     */
    public interface PollAnswerListener{
        void pollAnswered();
    }
}
