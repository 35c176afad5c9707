package com.dorvanor.conference.jollibee;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.models.User;
import com.squareup.picasso.Picasso;

public class ConferenceApplication extends Application {

    public static final String STORAGE_BUCKET = "gs://dorvanor-conference.appspot.com";

    /**
     * Built with Picasso.Builder: library content providers (Picasso's own initialiser among them)
     * are not merged into this app's manifest.
     */
    public static Picasso sPicasso;

    private static ConferenceApplication sInstance;

    /** The chosen event and the signed-in user's profile, shared by the screens. */
    private Event mEvent;
    private User mCurrentUser;

    public static ConferenceApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sPicasso = new Picasso.Builder(this).build();
        // Facebook's own init provider is not merged into this manifest: the app sets the SDK up
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.setClientToken(getString(R.string.facebook_client_token));
        FacebookSdk.sdkInitialize(this);
    }

    public FirebaseUser getFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public DatabaseReference getRootFirebaseDatabaseReference() {
        return FirebaseDatabase.getInstance().getReference();
    }

    public FirebaseStorage getRootFirebaseStorage() {
        return FirebaseStorage.getInstance(STORAGE_BUCKET);
    }

    public Event getEvent() {
        return mEvent;
    }

    public void setEvent(Event event) {
        mEvent = event;
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    public void setCurrentUser(User user) {
        mCurrentUser = user;
    }

    /** Signs out and forgets the user and the event, with the stored event id and its activity-area Uri. */
    public void logout(Context context) {
        FirebaseAuth.getInstance().signOut();
        mCurrentUser = null;
        mEvent = null;
        ConstantsHelper.removeEventId();
        ConstantsHelper.removeActivityAreaUri();
    }
}
