package com.dorvanor.conference.jollibee.activities.welcome;

import android.app.Activity;
import android.content.Intent;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.repositories.EventsRepository;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** What the welcome tests share: the example data with its account signed in, reads, the next screen. */
class Welcome {

    /** Loads the example data and signs its account in; returns its uid. */
    static String signIn() throws Exception {
        SampleData.load();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(SampleData.EMAIL, SampleData.PASSWORD);
        ShadowLooper.idleMainLooper();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Chooses the example event as the sign-in screen does for a user with one event. */
    static Event chooseExampleEvent() {
        Event event = SampleData.values(new EventsRepository(SampleData.EVENT_ID).getMainEvent()).get(0);
        EventsListActivity.storeChosenEvent(ConferenceApplication.getInstance(), event, true);
        return event;
    }

    /** The database value at the path, as the stand-in holds it. */
    static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        ShadowLooper.idleMainLooper();
        return value[0];
    }

    /** The class name of the screen the activity started last, null when none. */
    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
