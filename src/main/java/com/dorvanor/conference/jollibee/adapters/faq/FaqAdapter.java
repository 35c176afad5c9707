/*
 * Binds a list of FAQ entries to rows of the item_faq layout, each showing a question coloured
 * with the event theme and its answer. The constructor keeps the list it is given, while setData
 * swaps in a copy and posts the refresh to the UI thread through the activity. Each row's holder
 * receives the ThemeUtil, and its binding sets both texts before handing the item to the
 * ThemedViewHolder base binding.
 */
package com.dorvanor.conference.jollibee.adapters.faq;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.models.Faq;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import java.util.ArrayList;

/**
 * Lists the event's frequently asked questions, one row per question with its answer below it.
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

    private ThemeUtil mThemeUtil;
    private Activity mActivity;
    private ArrayList<Faq> mFaqArrayList;

    public FaqAdapter(ThemeUtil themeUtil, Activity activity, ArrayList<Faq> faqArrayList) {
        mThemeUtil = themeUtil;
        mActivity = activity;
        mFaqArrayList = faqArrayList;
    }

    /** Copies the list and refreshes the rows on the UI thread. */
    public void setData(ArrayList<Faq> faqArrayList) {
        // Because of the copy, later changes to the caller's list do not change the rows until
        // setData is called again.
        mFaqArrayList = new ArrayList<>(faqArrayList);
        // runOnUiThread lets setData be called from a background callback. The list field is
        // swapped at once, and the notification runs on the main thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq, parent, false);
        return new FaqViewHolder(view, mThemeUtil);
    }

    @Override
    public void onBindViewHolder(@NonNull FaqViewHolder holder, int position) {
        // Positions map one to one onto the list.
        holder.bindViewHolderItem(mFaqArrayList.get(position));
    }

    @Override
    public int getItemCount() {
        return mFaqArrayList.size();
    }

    class FaqViewHolder extends ThemedViewHolder {

        private TextView mQuestionTextView;
        private TextView mAnswerTextView;

        FaqViewHolder(View itemView, ThemeUtil themeUtil) {
            super(itemView, themeUtil);
            mQuestionTextView = itemView.findViewById(R.id.textview_faq_question);
            mAnswerTextView = itemView.findViewById(R.id.textview_faq_answer);
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            // The cast holds because onBindViewHolder passes only entries of the Faq list.
            Faq faq = (Faq) item;
            mQuestionTextView.setText(faq.getQuestion());
            ThemeUtil.changeTextViewColor(mThemeUtil, mQuestionTextView);
            mAnswerTextView.setText(faq.getAnswer());
            // The base binding runs after both texts are set.
            super.bindViewHolderItem(item);
        }
    }
}
