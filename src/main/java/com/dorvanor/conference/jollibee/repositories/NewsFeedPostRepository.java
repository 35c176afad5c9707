/*
 * Reads one event's news feed posts from Realtime Database and marks whether the signed-in user
 * has liked a post. The constructor that takes an event key sets up the synced posts reference.
 * getSingleNewsFeedPostSingleValueListener fetches one post by id, and getListOfNewsfeedPosts
 * streams posts one at a time through a child listener that replaces any earlier one.
 * checkIfUserLikedNewsFeedPost reads the likes of a post already held in LiveData and posts the
 * same post object back with its liked flag set when the user is among the likers.
 */
package com.dorvanor.conference.jollibee.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.models.NewsFeedPosts;

public class NewsFeedPostRepository {
    private static NewsFeedPostRepository sInstance;
    private ChildEventListener newsFeedPostListChildEventListener;
    private DatabaseReference newsFeedPostDatabaseReference;
    private FirebaseDatabase firebaseDatabase;


    public NewsFeedPostRepository() {

    }

    public NewsFeedPostRepository(String eventKey) {
        sInstance = this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        newsFeedPostDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(firebaseDatabase.getReference(), eventKey);
        newsFeedPostDatabaseReference.keepSynced(true);
    }

    public LiveData<NewsFeedPosts> getSingleNewsFeedPostSingleValueListener(String postId) {
        final MutableLiveData<NewsFeedPosts> data = new MutableLiveData<>();
        // A one-shot read of the post's node; a missing post posts null.
        newsFeedPostDatabaseReference.child(postId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    data.postValue(new NewsFeedPosts(dataSnapshot));
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return data;
    }

    public LiveData<NewsFeedPosts> getListOfNewsfeedPosts() {
        final MutableLiveData<NewsFeedPosts> data = new MutableLiveData<>();


        // The listener of an earlier call is taken off, and this call's listener posts to the
        // LiveData returned here.
        if (newsFeedPostListChildEventListener != null) {
            newsFeedPostDatabaseReference.removeEventListener(newsFeedPostListChildEventListener);
        }
        // Because the field holds at most one listener, LiveData returned by earlier calls gets no
        // further posts once this call runs.
        newsFeedPostListChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot!=null && dataSnapshot.getValue()!=null){
                    NewsFeedPosts newsFeedPosts=new NewsFeedPosts(dataSnapshot);
                    data.setValue(newsFeedPosts);
                }else{
                    data.setValue(null);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // A changed post is emitted again as a new object, so observers must match it to
                // the earlier copy by its key.
                if(dataSnapshot!=null && dataSnapshot.getValue()!=null){
                    NewsFeedPosts newsFeedPosts=new NewsFeedPosts(dataSnapshot);
                    data.setValue(newsFeedPosts);
                }else{
                    data.setValue(null);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // A removed post is emitted in the same way as an added one, so the value alone
                // doesn't tell an observer that the post is gone.
                if(dataSnapshot!=null && dataSnapshot.getValue()!=null){
                    NewsFeedPosts newsFeedPosts=new NewsFeedPosts(dataSnapshot);
                    data.setValue(newsFeedPosts);
                }else{
                    data.setValue(null);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Attaching fires onChildAdded once for each existing post, so the initial list
        // arrives one post at a time. Listeners are called on the main thread, and setValue
        // hands each post to the observers, where postValue would keep only the last of a burst.
        newsFeedPostDatabaseReference.addChildEventListener(newsFeedPostListChildEventListener);

        return data;
    }

    /**
     * Takes and returns the same LiveData and expects it to already hold a post; if it is empty,
     * no read happens and it is returned unchanged.
     */
    public LiveData<NewsFeedPosts> checkIfUserLikedNewsFeedPost(final MutableLiveData<NewsFeedPosts> newsFeedPosts, String eventId) {
        if (newsFeedPosts.getValue() != null) {
            DatabaseTablesHelper.getEventPostsLikesDatabaseReference(firebaseDatabase.getReference(), eventId).
                    child(newsFeedPosts.getValue().getNewsFeedKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The likes node of a post has one child per user who liked it, keyed by user
                    // id: with children {u1, u7} and a signed-in uid of u7, the post is marked
                    // liked.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null&&dataSnapshot.getChildrenCount()>0) {
                        for(DataSnapshot data:dataSnapshot.getChildren()) {
                            // With no signed-in user nothing matches, and liked is never set back
                            // to false here.
                            if(ConferenceApplication.getInstance()!=null && ConferenceApplication.getInstance().getFirebaseUser()!=null){
                                try{
                                    if (data.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())){
                                        newsFeedPosts.getValue().setLiked(true);
                                    }
                                }catch (NullPointerException e){
                                    e.printStackTrace();
                                }
                            }
                        }


                    }

                    // The same post object is posted back even when nothing changed, so observers
                    // always hear once the read is done.
                    newsFeedPosts.postValue(newsFeedPosts.getValue());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }


        return newsFeedPosts;
    }


}
