/*
 * Robolectric checks of the activity-area map that opens from the Info screen. shownAspect waits
 * for the asynchronously loaded picture and returns its width over height, which tells the test
 * which image was shown. The tests cover a first load that stores the map's URI in preferences, a
 * stored URI that is used as it stands, and a URI that fails to load and leaves the empty-state
 * text with the progress bar hidden.
 */
package com.dorvanor.conference.jollibee.fragments.info;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.tasks.Task;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityAreaFragmentTest {

    /** Width over height of the picture the map view comes to show (Picasso loads on its own thread). */
    private static float shownAspect(DashboardActivity activity) throws InterruptedException {
        // The loop below waits up to 100 rounds of about 20 ms each, roughly two seconds in total.
        // Each round sleeps so the loader's thread can progress, then idles the main looper so the
        // callback it posted can set the drawable.
        ImageView map = activity.findViewById(R.id.photo_view_activity_area_map);
        for (int i = 0; i < 100 && map.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        Drawable drawable = map.getDrawable();
        assertNotNull(drawable);
        // The float cast keeps the fraction: 48 / 32 gives 1.5 and 48 / 16 gives 3, whereas
        // integer division would give 1 and 3.
        return (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
    }

    private static void tapActivityArea(DashboardActivity activity) {
        // The click is followed by idling, so the fragment transaction it posts is committed
        // before the shown fragment is checked.
        activity.findViewById(R.id.text_info_activity_area).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DashboardScreen.shown(activity) instanceof ActivityAreaFragment);
    }

    @Test
    public void infoEntryShowsTheEventsMapAndKeepsItsUri() throws Exception {
        DashboardScreen.signIn();
        DashboardActivity activity = DashboardScreen.open("Info");
        tapActivityArea(activity);

        // activity-area.jpg is 48 x 32
        assertEquals(1.5f, shownAspect(activity), 0.01f);
        // After a first load, the map's storage URI is kept in preferences; the suffix check ties
        // it to this event's activity-area file.
        assertTrue(ConstantsHelper.getPrefsActivityAreaUri(activity).endsWith("/events/summit2024/activity-area.jpg"));
    }

    @Test
    public void aKeptUriIsShownWithoutAskingStorage() throws Exception {
        DashboardScreen.signIn();
        DashboardActivity activity = DashboardScreen.open("Info");
        Task<Uri> banner = StorageHelper.getStorageRefForEventBanner(
                ConferenceApplication.getInstance().getRootFirebaseStorage(), "summit2024").getDownloadUrl();
        // The download-URL task completes only after the main looper runs, so getResult is called
        // only after idling.
        ShadowLooper.idleMainLooper();
        // The URI is stored before the tap, so the fragment finds a kept URI and should show it
        // without asking storage for the map's URL.
        ConstantsHelper.setPrefsActivityAreaUri(activity, banner.getResult().toString());
        tapActivityArea(activity);

        // banner.jpg is 48 x 16
        assertEquals(3f, shownAspect(activity), 0.01f);
    }

    @Test
    public void aMapThatFailsToLoadShowsTheEmptyText() throws Exception {
        DashboardScreen.signIn();
        DashboardActivity activity = DashboardScreen.open("Info");
        // The file URI points to a path that does not exist, so the load fails.
        ConstantsHelper.setPrefsActivityAreaUri(activity, "file:///nowhere/activity-area.jpg");
        tapActivityArea(activity);

        View progress = activity.findViewById(R.id.progress_bar);
        // The test waits, with the same sleep-and-idle rounds as shownAspect, until the failed
        // load's callback hides the progress bar, or until about two seconds have passed.
        for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_empty_state_text).getVisibility());
    }
}
