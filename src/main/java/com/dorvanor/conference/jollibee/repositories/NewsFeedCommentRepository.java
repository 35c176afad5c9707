/*
 * Writes and reads comments on news feed posts, stored in Realtime Database under the event's
 * post-comments node with one child per post id. The constructor that takes an event key creates
 * that reference and keeps it synced, and every method addresses children of it. A write pushes a
 * new comment under its post. A read returns either all comments of a post at once or a stream of
 * single comments from a child listener.
 */
package com.dorvanor.conference.jollibee.repositories;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.models.NewsFeedComments;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedCommentRepository {
    private static NewsFeedCommentRepository sInstance;
    private ChildEventListener newsFeedCommentListChildEventListener;
    private DatabaseReference newsFeedCommentsDatabaseReference;
    private FirebaseDatabase firebaseDatabase;

    public NewsFeedCommentRepository() {

    }

    public NewsFeedCommentRepository(String eventKey) {
        sInstance = this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        newsFeedCommentsDatabaseReference = DatabaseTablesHelper.getEventPostsCommentsDatabaseReference(firebaseDatabase.getReference(), eventKey);
        newsFeedCommentsDatabaseReference.keepSynced(true);
    }

    public void writeNewsFeedComment(String key, NewsFeedComments newsFeedComments) {


        // push creates a new unique key, so each call adds a separate comment and never overwrites
        // one. The stored value is the map from toMapComment; success does nothing and a failure
        // only prints its stack trace.
        newsFeedCommentsDatabaseReference.child(key).push().setValue(newsFeedComments.toMapComment()).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });
    }

    public LiveData<List<NewsFeedComments>> getListOfNewsFeedPostComment(String newsFeedPostId) {
        final MutableLiveData<List<NewsFeedComments>> data = new MutableLiveData<>();
        newsFeedCommentsDatabaseReference.child(newsFeedPostId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A post with no comments posts null, not an empty list.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<NewsFeedComments> commentsList=new ArrayList<>();
                    for(DataSnapshot ds:dataSnapshot.getChildren()){
                        // Children arrive in key order, and push keys sort by creation time, so
                        // the list runs from oldest to newest comment.
                        commentsList.add(new NewsFeedComments(ds));
                    }
                    data.postValue(commentsList);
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


    public LiveData<NewsFeedComments> getListOfNewsFeedCommentsViaChildListener(String key) {
        final MutableLiveData<NewsFeedComments> data = new MutableLiveData<>();
        // Each call has its own listener, which writes to the LiveData of that call. On attach,
        // onChildAdded fires once for each existing comment, on the main thread, and setValue
        // hands each one to the observers.
        newsFeedCommentListChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each value is one comment, not the list, so observers must gather the comments
                // themselves.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    NewsFeedComments newsFeedComments = new NewsFeedComments(dataSnapshot);
                    data.setValue(newsFeedComments);
                } else {
                    data.setValue(null);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // An edited comment is emitted again with the same key, so observers must replace
                // the earlier copy by key rather than append it.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    NewsFeedComments newsFeedComments = new NewsFeedComments(dataSnapshot);
                    data.setValue(newsFeedComments);
                } else {
                    data.setValue(null);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // A removed comment is emitted in the same way as an added one, so the value alone
                // can't tell an observer which event happened.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    NewsFeedComments newsFeedComments = new NewsFeedComments(dataSnapshot);
                    data.setValue(newsFeedComments);
                } else {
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
        // The field is overwritten by each call and so refers only to the latest listener;
        // listeners from earlier calls stay attached.
        newsFeedCommentsDatabaseReference.child(key).addChildEventListener(newsFeedCommentListChildEventListener);
        return data;
    }


}
