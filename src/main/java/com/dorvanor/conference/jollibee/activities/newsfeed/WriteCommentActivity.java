/*
 * Shows one news-feed post that arrives in the Intent, keeps a live list of its comments under it
 * and lets the user like it, comment on it or, as its author, delete it. onCreate reads the post,
 * binds the views and fills the header through setPostDetails. onStart attaches two Firebase child
 * listeners: one on the event's post list that refreshes the header or closes the screen when this
 * post goes away, and one on this post's comment node. onStop detaches both listeners. Each
 * incoming comment passes through callUserDetailsListener and then getUserProfilePicture, which
 * merges it into newsFeedCommentsList, sorts the list and hands it to the adapter.
 */
package com.dorvanor.conference.jollibee.activities.newsfeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.NewsFeedCommentsAdapter;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.DateFormatUtil;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.NewsFeedComments;
import com.dorvanor.conference.jollibee.models.NewsFeedPosts;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.views.CustomDialog;
import com.dorvanor.conference.jollibee.views.bottomsheetdialogs.PostDeletionDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Implements both dialogs' callback interfaces, so button presses in the confirmation dialog and
 * the deletion bottom sheet arrive as the overridden methods below.
 */
public class WriteCommentActivity extends AppCompatActivity implements
        CustomDialog.CustomDialogCallbacks,
        PostDeletionDialog.PostDeletionDialogCallbacks{

    public static final String TAG = "WriteCommentActivity";
    /**
     * Bundle key used by newIntent to store the Parcelable post and by onCreate to read it back;
     * both sides must use this constant.
     */
    public static final String POST_OBJECT = "nf_post_object";

    /**
     * The post on screen. The posts listener replaces it with a new object whenever the server
     * copy arrives or changes, and likePost flips its liked flag. It stays null when the Intent
     * carried no post, and then onStart attaches no listeners.
     */
    private NewsFeedPosts newsFeedPosts;

    private Context mContext;
    private Toolbar mToolbar;
    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;
    /**
     * The single PostDeletionDialog instance created in onCreate. It is shown from the options
     * menu and dismissed in onDeletePressed, onCancelPressed and onStop.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    /**
     * Created in onCreate and used only to post autoDismissTask after the deleted-post dialog
     * appears.
     */
    private Handler mHandler;

    // Post items
    private ImageView mProfilePhoto;
    private TextView mProfileUserName;
    private TextView mPostTimestamp;
    private TextView mPostContent;
    private ImageView mImageViewContent;
    private TextView mLikeButton;
    private TextView mCommentButton;
    private TextView mLikes;

    private RecyclerView recyclerViewComments;
    private NewsFeedCommentsAdapter newsFeedCommentsAdapter;
    /**
     * Comments whose author lookup has finished, matched by comment key and kept sorted by
     * timestamp; after each merge the whole list goes to the adapter's setData. onStart clears it
     * before reattaching the listener, because attaching a child listener replays every existing
     * child and rebuilds the list.
     */
    private List<NewsFeedComments> newsFeedCommentsList;
    private EditText editTextCommentBox;
    private TextView postCommentButton;
    /**
     * onPositivePressed only acts while this dialog is added, so a stray callback after it closes
     * posts nothing.
     */
    private CustomDialog postCommentDialog;
    /**
     * Set when showPostDeletedDialog runs; onStop dismisses it.
     */
    private AlertDialog postDeletedDialog;

    private DatabaseReference newsFeedPostsDatabaseReference;
    /**
     * Query over the event's whole post list, not just this post; the listener filters callbacks
     * by this post's key.
     */
    private Query getNewsFeedPostsQuery;
    /**
     * Null until the first onStart builds it in setNewsFeedPostListener; later onStart calls reuse
     * it.
     */
    private ChildEventListener newsFeedPostsChildListener;
    private ProgressBar progressBar;
    private DatabaseReference eventCommentsDatabaseReference;
    private Query getNewsFeedCommentsQuery;
    /**
     * Null until the first onStart builds it in setNewsFeedCommentsListener; later onStart calls
     * reuse it.
     */
    private ChildEventListener newsFeedCommentsChildListener;
    /**
     * Stays null if the lookup in onCreate throws; likePost then changes only the view and writes
     * nothing.
     */
    private DatabaseReference eventLikesDatabaseReference;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_comment);

        // Without extras newsFeedPosts stays null, which setPostDetails, onStart and
        // onPositivePressed all check for.
        if (getIntent().getExtras() != null){
            newsFeedPosts = getIntent().getExtras().getParcelable(POST_OBJECT);
        }
        // A failure to resolve the app's event is printed and the screen still opens, with likes
        // shown but not stored.
        try {
            eventLikesDatabaseReference = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mContext = this;
        mHandler = new Handler();
        // Built once and reused for every send; the post button's listener shows it only when the
        // box holds non-blank text.
        postCommentDialog = CustomDialog.newInstance("Post Comment",
                "Are you sure you want to post this comment? You will not be able to edit nor delete it.",
                "CANCEL",
                "POST");

        // Set up post items
        mProfilePhoto = findViewById(R.id.image_person_profile_photo);
        mProfileUserName = findViewById(R.id.textview_post_user_name);
        mPostTimestamp = findViewById(R.id.textview_post_timestamp);
        mPostContent = findViewById(R.id.textview_post_message);
        mImageViewContent = findViewById(R.id.image_post_photo);
        mLikeButton = findViewById(R.id.textview_post_like_button);
        mCommentButton = findViewById(R.id.textview_comment_button);
        mLikes = findViewById(R.id.textview_post_likes);

        recyclerViewComments = findViewById(R.id.recycler_view_comments);
        // The adapter starts empty; comments reach it only after their author data loads.
        newsFeedCommentsAdapter = new NewsFeedCommentsAdapter(this);
        newsFeedCommentsList = new ArrayList<>();
        recyclerViewComments.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerViewComments.setAdapter(newsFeedCommentsAdapter);
        editTextCommentBox = findViewById(R.id.edit_text_comment_box);
        postCommentButton = findViewById(R.id.textview_post_comment_button);
        progressBar = findViewById(R.id.progress_bar);

        // mContext is this activity, so the cast always succeeds.
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);
        // Uses the normal (non-centred) title view and clears the centred one.
        setToolbarTitle("Post Comment", false);

        postCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means input such as "   " has length 0 and gets the toast instead
                // of the dialog.
                if (editTextCommentBox.getText().toString().trim().length() > 0){
                    // Showing a DialogFragment that is already added throws IllegalStateException,
                    // so a quick double tap would crash without this guard.
                    if (!postCommentDialog.isAdded()){
                        postCommentDialog.show(getSupportFragmentManager(),
                                postCommentDialog.getTag());
                    }
                }
                else{
                    ToastUtil.makeToast(mContext, "You cannot send a blank comment");
                }
            }
        });

        bottomSheetDialogFragment = new PostDeletionDialog();

        // The header is filled at once from the Intent's copy; the posts listener refreshes it
        // later with server data.
        setPostDetails();
    }

    /**
     * Rebinds every header view from newsFeedPosts and does nothing when it is null. It runs again
     * after each server update, and each call replaces the like button's click listener.
     */
    private void setPostDetails(){
        if (newsFeedPosts != null){
            // Image
            if (newsFeedPosts.getAuthorUser() != null &&
                    newsFeedPosts.getAuthorUser().getImageUrl() != null){
                // The author photo is loaded only when both the author and the image URL exist;
                // otherwise the small placeholder is shown.
                UiUtil.loadImageCircle(mContext, newsFeedPosts.getAuthorUser().getImageUrl(),
                        R.drawable.img_profile_picture_placeholder_small,
                        mProfilePhoto,
                        newsFeedPosts.getAuthorUser().getImageOrientation());
            } else{
                mProfilePhoto.setImageResource(R.drawable.img_profile_picture_placeholder_small);
            }

            if (newsFeedPosts.getImageUri() != null){
                mImageViewContent.setVisibility(View.VISIBLE);
                UiUtil.loadImageNewsFeedPost(mContext, newsFeedPosts.getImageUri(),
                        R.drawable.img_placeholder_post, mImageViewContent,
                        newsFeedPosts.getOrientation());
            } else{
                // GONE rather than INVISIBLE, so a post without a photo takes up no space for one.
                mImageViewContent.setVisibility(View.GONE);
            }

            // Name
            if (newsFeedPosts.getAuthorUser() != null){
                String userName = newsFeedPosts.getAuthorUser().getFirstName() + " " +
                        newsFeedPosts.getAuthorUser().getLastName();
                // Each run of tabs or line breaks becomes one space, e.g. "Ana\n\nLee" plus "
                // Cruz" is shown as "Ana Lee Cruz" on a single line.
                userName = userName.replaceAll("[\\t\\n\\r]+"," ");
                mProfileUserName.setText(userName);
            }

            // Timestamp
            if (newsFeedPosts.getTimestamp() != null){
                mPostTimestamp.setText(DateFormatUtil
                        .timeSinceSeconds(newsFeedPosts.getTimestamp()));
            }

            // Content of post
            if (newsFeedPosts.getContent() != null){
                mPostContent.setText(newsFeedPosts.getContent());
            }

            // Like caption
            mLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads the newsFeedPosts field at click time, so after a server
                    // update the click acts on the latest object.
                    likePost(newsFeedPosts);
                }
            });
            // getLiked is a Boolean that may be null; null counts as not liked, and the check
            // comes before unboxing.
            if (newsFeedPosts.getLiked() != null && newsFeedPosts.getLiked()){
                mLikeButton.setText("Liked");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
            } else{
                mLikeButton.setText("Like");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor,
                        mContext));
            }
            // The comment button is disabled here; on this screen comments are typed into
            // editTextCommentBox instead.
            mCommentButton.setEnabled(false);
            // The label comes straight from getTotalLikes, e.g. 5 is shown as "5 likes".
            mLikes.setText(newsFeedPosts.getTotalLikes() + " likes");
        }
    }
    /**
     * The view changes before the database write finishes. The failure listener puts back the
     * flag, the button and the count. The like is stored at likes/<postKey>/<uid> as true, and
     * setting it to null removes that node. The count shown is getTotalLikes() plus or minus one,
     * e.g. 5 becomes 6 on like and 4 on unlike. getTotalLikes() itself is not changed.
     */
    private void likePost(final NewsFeedPosts newsFeedPost){
        if (newsFeedPost.getLiked() != null && newsFeedPost.getLiked()){
            mLikeButton.setText("Like");
            mLikes.setText((newsFeedPost.getTotalLikes() - 1) + " likes");
            mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor,
                    mContext));
            // The flag changes before the write, so a second tap while the write is pending goes
            // the opposite way.
            newsFeedPost.setLiked(false);
            if (eventLikesDatabaseReference != null){
                eventLikesDatabaseReference
                        .child(newsFeedPost.getNewsFeedKey())
                        .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                        .setValue(null)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                e.printStackTrace();
                                newsFeedPost.setLiked(true);
                                mLikeButton.setText("Liked");
                                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
                                mLikes.setText(newsFeedPost.getTotalLikes() + " likes");
                                ToastUtil.makeToast(mContext,
                                        "Sorry, an error occurred during unliking the post");
                            }
                        });
            }
        }
        else{
            mLikeButton.setText("Liked");
            mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
            newsFeedPost.setLiked(true);
            mLikes.setText((newsFeedPost.getTotalLikes() + 1) + " likes");
            // Like branch: mirrors the unlike branch above with the opposite flag and a count of
            // getTotalLikes() plus one.
            if (eventLikesDatabaseReference != null){
                eventLikesDatabaseReference
                        .child(newsFeedPost.getNewsFeedKey())
                        .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                        .setValue(true)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                e.printStackTrace();
                                newsFeedPost.setLiked(false);
                                mLikeButton.setText("Like");
                                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor,
                                        mContext));
                                mLikes.setText(newsFeedPost.getTotalLikes() + " likes");
                                ToastUtil.makeToast(mContext,
                                        "Sorry, an error occurred during liking the post");
                            }
                        });
            }
        }
    }

    /**
     * Builds the Intent that opens this screen. A null post leaves the bundle without POST_OBJECT,
     * so onCreate reads null and the screen shows no post and attaches no listeners.
     */
    public static Intent newIntent(Context packageContext, NewsFeedPosts newsFeedPostsObject){
        Intent intent = new Intent(packageContext, WriteCommentActivity.class);
        Bundle bundle = new Bundle();
        if (newsFeedPostsObject != null){
            bundle.putParcelable(POST_OBJECT, newsFeedPostsObject);
        }
        intent.putExtras(bundle);
        return intent;
    }

    /* Set the toolbar title. If centerTitle true, will default to the textView for centered title */
    public void setToolbarTitle(String toolbarTitle, boolean centerTitle){
        // Only one of the two title views ever holds text; the other is set to empty.
        if (centerTitle){
            mToolbarCenterTitleTextView.setText(toolbarTitle);
            mToolbarNormalTitleTextView.setText("");
        }
        else{
            mToolbarNormalTitleTextView.setText(toolbarTitle);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a post (newIntent allows null) the header stays empty and nothing is listened to.
        if (newsFeedPosts == null){
            return;
        }
        // Restart path: the query and listener already exist from an earlier onStart. The list is
        // cleared because reattaching replays every existing comment, which rebuilds the list from
        // current data.
        if(getNewsFeedCommentsQuery != null && newsFeedCommentsChildListener != null){
            if (newsFeedCommentsList != null){
                newsFeedCommentsList.clear();
            }
            // Removing first keeps the listener from being registered twice if it is still
            // attached, which would deliver each callback twice.
            getNewsFeedCommentsQuery.removeEventListener(newsFeedCommentsChildListener);
            // keepSynced(true) has Firebase keep this location's local cache up to date even while
            // no listener is attached.
            getNewsFeedCommentsQuery.keepSynced(true);
            getNewsFeedCommentsQuery.addChildEventListener(newsFeedCommentsChildListener);
        }
        else{
            if (newsFeedCommentsList != null){
                newsFeedCommentsList.clear();
            }
            // First start: this assigns getNewsFeedCommentsQuery and the listener, so it must run
            // before the next line. It reads newsFeedPosts.getNewsFeedKey(), which is why the null
            // return above is needed.
            setNewsFeedCommentsListener();
            getNewsFeedCommentsQuery.addChildEventListener(newsFeedCommentsChildListener);
        }
        if(getNewsFeedPostsQuery!=null && newsFeedPostsChildListener!=null){
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
            getNewsFeedPostsQuery.keepSynced(true);
            getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
        }
        else{
            // Assigns getNewsFeedPostsQuery and newsFeedPostsDatabaseReference; deletePost depends
            // on the latter being set here.
            setNewsFeedPostListener();
            getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
        }
    }

    @Override
    public void onPositivePressed() {
        // newsFeedPosts must be non-null because sendComment writes under its key.
        if (postCommentDialog.isAdded() && newsFeedPosts != null){
            String commentText = editTextCommentBox.getText().toString().trim();
            NewsFeedComments newsFeedCommentObject = new NewsFeedComments();
            // The comment is tied to the signed-in user's uid, which callUserDetailsListener later
            // uses to load the author's details and photo.
            newsFeedCommentObject.setCommentAuthorKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());
            newsFeedCommentObject.setComment(commentText);

            // The new comment is not added to the list here; it appears once the comments
            // listener's onChildAdded receives it back from the database.
            sendComment(newsFeedCommentObject);
            // The box is cleared as soon as the write starts, before its result is known; on
            // failure the toast in sendComment asks the user to send again.
            editTextCommentBox.setText("");
        }
    }

    @Override
    public void onNegativePressed() {

    }

    @Override
    public void onDeletePressed() {
        // The sheet is dismissed before the spinner shows and the delete starts.
        if (bottomSheetDialogFragment!= null && bottomSheetDialogFragment.isAdded()){
            bottomSheetDialogFragment.dismiss();
        }
        progressBar.setVisibility(View.VISIBLE);
        deletePost();
    }

    @Override
    public void onCancelPressed() {
        if (bottomSheetDialogFragment!= null && bottomSheetDialogFragment.isAdded()){
            bottomSheetDialogFragment.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches both listeners again, repeating what onStop does, so none outlives the
        // activity.
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null){
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }
        if (getNewsFeedCommentsQuery != null && newsFeedCommentsChildListener != null){
            getNewsFeedCommentsQuery.removeEventListener(newsFeedCommentsChildListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // All open dialogs are closed when the screen leaves the foreground.
        if (bottomSheetDialogFragment!= null && bottomSheetDialogFragment.isAdded()){
            bottomSheetDialogFragment.dismiss();
        }

        if (postCommentDialog != null && postCommentDialog.isAdded()
                && postCommentDialog.isVisible()){
            postCommentDialog.dismiss();
        }

        if (postDeletedDialog != null){
            postDeletedDialog.dismiss();
        }

        // Listeners are detached while the screen is not visible; onStart reattaches them and
        // rebuilds the comment list from the replay.
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null){
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }
        if (getNewsFeedCommentsQuery != null && newsFeedCommentsChildListener != null){
            getNewsFeedCommentsQuery.removeEventListener(newsFeedCommentsChildListener);
        }
    }

    /**
     * Shows a non-cancelable "post removed" dialog and, 3000 ms later, leaves the screen through
     * autoDismissTask. It is reached from the posts listener's onChildRemoved and from
     * deletePost's success callback.
     */
    private void showPostDeletedDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(((Activity)mContext).getLayoutInflater()
                .inflate(R.layout.dialog_post_removed, null));
        builder.setCancelable(false);

        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                postDeletedDialog = builder.show();
                // The delay is 3000 ms, i.e. 3 seconds of showing the dialog before leaving.
                mHandler.postDelayed(autoDismissTask, 3000);
            }
        });
    }
    /**
     * Calls onBackPressed, which closes this screen; the open dialog is then dismissed by onStop.
     */
    private Runnable autoDismissTask = new Runnable() {
        @Override
        public void run() {
            onBackPressed();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // The options menu, holding the delete entry, is inflated only when the signed-in uid
            // equals the post's author key. Any exception here, such as a missing signed-in user,
            // is printed and leaves the menu empty.
            if (newsFeedPosts != null && ConferenceApplication.getInstance().getFirebaseUser()
                    .getUid().equals(newsFeedPosts.getAuthorKey())){
                // Inflate menu
                getMenuInflater().inflate(R.menu.menu_post_options, menu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning true displays the menu even when nothing was inflated.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();

        switch (menuItemId){
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.item_show_options:
                // Same double-show guard as the comment dialog: a fragment that is already added
                // must not be shown again.
                if (!bottomSheetDialogFragment.isAdded()){
                    bottomSheetDialogFragment.show(getSupportFragmentManager(),
                            bottomSheetDialogFragment.getTag());
                }
                return true;
            default:
                // Unhandled ids are logged, and returning false lets the default menu handling
                // continue.
                Log.w(TAG, "No implementation yet for menu item: " + menuItemId);
        }
        return false;
    }

    /**
     * Points newsFeedPostsDatabaseReference at the event's post list, orders it by
     * created_at_timestamp and builds a listener that reacts only to this post's key. deletePost
     * also writes through this reference, so onStart must have run before a delete.
     */
    private void setNewsFeedPostListener(){
        // Set up our news feed posts reference and query object
        newsFeedPostsDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId());
        getNewsFeedPostsQuery = newsFeedPostsDatabaseReference.orderByChild("created_at_timestamp");

        newsFeedPostsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // On attach, onChildAdded fires once for every post in the event; only the one
                // whose key matches updates the header.
                if (dataSnapshot != null && dataSnapshot.getValue() != null){
                    String dsKey = dataSnapshot.getKey();
                    if (dsKey.equals(newsFeedPosts.getNewsFeedKey())){
                        // The snapshot is used for the post fields, while the author user, liked
                        // flag and photo Uri are copied from the current object, so the header
                        // keeps the author, like state and photo already shown.
                        NewsFeedPosts updatedNewsFeedPosts = new NewsFeedPosts(dataSnapshot);
                        updatedNewsFeedPosts.setAuthorUser(newsFeedPosts.getAuthorUser());
                        updatedNewsFeedPosts.setLiked(newsFeedPosts.getLiked());
                        updatedNewsFeedPosts.setImageUri(newsFeedPosts.getImageUri());
                        newsFeedPosts = updatedNewsFeedPosts;
                        setPostDetails();
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                String dsKey = dataSnapshot.getKey();
                // Same merge as in onChildAdded: server fields are refreshed while the shown
                // author, like state and photo are carried over.
                if (dsKey.equals(newsFeedPosts.getNewsFeedKey())){
                    NewsFeedPosts updatedNewsFeedPosts = new NewsFeedPosts(dataSnapshot);
                    updatedNewsFeedPosts.setAuthorUser(newsFeedPosts.getAuthorUser());
                    updatedNewsFeedPosts.setLiked(newsFeedPosts.getLiked());
                    updatedNewsFeedPosts.setImageUri(newsFeedPosts.getImageUri());
                    newsFeedPosts = updatedNewsFeedPosts;
                    setPostDetails();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Only this post's removal matters; the key checks skip the rest. It then shows
                // the dialog that closes the screen.
                if (newsFeedPosts != null && newsFeedPosts.getNewsFeedKey() != null &&
                        dataSnapshot.getKey().equals(newsFeedPosts.getNewsFeedKey())){
                    try
                    {
                        showPostDeletedDialog();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("NFeed Post", "DB Error Details: " + databaseError.getDetails());
                Log.e("NFeed Post", "DB Error Message: " + databaseError.getMessage());
            }
        };
    }

    /**
     * Points the comments query at the child keyed by this post under the event's comment list.
     * The same eventCommentsDatabaseReference is used by sendComment, so a comment can only be
     * sent after onStart has run.
     */
    private void setNewsFeedCommentsListener(){
        eventCommentsDatabaseReference = DatabaseTablesHelper.getEventPostsCommentsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId());
        getNewsFeedCommentsQuery = eventCommentsDatabaseReference.child(newsFeedPosts.getNewsFeedKey());
        newsFeedCommentsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // A snapshot with no value adds nothing and only hides the spinner.
                if (dataSnapshot != null && dataSnapshot.getValue() != null){
                    NewsFeedComments newsFeedComments = new NewsFeedComments(dataSnapshot);
                    // Get author user object
                    if (!newsFeedPosts.getFlagged()){
                        // The comment enters the list only after the author lookup chain finishes;
                        // nothing is shown at this point.
                        callUserDetailsListener(newsFeedComments);
                    }
                }
                else{
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Replaces the entry with the same key and keeps its already loaded author, so the
                // author lookup is not repeated. The adapter's changeData is called even when no
                // entry matched.
                NewsFeedComments newsFeedComments = new NewsFeedComments(dataSnapshot);
                for (int i = 0; i < newsFeedCommentsList.size(); i++){
                    if (newsFeedCommentsList.get(i).getCommentKey().equals(newsFeedComments.getCommentKey())){
                        newsFeedComments.setCommentAuthorUser(newsFeedCommentsList.get(i).getCommentAuthorUser());
                        newsFeedCommentsList.set(i, newsFeedComments);
                        break;
                    }
                }
                newsFeedCommentsAdapter.changeData(newsFeedComments);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Removals are only logged; the removed comment stays in the list and the adapter
                // until the next onStart rebuilds them.
                Log.e("Write Comment Tag", "Comment Removed");
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("CFeed Post", "DB Error Details: " + databaseError.getDetails());
                Log.e("CFeed Post", "DB Error Message: " + databaseError.getMessage());
            }
        };
    }

    /**
     * Reads the comment author's user record once. On success it stores the User on the comment
     * and continues to getUserProfilePicture; if the record has no value, the comment is never
     * added to the list.
     */
    private void callUserDetailsListener(final NewsFeedComments actualNewsComment){
        Query userReference = DatabaseTablesHelper.getUserDetailsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                actualNewsComment.getCommentAuthorKey());
        // Keeps the user record's local cache synced, so later lookups for the same author can be
        // answered from the cache.
        userReference.keepSynced(true);
        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null){
                    actualNewsComment.setCommentAuthorUser(dataSnapshot.getValue(User.class));
                    getUserProfilePicture(actualNewsComment);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Listener", "DB Error Message: " + databaseError.getMessage());
            }

        });
    }

    /**
     * Fetches the author's storage download URL and then merges the comment in both cases; only
     * success also sets the image URL. Merging removes any entry with the same key, appends the
     * comment, sorts and hands the whole list to the adapter, e.g. [A(10), C(30)] plus B(20)
     * becomes [A, C, B] and then [A, B, C].
     */
    private void getUserProfilePicture(final NewsFeedComments actualNewsComment){
        try
        {
            StorageHelper.getStorageRefForUsers(
                    ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    actualNewsComment.getCommentAuthorKey())
                    .getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
            {
                @Override
                public void onSuccess(Uri uri)
                {
                    if (uri != null){
                        // getCommentAuthorUser is non-null here, because callUserDetailsListener
                        // sets it before calling this method.
                        actualNewsComment.getCommentAuthorUser().setImageUrl(uri);
                    }

                    // Dropping the entry with the same key first means a comment delivered again,
                    // such as after a replay, replaces the old entry instead of appearing twice.
                    for (int k = 0; k < newsFeedCommentsList.size(); k++){
                        if (newsFeedCommentsList.get(k).getCommentKey().equals(actualNewsComment.getCommentKey())){
                            newsFeedCommentsList.remove(k);
                            break;
                        }
                    }
                    newsFeedCommentsList.add(actualNewsComment);

                    sortByTimestamp();

                    ((Activity)mContext).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressBar.setVisibility(View.GONE);
                            newsFeedCommentsAdapter.setData(newsFeedCommentsList);
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(@NonNull Exception exception)
                {
                    // Without a photo URL the comment is still shown, merged the same way as on
                    // success.
                    for (int k = 0; k < newsFeedCommentsList.size(); k++){
                        if (newsFeedCommentsList.get(k).getCommentKey().equals(actualNewsComment.getCommentKey())){
                            newsFeedCommentsList.remove(k);
                            break;
                        }
                    }
                    newsFeedCommentsList.add(actualNewsComment);

                    sortByTimestamp();

                    ((Activity)mContext).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressBar.setVisibility(View.GONE);
                            newsFeedCommentsAdapter.setData(newsFeedCommentsList);
                        }
                    });
                }
            });
        } catch (Exception e)
        {
            // If building the storage request throws, the error is printed and this comment is not
            // added.
            e.printStackTrace();
        }
    }

    /**
     * Sorts the list in place in ascending compareTo order of getCommentTimestamp, so the earliest
     * comment comes first. Pairs where either element or either timestamp is null compare as 0,
     * and Collections.sort is stable, so such pairs keep their current order.
     */
    private void sortByTimestamp(){
        try {
            Collections.sort(newsFeedCommentsList, new Comparator<NewsFeedComments>() {
                @Override
                public int compare(NewsFeedComments lhsComment, NewsFeedComments rhsComment) {
                    if (lhsComment == null || rhsComment == null){
                        return 0;
                    }
                    if (lhsComment.getCommentTimestamp() != null &&
                            rhsComment.getCommentTimestamp() != null){
                        return lhsComment.getCommentTimestamp().compareTo(
                                rhsComment.getCommentTimestamp());
                    }
                    else{
                        return 0;
                    }
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * push() creates a new child with a unique, time-ordered key under this post's comment node
     * and writes toMapComment there. The success callback does nothing, because the comments
     * listener adds the new comment to the list.
     */
    private void sendComment(NewsFeedComments newsFeedCommentObject){
        eventCommentsDatabaseReference
                .child(newsFeedPosts.getNewsFeedKey())
                .push()
                .setValue(newsFeedCommentObject.toMapComment())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Hides the spinner and shows the toast, so the user can retry
                                // with new text.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        ToastUtil.makeToast(mContext,
                                "Sorry an error occurred! Please try sending a comment again");
                    }
                });
    }

    /**
     * Removes the post node by writing null through newsFeedPostsDatabaseReference, which only
     * setNewsFeedPostListener assigns. On success the deleted dialog is shown only when the
     * current uid matches the post's author.
     */
    private void deletePost(){
        newsFeedPostsDatabaseReference
                .child(newsFeedPosts.getNewsFeedKey())
                .setValue(null)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (newsFeedPosts.getAuthorKey().equals(ConferenceApplication.getInstance().
                                getFirebaseUser().getUid())){
                            showPostDeletedDialog();
                        }
                    }
                });

    }
}
