/*
 * Shows the live questions of a session and lets the user like or unlike them. setData replaces
 * the list with a copy, and removeData drops one question by id with a removal animation. A click
 * on the like button always calls the callbacks. Only while canInteract holds does the row also
 * flip its own liked flag and count at once, without waiting for fresh data through setData.
 */
package com.dorvanor.conference.jollibee.adapters.recycleradapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.fragments.session.SessionDetailsFragment;
import com.dorvanor.conference.jollibee.models.EventSessionQuestion;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The live questions of a session: question, author, like count and the user's like. The like
 * button hands the question to the callbacks; the row shows the change at once when the session
 * screen lets the user interact.
 */
public class SessionLiveQuestionsAdapter extends RecyclerView.Adapter<SessionLiveQuestionsAdapter.QuestionViewHolder> {

    /**
     * Called from the like button with the question as bound; which method runs depends on the
     * question's liked flag at the moment of the click.
     */
    public interface OnQuestionInteractionCallbacks {
        void likeQuestion(EventSessionQuestion eventSessionQuestion);

        void unlikeQuestion(EventSessionQuestion eventSessionQuestion);
    }

    private final Context mContext;
    /**
     * Checked on each click through canInteract, so a change in participation on the fragment
     * applies without rebinding.
     */
    private final Fragment mParentFragment;
    private final OnQuestionInteractionCallbacks mCallbacks;
    private final ThemeUtil mThemeUtil;
    private List<EventSessionQuestion> mQuestions = new ArrayList<>();

    public SessionLiveQuestionsAdapter(Context context, Fragment parentFragment,
                                       OnQuestionInteractionCallbacks callbacks, ThemeUtil themeUtil) {
        mContext = context;
        mParentFragment = parentFragment;
        mCallbacks = callbacks;
        mThemeUtil = themeUtil;
    }

    /** Copies the list, so the caller may keep changing its own. */
    public void setData(List<EventSessionQuestion> questions) {
        mQuestions = new ArrayList<>(questions);
        notifyDataSetChanged();
    }

    /**
     * Matches by question id, not by object, so a different instance of the same question still
     * removes the row; only the first match is removed, and no match does nothing.
     */
    public void removeData(EventSessionQuestion question) {
        for (int i = 0; i < mQuestions.size(); i++) {
            if (mQuestions.get(i).getQuestionId().equals(question.getQuestionId())) {
                mQuestions.remove(i);
                // Only this index is notified, so the RecyclerView animates just that row and
                // shifts the rows below it.
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * False for any parent other than SessionDetailsFragment; for that fragment it reads the
     * isUserParticipating field at call time.
     */
    private boolean canInteract() {
        return mParentFragment instanceof SessionDetailsFragment
                && ((SessionDetailsFragment) mParentFragment).isUserParticipating;
    }

    @NonNull
    @Override
    public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_session_question, parent, false);
        return new QuestionViewHolder(view, mThemeUtil);
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionViewHolder holder, int position) {
        holder.bindViewHolderItem(mQuestions.get(position));
    }

    @Override
    public int getItemCount() {
        return mQuestions.size();
    }

    class QuestionViewHolder extends ThemedViewHolder {
        private final TextView mQuestionText;
        private final TextView mAuthorText;
        private final TextView mLikeCountText;
        private final TextView mLikeButton;

        QuestionViewHolder(View itemView, ThemeUtil themeUtil) {
            super(itemView, themeUtil);
            mQuestionText = itemView.findViewById(R.id.text_question);
            mAuthorText = itemView.findViewById(R.id.text_question_author);
            mLikeCountText = itemView.findViewById(R.id.text_question_like_count);
            mLikeButton = itemView.findViewById(R.id.text_question_like);
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            super.bindViewHolderItem(item);
            final EventSessionQuestion question = (EventSessionQuestion) item;
            User author = question.getAuthor();
            mQuestionText.setText(question.getQuestion());
            // Without an author the line is set blank, so a recycled holder does not keep the
            // previous row's name.
            mAuthorText.setText(author == null ? ""
                    : mContext.getString(R.string.format_user_name, author.getFirstName(), author.getLastName()));
            // A missing total counts as zero, and the same number also picks the plural form from
            // the resource.
            int likes = question.getTotalLikes() != null ? question.getTotalLikes() : 0;
            mLikeCountText.setText(mContext.getResources().getQuantityString(R.plurals.format_question_likes, likes, likes));
            mLikeButton.setText(question.isLiked() ? R.string.label_liked : R.string.label_like);
            mLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is captured before any callback runs, so the choice of callback and
                    // the local update below stay consistent even if the callback changes the
                    // question.
                    boolean liked = question.isLiked();
                    if (liked) {
                        mCallbacks.unlikeQuestion(question);
                    } else {
                        mCallbacks.likeQuestion(question);
                    }
                    // Local update example: a liked question with 5 likes becomes unliked with 4,
                    // and an unliked one with 5 becomes liked with 6; the row is then redrawn at
                    // its current adapter position.
                    if (canInteract()) {
                        int likes = question.getTotalLikes() != null ? question.getTotalLikes() : 0;
                        question.setLiked(!liked);
                        question.setTotalLikes(liked ? likes - 1 : likes + 1);
                        notifyItemChanged(getAdapterPosition());
                    }
                }
            });
        }
    }
}
