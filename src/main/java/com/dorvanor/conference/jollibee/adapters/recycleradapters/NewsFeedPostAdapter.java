/*
 * Holds its own copy of the feed. setData replaces it; changeData and removeData find a post by
 * getNewsFeedKey and update or drop only that row; clearData empties it. Each holder fills author,
 * time, text, optional photo and like count, then sets three taps: the like button goes through
 * likePost, and the comment button and the row itself open the post. likePost updates the row at
 * once and writes to the database afterwards, turning the button and the post's liked flag back if
 * the write fails.
 */
package com.dorvanor.conference.jollibee.adapters.recycleradapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.newsfeed.WriteCommentActivity;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.DateFormatUtil;
import com.dorvanor.conference.jollibee.helpers.PermissionUtil;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.NewsFeedPosts;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the news feed: author, time since posting, text, photo and likes. Like writes
 * event-post-likes/<event>/<post>/<uid> as WriteCommentActivity does; the row and its comment
 * button open the post in WriteCommentActivity.
 */
public class NewsFeedPostAdapter extends RecyclerView.Adapter<NewsFeedPostAdapter.NewsFeedPostViewHolder> {
    private static final String TAG = NewsFeedPostAdapter.class.getSimpleName();

    private Activity mActivity;
    /**
     * The adapter's own list: setData copies into it, and the other data methods change only it.
     */
    private List<NewsFeedPosts> data = new ArrayList<>();
    private PermissionUtil mPermissionUtilRead, mPermissionUtilWrite;

    public NewsFeedPostAdapter(Activity activity) {
        mActivity = activity;
    }

    public void setPermissionUtilRead(PermissionUtil permissionUtilRead) {
        mPermissionUtilRead = permissionUtilRead;
    }

    public void setPermissionUtilWrite(PermissionUtil permissionUtilWrite) {
        mPermissionUtilWrite = permissionUtilWrite;
    }

    /** Copies the list, so the fragment may keep changing its own. */
    public void setData(List<NewsFeedPosts> dataList) {
        data = new ArrayList<>(dataList);
        notifyDataSetChanged();
    }

    /** Replaces the post with the same key, if shown. */
    public void changeData(NewsFeedPosts newsFeedPost) {
        // Linear search by post key that stops at the first match; listed posts must have non-null
        // keys, and an unknown post changes nothing.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getNewsFeedKey().equals(newsFeedPost.getNewsFeedKey())) {
                data.set(i, newsFeedPost);
                notifyItemChanged(i);
                return;
            }
        }
    }

    /** Removes the post with the same key, if shown. */
    public void removeData(NewsFeedPosts newsFeedPost) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getNewsFeedKey().equals(newsFeedPost.getNewsFeedKey())) {
                // Removing and then notifying the same index lets RecyclerView animate that row
                // out and shift the later rows up.
                data.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public void clearData() {
        // Clears only the adapter's copy; the list given to setData is not touched.
        data.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NewsFeedPostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_feed_post, parent, false);
        return new NewsFeedPostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NewsFeedPostViewHolder holder, int position) {
        holder.bindViewHolderItem(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class NewsFeedPostViewHolder extends ThemedViewHolder {
        ImageView mProfilePhoto, mImageViewContent;
        TextView mProfileUserName, mPostTimestamp, mPostContent, mLikeButton, mCommentButton, mLikes;

        NewsFeedPostViewHolder(View itemView) {
            super(itemView, ThemeUtil.getInstance(mActivity));
            mProfilePhoto = itemView.findViewById(R.id.image_person_profile_photo);
            mProfileUserName = itemView.findViewById(R.id.textview_post_user_name);
            mPostTimestamp = itemView.findViewById(R.id.textview_post_timestamp);
            mPostContent = itemView.findViewById(R.id.textview_post_message);
            mImageViewContent = itemView.findViewById(R.id.image_post_photo);
            mLikeButton = itemView.findViewById(R.id.textview_post_like_button);
            mCommentButton = itemView.findViewById(R.id.textview_comment_button);
            mLikes = itemView.findViewById(R.id.textview_post_likes);
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            super.bindViewHolderItem(item);
            final NewsFeedPosts post = (NewsFeedPosts) item;
            // Tabs and line breaks in the name collapse to one space; a post with no author shows
            // an empty name.
            if (post.getAuthorUser() != null) {
                mProfileUserName.setText((post.getAuthorUser().getFirstName() + " "
                        + post.getAuthorUser().getLastName()).replaceAll("[\\t\\n\\r]+", " "));
            } else {
                mProfileUserName.setText("");
            }
            // The placeholder is set directly when there is no photo, so a recycled row does not
            // keep the previous author's image.
            if (post.getAuthorUser() != null && post.getAuthorUser().getImageUrl() != null) {
                UiUtil.loadImageCircle(mActivity, post.getAuthorUser().getImageUrl(),
                        R.drawable.img_profile_picture_placeholder_small, mProfilePhoto,
                        post.getAuthorUser().getImageOrientation());
            } else {
                mProfilePhoto.setImageResource(R.drawable.img_profile_picture_placeholder_small);
            }
            mPostTimestamp.setText(post.getTimestamp() != null ? DateFormatUtil.timeSinceSeconds(post.getTimestamp()) : "");
            mPostContent.setText(post.getContent());
            // Hidden with GONE when the post has no image and made visible again when a recycled
            // row gets a post with one.
            if (post.getImageUri() != null) {
                mImageViewContent.setVisibility(View.VISIBLE);
                UiUtil.loadImageNewsFeedPost(mActivity, post.getImageUri(), R.drawable.img_placeholder_post,
                        mImageViewContent, post.getOrientation());
            } else {
                mImageViewContent.setVisibility(View.GONE);
            }
            // A null liked state shows the plain "Like" button.
            showLiked(post.getLiked());
            // Shows the stored total as it is, e.g. 3 gives "3 likes".
            mLikes.setText(post.getTotalLikes() + " likes");

            // Listeners are re-set on every bind, so a recycled row acts on the post it now shows.
            mLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likePost(post);
                }
            });
            // One listener shared by the comment button and the whole row.
            View.OnClickListener openPost = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.startActivity(WriteCommentActivity.newIntent(mActivity, post));
                }
            };
            mCommentButton.setOnClickListener(openPost);
            itemView.setOnClickListener(openPost);
        }

        private void showLiked(Boolean liked) {
            if (liked != null && liked) {
                mLikeButton.setText("Liked");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mActivity));
            } else {
                mLikeButton.setText("Like");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mActivity));
            }
        }

        /**
         * As WriteCommentActivity: the row changes first, the shown count is getTotalLikes() plus
         * or minus one, and the like is stored as true or removed with null.
         */
        private void likePost(final NewsFeedPosts post) {
            // The new state is the opposite of the post's current one and is final so the failure
            // listener can undo it.
            final boolean like = !post.getLiked();
            post.setLiked(like);
            showLiked(like);
            // getTotalLikes itself is not changed: with a total of 5, liking shows "6 likes" and
            // unliking a counted like shows "4 likes".
            mLikes.setText((post.getTotalLikes() + (like ? 1 : -1)) + " likes");
            // The path is the likes node for the current event, then the post key, then the
            // signed-in user's uid.
            try {
                DatabaseTablesHelper.getEventPostsLikesDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConferenceApplication.getInstance().getEvent().getEventId())
                        .child(post.getNewsFeedKey())
                        .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                        .setValue(like ? true : null)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Runs only when the write fails; the liked flag and the button go
                                // back to their state before the tap.
                                Log.e(TAG, "Like not saved", e);
                                post.setLiked(!like);
                                showLiked(!like);
                                ToastUtil.makeToast(mActivity, "Sorry, an error occurred during liking the post");
                            }
                        });
            } catch (NullPointerException e) {
                Log.e(TAG, "No event or user to like with", e);
            }
        }
    }
}
