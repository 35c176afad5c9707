/*
 * Checks the game mechanics screen reached from the dashboard. It downloads its PDF into the app
 * cache, and the viewer's first render hides the progress bar. A missing document record gives a
 * not-found toast with the bar left up, and an app with no event set gives an error toast instead
 * of a crash.
 */
package com.dorvanor.conference.jollibee.fragments;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameMechanicsFragmentTest {

    private DashboardActivity mActivity;

    /** Opened as the leaderboard's button opens it. */
    @Before
    public void setUp() throws Exception {
        // Granted before any screen opens, so the fragment finds both already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DashboardScreen.signIn();
    }

    private void open() {
        mActivity = DashboardScreen.open("Info");
        // Swapped in over the Info tab; idling runs the pending transaction before the shown
        // fragment is checked.
        FragmentNavigationHelper.changeFragment(mActivity, GameMechanicsFragment.newInstance());
        ShadowLooper.idleMainLooper();
        assertTrue(DashboardScreen.shown(mActivity) instanceof GameMechanicsFragment);
    }

    @Test
    public void mechanicsDocumentIsDownloadedAndTheViewerReportsItsPages() throws Exception {
        open();

        assertEquals("Game Mechanics", ((TextView) mActivity.findViewById(R.id.text_toolbar_normal_title)).getText().toString());
        File[] cached = mActivity.getCacheDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The cached file's name begins with the key of the record that the second test
                // overwrites with null.
                return name.startsWith("-KuTFtiX9697KU-96TzB");
            }
        });
        assertEquals(1, cached.length);
        // The first eight ASCII bytes must be a PDF header with version 1.4.
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(cached[0].toPath()), "US-ASCII").substring(0, 8));
        // only the viewer's onInitiallyRendered hides it
        assertEquals(View.GONE, mActivity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void withoutTheDocumentRecordItSaysNotFound() {
        // Writing null removes the document record before the screen opens.
        SampleData.write("event-documents/summit2024/-KuTFtiX9697KU-96TzB", "null");
        open();

        assertEquals("Game Mechanics Document Not Found", ShadowToast.getTextOfLatestToast());
        // The bar stays up because nothing was rendered to hide it.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void withoutTheAppsEventItSaysSoInsteadOfCrashing() {
        mActivity = DashboardScreen.open("Info");
        // Cleared after the dashboard opens but before the fragment is shown, so only the fragment
        // meets the missing event.
        ConferenceApplication.getInstance().setEvent(null);
        FragmentNavigationHelper.changeFragment(mActivity, GameMechanicsFragment.newInstance());
        ShadowLooper.idleMainLooper();

        assertEquals("An error has occurred while loading the document please try again", ShadowToast.getTextOfLatestToast());
    }
}
