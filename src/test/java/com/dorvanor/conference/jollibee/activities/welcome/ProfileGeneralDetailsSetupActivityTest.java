/*
 * Tests the first welcome step, which shows the signed-in user's details, saves edits and a photo
 * on next, and then routes the user on. start builds the screen from its own intent and idles so
 * the user read finishes first. Tests then change fields, supply a photo from the camera helper or
 * from a gallery result, and press next or skip. They check the stored user, the width of the
 * stored photo and which screen comes next. A missing user record makes next do nothing, and a
 * user who has logged in before is forwarded as soon as the screen starts.
 */
package com.dorvanor.conference.jollibee.activities.welcome;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileGeneralDetailsSetupActivityTest {

    private ProfileGeneralDetailsSetupActivity start() {
        ProfileGeneralDetailsSetupActivity activity = Robolectric.buildActivity(ProfileGeneralDetailsSetupActivity.class,
                ProfileGeneralDetailsSetupActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Reads the saved photo from its path under the app's files dir and decodes it. Its width
     * tells which photo was stored: 8 in the first test, and 5 for the 5 by 5 PNG picked from the
     * gallery.
     */
    private static int storedPhotoWidth(Activity activity, String uid) throws Exception {
        byte[] photo = Files.readAllBytes(new File(activity.getFilesDir(),
                "firebase-storage/dorvanor-conference.appspot.com/users/" + uid + ".jpg").toPath());
        return BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth();
    }

    @Test
    public void showsTheUserAndNextSavesTheDetailsAndThePhoto() throws Exception {
        String uid = DashboardScreen.signIn();
        ProfileGeneralDetailsSetupActivity activity = start();
        EditText firstName = activity.findViewById(R.id.edit_text_first_name);
        assertEquals("Ana", firstName.getText().toString());
        // Opening this step marks the user as having logged in.
        assertEquals(true, SampleData.read("users/" + uid + "/has_logged_in"));

        firstName.setText("Anna");
        ((EditText) activity.findViewById(R.id.edit_text_position)).setText("Lead Engineer");
        Welcome.takePhoto(activity);
        activity.findViewById(R.id.button_next).performClick();
        ShadowLooper.idleMainLooper();

        Map<?, ?> user = (Map<?, ?>) SampleData.read("users/" + uid);
        assertEquals("Anna", user.get("first_name"));
        // The last name and contact number were not edited, yet they keep their sample values, so
        // next merges the edits into the record instead of replacing it.
        assertEquals("Reyes", user.get("last_name"));
        assertEquals("Lead Engineer", user.get("position"));
        assertEquals("+63 900 000 0001", user.get("contact_number"));
        assertEquals(ProfileContactDetailsSetupActivity.class.getName(), Welcome.next(activity));
        assertEquals(8, storedPhotoWidth(activity, uid));
    }

    @Test
    public void aGalleryPhotoReadFromItsFileIsSavedOnNext() throws Exception {
        String uid = DashboardScreen.signIn();
        ProfileGeneralDetailsSetupActivity activity = start();
        File picked = new File(activity.getFilesDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            // A 5 by 5 PNG is written so that the stored width of 5 identifies this photo.
            Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With read permission granted, the gallery button starts an activity for result, and the
        // next lines answer that request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.button_change_profile_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_gallery).performClick();
        // Answers the pending request with RESULT_OK and the file's URI as the picked image.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        activity.findViewById(R.id.button_next).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(ProfileContactDetailsSetupActivity.class.getName(), Welcome.next(activity));
        assertEquals(5, storedPhotoWidth(activity, uid));
    }

    @Test
    public void nextDoesNothingWhileNoUserWasRead() throws Exception {
        String uid = DashboardScreen.signIn();
        // Writing null removes the user record before the screen opens, so no user is read.
        SampleData.write("users/" + uid, "null");
        ProfileGeneralDetailsSetupActivity activity = start();
        ((EditText) activity.findViewById(R.id.edit_text_first_name)).setText("Anna");
        activity.findViewById(R.id.button_next).performClick();
        ShadowLooper.idleMainLooper();
        // No next screen is started, and nothing is written back for the user.
        assertNull(Welcome.next(activity));
        assertNull(SampleData.read("users/" + uid));
    }

    @Test
    public void skipOpensTheDashboardForASingleEventElseTheEventsList() throws Exception {
        DashboardScreen.signIn();
        ProfileGeneralDetailsSetupActivity activity = start();
        // With the sample user's single event, skip opens the dashboard and sets the skip-welcome
        // preference.
        activity.findViewById(R.id.button_skip).performClick();
        assertEquals(DashboardActivity.class.getName(), Welcome.next(activity));
        assertTrue(ConstantsHelper.getPrefsSkipWelcomePage(activity));

        // The screen is not rebuilt, so skip reads the single-event flag on each click; clearing
        // it sends the same button to the events list.
        ConstantsHelper.setPrefsSingleEventOnly(activity, false);
        activity.findViewById(R.id.button_skip).performClick();
        assertEquals(EventsListActivity.class.getName(), Welcome.next(activity));
    }

    @Test
    public void returningUserIsForwardedToItsEventOrTheEventsList() throws Exception {
        String uid = SampleData.signIn();
        // has_logged_in true marks a returning user. With no event chosen yet, start forwards to
        // the events list.
        SampleData.write("users/" + uid + "/has_logged_in", "true");
        assertEquals(EventsListActivity.class.getName(), Welcome.next(start()));

        // Once an event is chosen, a new screen forwards to the dashboard and sets skip-welcome.
        DashboardScreen.chooseExampleEvent();
        ProfileGeneralDetailsSetupActivity activity = start();
        assertEquals(DashboardActivity.class.getName(), Welcome.next(activity));
        assertTrue(ConstantsHelper.getPrefsSkipWelcomePage(activity));
    }
}
