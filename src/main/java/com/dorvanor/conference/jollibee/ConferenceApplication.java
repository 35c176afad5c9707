package com.dorvanor.conference.jollibee;

import android.app.Application;
import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.Picasso;

public class ConferenceApplication extends Application {

    public static final String STORAGE_BUCKET = "gs://dorvanor-conference.appspot.com";

    /**
     * Built with Picasso.Builder: library content providers (Picasso's own initialiser among them)
     * are not merged into this app's manifest.
     */
    public static Picasso sPicasso;

    private static ConferenceApplication sInstance;

    public static ConferenceApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sPicasso = new Picasso.Builder(this).build();
    }

    public FirebaseUser getFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public void logout(Context context) {
        FirebaseAuth.getInstance().signOut();
    }
}
