/*
 * Shows the answer options of one poll as rows and turns a tap on an option into a call to the
 * PollAnswerListener given at construction, which is either a Fragment or a view holder that
 * implements it. Each row holds two layouts over the same item: a tappable option, and a result
 * showing that option's share of totalAnswerCount as a percentage. isAnswered picks which layout
 * is visible and is read at bind time, so after setAnswered or setTotalAnswerCount the caller must
 * notify the adapter before the rows change.
 */
package com.dorvanor.conference.jollibee.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.models.polls.PollAnswers;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class PollAnswersRecyclerAdapter extends RecyclerView.Adapter<PollAnswersRecyclerAdapter.PollAnswersViewHolder> {

    /**
     * Replaced with a fresh copy by setData, but changed in place by addData, clearData and
     * removeData; getData hands out this same list, so the click handler reads whatever it holds
     * at click time.
     */
    private List<PollAnswers> data;
    private Context mContext;

    private PollAnswerListener pollAnswerListener;

    /**
     * Denominator for every row's percentage; it is unboxed in getPercentage, so it must not be
     * null when rows are bound.
     */
    private Long totalAnswerCount = 0L;
    /**
     * Unboxed when each row is bound; true shows the result layout and false shows the tappable
     * option layout.
     */
    private Boolean isAnswered = false;

    private static final String TAG = PollAnswersRecyclerAdapter.class.getSimpleName();

    /**
     * The listener is cast here, so a Fragment that does not implement PollAnswerListener fails
     * with ClassCastException at construction rather than on the first tap.
     */
    public PollAnswersRecyclerAdapter(Context context, Long totalAnswerCount, Boolean isAnswered, Fragment listener){
        mContext = context;
        data = new ArrayList<>();
        pollAnswerListener = (PollAnswerListener) listener;

        this.totalAnswerCount = totalAnswerCount;
        this.isAnswered = isAnswered;
    }

    /**
     * Same as the Fragment form, for a view holder that implements PollAnswerListener and hosts
     * this list inside its own row.
     */
    public PollAnswersRecyclerAdapter(Context context, Long totalAnswerCount, Boolean isAnswered, RecyclerView.ViewHolder listener){
        mContext = context;
        data = new ArrayList<>();
        pollAnswerListener = (PollAnswerListener) listener;
        this.totalAnswerCount = totalAnswerCount;
        this.isAnswered = isAnswered;
    }

    public Long getTotalAnswerCount() {
        return totalAnswerCount;
    }

    public void setTotalAnswerCount(Long totalAnswerCount) {
        this.totalAnswerCount = totalAnswerCount;
    }

    public Boolean getAnswered() {
        return isAnswered;
    }

    public void setAnswered(Boolean answered) {
        isAnswered = answered;
    }

    /**
     * The copy keeps later changes to the caller's list away from the rows. The cast needs
     * mContext to be an Activity, and runOnUiThread lets this be called off the main thread.
     */
    public void setData(List<PollAnswers> dataList){
        data = new ArrayList<>(dataList);

        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PollAnswersRecyclerAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Unlike setData and clearData, this notifies directly, so it must be called on the main
     * thread.
     */
    public void addData(List<PollAnswers> dataList){
        data.addAll(dataList);
        notifyDataSetChanged();
    }

    public void addData(PollAnswers item){
        data.add(item);
        notifyDataSetChanged();
    }

    public void clearData(){
        data.clear();

        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PollAnswersRecyclerAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * The position must be within the list, or remove throws IndexOutOfBoundsException. The rows
     * after it are rebound, so their indicators follow their new positions.
     */
    public void removeData(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size() - position);
    }

    public List<PollAnswers> getData(){
        return data;
    }

    @NonNull
    @Override
    public PollAnswersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.item_poll_answers, parent, false);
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


    class PollAnswersViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layoutPollAnswers, layoutPollResult;
        TextView textViewPollAnswer, textViewPollAnswerResult, textViewPollAnswerAnswered;
        TextView textViewPollIndicator, textViewPollIndicatorAnswered;

        PollAnswersViewHolder(View itemView) {
            super(itemView);

            layoutPollAnswers = itemView.findViewById(R.id.layout_poll_answer);
            textViewPollIndicator = itemView.findViewById(R.id.textview_poll_indicator);
            textViewPollAnswer = itemView.findViewById(R.id.textview_poll_answer);

            layoutPollResult = itemView.findViewById(R.id.layout_poll_answer_result);
            textViewPollIndicatorAnswered = itemView.findViewById(R.id.textview_poll_indicator_answered);
            textViewPollAnswerResult = itemView.findViewById(R.id.textview_poll_answer_result);
            textViewPollAnswerAnswered = itemView.findViewById(R.id.textview_poll_answer_value);


        }

        void bindViewHolderItems(PollAnswers pollAnswers) {

            layoutPollAnswers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than bind time, so the reported
                    // item follows later moves. A row being removed or rebound has none.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        pollAnswerListener.onAnswerSelected(getData().get(getAdapterPosition()));
                }
            });

            // Positions 0 to 25 take the matching alphabet entry; from 26 on, the row shows its
            // 1-based number instead, so position 26 reads "27.". Both indicator views get the
            // same text so the option and result layouts agree.
            if(getAdapterPosition()<26){
                textViewPollIndicator.setText(ConstantsHelper.alphabet[getAdapterPosition()]+".");
                textViewPollIndicatorAnswered.setText(ConstantsHelper.alphabet[getAdapterPosition()]+".");
            }
            else{
                textViewPollIndicator.setText((getAdapterPosition() +1)+".");
                textViewPollIndicatorAnswered.setText((getAdapterPosition() +1)+".");
            }

            textViewPollAnswer.setText(pollAnswers.getPollAnswerValue());
            textViewPollAnswerAnswered.setText(pollAnswers.getPollAnswerValue());
            textViewPollAnswerResult.setText(getPercentage(pollAnswers.getPollTotalAnswers()));

            if(isAnswered){
                layoutPollAnswers.setVisibility(View.GONE);
                layoutPollResult.setVisibility(View.VISIBLE);
            }
            else{
                layoutPollResult.setVisibility(View.GONE);
                layoutPollAnswers.setVisibility(View.VISIBLE);
            }

            // Only the chosen answer's result-side views are recoloured through ThemeUtil; nothing
            // here sets colours for the other rows.
            if(pollAnswers.getChosenAnswer()){
                ThemeUtil.changeTextViewColor(ThemeUtil.getInstance(mContext),
                        textViewPollAnswerAnswered);
                ThemeUtil.changeTextViewColor(ThemeUtil.getInstance(mContext),
                        textViewPollAnswerResult);
                ThemeUtil.changeTextViewColor(ThemeUtil.getInstance(mContext),
                        textViewPollIndicatorAnswered);
            }
        }

        /**
         * Divides in float, so 3 of 12 gives 25.0 and prints "25%", while 1 of 3 gives 33.33 and
         * prints "33%" because %.0f rounds to a whole number. A total of 0 gives Infinity, or NaN
         * when the row's count is also 0, and a row count above the total would pass 100%; all
         * three print "0%".
         */
        private String getPercentage(Long totalPollAnswers){

            float pollResultAnswers = totalPollAnswers;
            float totalAnswers = totalAnswerCount;
            float percentage = 100.0F * pollResultAnswers / totalAnswers;

            if (Float.isInfinite(percentage) || Float.isNaN(percentage) || pollResultAnswers > totalAnswers){
                Log.d(TAG, "Computing from total answer of: " + totalPollAnswers);
                percentage = 0;
            }

            return String.format("%.0f%%", percentage);
        }

    }


    /**
     * Called with the tapped item, read from the adapter's list at the time of the click.
     */
    public interface PollAnswerListener{
        void onAnswerSelected(PollAnswers pollAnswers);
    }
}
