/*
 * Reads an event's feedback questions node once per call and posts them as a list on a new
 * LiveData. The reference is fixed in the constructor, and each child snapshot goes to the
 * EventFeedbackQuestion constructor.
 */
package com.dorvanor.conference.jollibee.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.models.EventFeedbackQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the questions of an event's evaluation form.
 */
public class EventFeedbackQuestionsRepository {
    /**
     * Only the constructor uses this instance.
     */
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference eventFeedbackQuestionsDatabaseReference;

    public EventFeedbackQuestionsRepository(String eventKey) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Resolved once for the constructor's event key.
        eventFeedbackQuestionsDatabaseReference = DatabaseTablesHelper.getEventFeedbackQuestionsDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    /** Posts the questions oldest first (created_at_timestamp), or null when there are none. */
    public LiveData<List<EventFeedbackQuestion>> getFeedbackQuestions() {
        final MutableLiveData<List<EventFeedbackQuestion>> data = new MutableLiveData<>();
        // orderByChild sorts ascending by created_at_timestamp, and getChildren keeps that order.
        eventFeedbackQuestionsDatabaseReference.orderByChild("created_at_timestamp")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            List<EventFeedbackQuestion> questions = new ArrayList<>();
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                // Each child snapshot is passed whole to the EventFeedbackQuestion
                                // constructor.
                                questions.add(new EventFeedbackQuestion(ds));
                            }
                            data.postValue(questions);
                        } else {
                            data.postValue(null);
                        }
                    }

                    // A cancelled read posts nothing.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        return data;
    }
}
