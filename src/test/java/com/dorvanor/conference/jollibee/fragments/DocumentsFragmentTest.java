/*
 * Covers the documents tab of the dashboard. It checks the list of event documents by name, and
 * that a tapped document downloads into the public Downloads folder and opens through a content
 * URI with read permission. It also checks the error toast when a document's file cannot be
 * fetched, and that storage permissions gate the list. Each test signs in first, and
 * openWithPermissions prepares storage, the provider's cached roots and one extra sample record
 * before opening the tab; views are read after idling the main looper so pending callbacks have
 * run.
 */
package com.dorvanor.conference.jollibee.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentsFragmentTest {

    /**
     * Both storage permissions, granted together in openWithPermissions and one at a time in the
     * last test.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static RecyclerView list(DashboardActivity activity) {
        return activity.findViewById(R.id.recycler_view_documents);
    }

    private static List<String> rows(DashboardActivity activity) {
        return DashboardScreen.texts(DashboardScreen.list(activity, R.id.recycler_view_documents), R.id.textview_document_name);
    }

    /** Signed in (DashboardScreen.signIn) first. */
    private static DashboardActivity openWithPermissions() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // as on a device, the public folders lie in external storage (Robolectric keeps them apart),
        // and FileProvider forgets the folders of the test before (each test has its own)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // getDeclaredField reaches the private static cache by name; if that field is absent it
        // throws NoSuchFieldException, and each test calling this method fails before the tab
        // opens.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The record gives only a name and an extension; tapping it produces the download error,
        // so it serves as the failing row at index 0.
        SampleData.write("event-documents/summit2024/doc-agenda", "{'name': 'agenda', 'file_extension': '.pdf'}");
        DashboardActivity activity = DashboardScreen.open("Documents");
        assertTrue(DashboardScreen.shown(activity) instanceof DocumentsFragment);
        return activity;
    }

    @Test
    public void documentsAreListedByNameAndATapDownloadsAndOpensTheFile() throws Exception {
        DashboardScreen.signIn();
        DashboardActivity activity = openWithPermissions();
        // The extra record's name comes first, then the example data's document.
        assertEquals(Arrays.asList("agenda", "Game Mechanics"), rows(activity));

        // Index 1 is the Game Mechanics row; idling lets the download finish and the viewer intent
        // start.
        list(activity).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.dorvanor.conference.jollibee.provider", uri.getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] files = downloads.listFiles();
        // A single file shows the download landed in the public Downloads folder that
        // openWithPermissions placed under external storage.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("Game Mechanics") && files[0].getName().endsWith(".pdf"));
        // The provider serves the Downloads folder under the downloads path segment, so the URI
        // path is that segment plus the file's name.
        assertEquals("/downloads/" + files[0].getName(), uri.getPath());
        // A PDF begins with the five ASCII bytes %PDF-, so this checks the content and not just
        // the name.
        assertEquals("%PDF-", new String(Files.readAllBytes(files[0].toPath()), "US-ASCII").substring(0, 5));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_document_progress).getVisibility());
    }

    @Test
    public void aMissingFileShowsAnErrorAndTheNextTapStillDownloads() throws Exception {
        DashboardScreen.signIn();
        DashboardActivity activity = openWithPermissions();
        list(activity).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Error in downloading document", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_document_progress).getVisibility());
        // A failed download starts no viewer; the next tap below shows the list still responds.
        assertNull(shadowOf(activity).getNextStartedActivity());

        list(activity).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aShortNameOrANameWithASlashIsDownloadedAndOpenedToo() throws Exception {
        // Each name gets a fresh sign-in and tab; a two-letter name and a name holding a slash,
        // which is a path separator in file names, must both still download and open.
        for (String name : new String[] {"GM", "Q/A"}) {
            DashboardScreen.signIn();
            // Renames the example record that the other tests download as Game Mechanics; the
            // quotes make the stored value a string.
            SampleData.write("event-documents/summit2024/-KuTFtiX9697KU-96TzB/name", "'" + name + "'");
            DashboardActivity activity = openWithPermissions();
            list(activity).getChildAt(1).performClick();
            ShadowLooper.idleMainLooper();

            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void withoutStoragePermissionNothingIsListedUntilBothAreGranted() throws Exception {
        DashboardScreen.signIn();
        DashboardActivity activity = DashboardScreen.open("Documents");
        DocumentsFragment fragment = (DocumentsFragment) DashboardScreen.shown(activity);

        // With no storage permission granted, the fragment shows no rows.
        assertEquals(0, list(activity).getChildCount());
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE[0]);
        // The test grants each permission itself and reports the result to the fragment directly;
        // with only the read permission held the list stays empty.
        fragment.onRequestPermissionsResult(2, new String[] {STORAGE[0]}, granted);
        ShadowLooper.idleMainLooper();
        assertEquals(0, list(activity).getChildCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE[1]);
        fragment.onRequestPermissionsResult(3, new String[] {STORAGE[1]}, granted);
        ShadowLooper.idleMainLooper();
        // Only the example document appears, because this test skips openWithPermissions and its
        // extra record.
        assertEquals(Arrays.asList("Game Mechanics"), rows(activity));
    }
}
