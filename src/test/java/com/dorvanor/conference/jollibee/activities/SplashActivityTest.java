/*
 * Robolectric test of the splash screen. It waits for the splash image, which Glide loads off the
 * main thread. It then advances the main looper's simulated clock to check that sign-in starts,
 * and the splash finishes, at three seconds and not before.
 */
package com.dorvanor.conference.jollibee.activities;

import android.content.Intent;
import android.widget.ImageView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.welcome.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsTheSplashImageThenSignInAfterThreeSeconds() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView splash = activity.findViewById(R.id.splash);
        // Glide decodes on its own threads: wait for the drawable to arrive on the main thread.
        for (int i = 0; i < 500 && splash.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(splash.getDrawable());

        // 2900 ms of simulated time, just short of three seconds: nothing may be started yet and
        // the splash must still be open.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // The further 100 ms brings the simulated clock to 2900 + 100 = 3000 ms, when the sign-in
        // screen must be started.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
