/*
 * Keeps its own copy of a post's comments. setData replaces the whole list, and changeData swaps a
 * single comment by key so that only its row redraws. Each holder shows author, avatar, text and
 * time since writing, with empty text or the small placeholder where the author, photo or
 * timestamp is missing.
 */
package com.dorvanor.conference.jollibee.adapters.recycleradapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.DateFormatUtil;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.NewsFeedComments;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a post's comments: the author's photo and name, the comment and the time since it was
 * written.
 */
public class NewsFeedCommentsAdapter extends RecyclerView.Adapter<NewsFeedCommentsAdapter.NewsFeedCommentViewHolder> {
    private static final String TAG = NewsFeedCommentsAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Starts empty so the count is 0 before the first setData.
     */
    private List<NewsFeedComments> data = new ArrayList<>();

    public NewsFeedCommentsAdapter(Context context) {
        mContext = context;
    }

    /** Copies the list, so the screen may keep changing its own. */
    public void setData(List<NewsFeedComments> dataList) {
        data = new ArrayList<>(dataList);
        notifyDataSetChanged();
    }

    /** Replaces the comment with the same key, if shown. */
    public void changeData(NewsFeedComments comment) {
        // Linear search by comment key that stops at the first match; comments in the list must
        // have non-null keys. An unknown key changes nothing, so new comments arrive only through
        // setData.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getCommentKey().equals(comment.getCommentKey())) {
                data.set(i, comment);
                // Rebinds just that row instead of the whole list.
                notifyItemChanged(i);
                return;
            }
        }
    }

    @NonNull
    @Override
    public NewsFeedCommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_feed_comment, parent, false);
        return new NewsFeedCommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NewsFeedCommentViewHolder holder, int position) {
        holder.bindViewHolderItem(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class NewsFeedCommentViewHolder extends ThemedViewHolder {
        ImageView mProfilePhoto;
        TextView mUserName, mComment, mTimestamp;

        NewsFeedCommentViewHolder(View itemView) {
            // The theme comes from the adapter's context, since the constructor takes only the
            // view.
            super(itemView, ThemeUtil.getInstance(mContext));
            mProfilePhoto = itemView.findViewById(R.id.image_person_profile_photo);
            mUserName = itemView.findViewById(R.id.textview_comment_user_name);
            mComment = itemView.findViewById(R.id.textview_comment_message);
            mTimestamp = itemView.findViewById(R.id.textview_comment_timestamp);
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            super.bindViewHolderItem(item);
            NewsFeedComments comment = (NewsFeedComments) item;
            User author = comment.getCommentAuthorUser();
            // Tabs and line breaks in the name collapse to a single space, so "Ann\nMarie" and
            // "Lee" show as "Ann Marie Lee"; a null author gives empty text.
            mUserName.setText(author != null ? (author.getFirstName() + " " + author.getLastName())
                    .replaceAll("[\\t\\n\\r]+", " ") : "");
            // The placeholder is set directly when there is no URL, so a recycled row does not
            // keep the previous author's photo.
            if (author != null && author.getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext, author.getImageUrl(),
                        R.drawable.img_profile_picture_placeholder_small, mProfilePhoto, author.getImageOrientation());
            } else {
                mProfilePhoto.setImageResource(R.drawable.img_profile_picture_placeholder_small);
            }
            mComment.setText(comment.getComment());
            // A null timestamp shows empty text instead of being passed to the formatter.
            mTimestamp.setText(comment.getCommentTimestamp() != null
                    ? DateFormatUtil.timeSinceSeconds(comment.getCommentTimestamp()) : "");
        }
    }
}
