/*
 * Drives the app from its splash screen through each activity that the app starts on its own,
 * printing what every screen shows. Each round first waits and idles so images can land, then
 * prints. It then advances the main looper's clock by five seconds so delayed work runs, and
 * builds the next started activity from its intent. The chain ends when no activity is started or
 * after 20 screens.
 */
package com.dorvanor.conference.jollibee;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvanor.conference.jollibee.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start (README): loads the example data (SampleData), starts
 * SplashActivity, lets time pass and prints every screen that the app reaches by itself. Not a
 * test: Surefire's patterns do not match its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Loaded first so the splash screen's reads find the example data.
        SampleData.load();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The cap of 20 stops a chain of activities that keeps starting new ones.
        for (int screen = 0; screen < 20 && activity != null; screen++) {
            // images arrive from Glide's and Picasso's own threads (slow on a busy machine)
            for (int i = 0; i < 80; i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            print(activity);
            // Advances the looper's clock by five seconds so delayed posts run before checking for
            // a next activity.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // Takes the next intent this activity started; if there is none, activity becomes null
            // and the loop ends.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The intent is passed in so its extras reach the new activity.
            activity = next == null ? null : (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Works from the intent's explicit component name, loading that class by reflection.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded stops the run with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        // One line per screen, for example "SCREEN SplashActivity: [Welcome] [image]".
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ":" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not visible prunes its whole subtree, so only what is shown is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty text falls back to the hint, so empty fields still show their label. A view
            // with neither adds nothing.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.append(" [").append(text).append(']');
            }
        }
        // Images are reported only as present, not by their content.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            texts.append(" [image]");
        }
        // Walks depth-first in child order, so the output follows the layout's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
