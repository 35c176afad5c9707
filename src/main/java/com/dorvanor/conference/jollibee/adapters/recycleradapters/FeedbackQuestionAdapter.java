/*
 * Shows the evaluation questions in one of two row layouts, chosen per question by
 * getItemViewType. Each holder adds its listeners once, in its constructor, and they write the
 * user's input into whichever EventFeedbackQuestion is bound at the time. As a result, the list
 * returned by getEventFeedbackQuestions carries the answers, and areAllQuestionsAnswered checks
 * that same list. Binding unhooks the old question before it fills the views, because setRating
 * and setText fire those listeners.
 */
package com.dorvanor.conference.jollibee.adapters.recycleradapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.models.EventFeedbackQuestion;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import java.util.ArrayList;

/**
 * Lists the evaluation form's questions. A "rating" question is answered with stars (the answer
 * is the number of stars), any other type with free text. Answers are kept in the questions.
 */
public class FeedbackQuestionAdapter extends RecyclerView.Adapter<FeedbackQuestionAdapter.FeedbackQuestionViewHolder> {

    private static final String TAG = FeedbackQuestionAdapter.class.getSimpleName();
    private static final String TYPE_RATING = "rating";
    /**
     * Returned by getItemViewType and passed back to onCreateViewHolder; RecyclerView recycles a
     * holder only into rows of the same type, so a rating row never receives a text question.
     */
    private static final int VIEW_TYPE_RATING = 1;
    private static final int VIEW_TYPE_TEXT = 2;

    private Context mContext;
    private ArrayList<EventFeedbackQuestion> mEventFeedbackQuestions;
    private ThemeUtil mThemeUtil;

    public FeedbackQuestionAdapter(Context context, ArrayList<EventFeedbackQuestion> eventFeedbackQuestions, ThemeUtil themeUtil) {
        mContext = context;
        mEventFeedbackQuestions = eventFeedbackQuestions;
        mThemeUtil = themeUtil;
    }

    public void setData(ArrayList<EventFeedbackQuestion> eventFeedbackQuestions) {
        // Keeps the given list itself, so answers entered afterwards are written into the caller's
        // objects.
        mEventFeedbackQuestions = eventFeedbackQuestions;
        notifyDataSetChanged();
    }

    public ArrayList<EventFeedbackQuestion> getEventFeedbackQuestions() {
        return mEventFeedbackQuestions;
    }

    /** True when every question has a non-blank answer. */
    public boolean areAllQuestionsAnswered() {
        // An empty list counts as all answered; a rating left at zero stars is null and fails, as
        // does text of spaces only.
        for (EventFeedbackQuestion eventFeedbackQuestion : mEventFeedbackQuestions) {
            if (eventFeedbackQuestion.getAnswer() == null || eventFeedbackQuestion.getAnswer().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than exactly "rating", null included, gives a free-text row.
        return TYPE_RATING.equals(mEventFeedbackQuestions.get(position).getType()) ? VIEW_TYPE_RATING : VIEW_TYPE_TEXT;
    }

    @NonNull
    @Override
    public FeedbackQuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(viewType == VIEW_TYPE_RATING
                ? R.layout.item_feedback_question_rating : R.layout.item_feedback_question_text, parent, false);
        return new FeedbackQuestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedbackQuestionViewHolder holder, int position) {
        holder.bindViewHolderItem(mEventFeedbackQuestions.get(position));
    }

    @Override
    public int getItemCount() {
        return mEventFeedbackQuestions.size();
    }

    class FeedbackQuestionViewHolder extends ThemedViewHolder {

        private TextView mQuestionText;
        private RatingBar mRatingBar;
        private EditText mAnswerEditText;
        /** The question bound to this row; null while the row's views are being filled. */
        private EventFeedbackQuestion mEventFeedbackQuestion;

        FeedbackQuestionViewHolder(View itemView) {
            // mThemeUtil is the outer adapter's field; the holder is an inner class so it can
            // reach it.
            super(itemView, mThemeUtil);
            mQuestionText = itemView.findViewById(R.id.text_feedback_question);
            mRatingBar = itemView.findViewById(R.id.rating_bar_feedback_answer);
            mAnswerEditText = itemView.findViewById(R.id.edit_feedback_answer);

            // The row counts as a rating row when the bar is found, and otherwise uses the
            // EditText; each listener is added only if its view exists.
            if (mRatingBar != null) {
                mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        if (mEventFeedbackQuestion != null) {
                            // Zero stars clears the answer to null; otherwise the stars are
                            // rounded to a whole number, e.g. 3.5 gives "4" and 4.0 gives "4".
                            mEventFeedbackQuestion.setAnswer(rating > 0 ? String.valueOf(Math.round(rating)) : null);
                        }
                    }
                });
            }
            if (mAnswerEditText != null) {
                mAnswerEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (mEventFeedbackQuestion != null) {
                            // Every edit is stored, including empty text, which
                            // areAllQuestionsAnswered still treats as unanswered.
                            mEventFeedbackQuestion.setAnswer(s.toString());
                        }
                    }
                });
            }
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            super.bindViewHolderItem(item);
            EventFeedbackQuestion eventFeedbackQuestion = (EventFeedbackQuestion) item;
            // While this is null, the listeners fired by setRating and setText below skip their
            // write. Without this step they would copy the new question's answer into the
            // previously bound question.
            mEventFeedbackQuestion = null;
            mQuestionText.setText(eventFeedbackQuestion.getQuestion());
            if (mRatingBar != null) {
                // A null answer shows zero stars; a stored answer such as "4" is parsed back to
                // 4.0 stars.
                mRatingBar.setRating(eventFeedbackQuestion.getAnswer() == null ? 0 : Float.parseFloat(eventFeedbackQuestion.getAnswer()));
            } else {
                // A null answer leaves the field empty.
                mAnswerEditText.setText(eventFeedbackQuestion.getAnswer());
            }
            // Only from here on do user edits reach this question.
            mEventFeedbackQuestion = eventFeedbackQuestion;
        }
    }
}
