/*
 * Shows a full-screen launch image for three seconds, then opens the sign-in screen and closes
 * itself. onCreate loads the image through Glide and posts one delayed runnable on a Handler;
 * onDestroy clears that handler so no screen is opened afterwards.
 */
package com.dorvanor.conference.jollibee.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.welcome.SignInActivity;
import com.dorvanor.conference.jollibee.glide.GlideApp;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG                       = SplashActivity.class.getSimpleName();
    /**
     * Delay before moving on, in milliseconds: 3000 is three seconds.
     */
    private static final long   SPLASH_TIME_OUT_MILL_SEC = 3000L;

    private Handler mSplashHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtils.setFullScreen(this);
        setContentView(R.layout.activity_splash);

        ImageView splashImageView = findViewById(R.id.splash);
        GlideApp.with(this)
                .load(R.drawable.img_launch)
                .into(splashImageView);

        // start delay handler; its runnable is removed at destroy, so a splash left early (Back)
        // opens nothing
        mSplashHandler = new Handler();
        mSplashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent signInIntent = SignInActivity.newIntent(SplashActivity.this);
                startActivity(signInIntent);
                // Finishing the splash keeps it off the back stack, so Back from sign-in does not
                // return here.
                finish();
            }
        }, SPLASH_TIME_OUT_MILL_SEC);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token matches every pending callback and message on this handler, including the
        // delayed runnable.
        mSplashHandler.removeCallbacksAndMessages(null);
    }
}
