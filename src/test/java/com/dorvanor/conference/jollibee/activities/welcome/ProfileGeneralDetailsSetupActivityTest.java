package com.dorvanor.conference.jollibee.activities.welcome;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileGeneralDetailsSetupActivityTest {

    private ProfileGeneralDetailsSetupActivity start() {
        ProfileGeneralDetailsSetupActivity activity = Robolectric.buildActivity(ProfileGeneralDetailsSetupActivity.class,
                ProfileGeneralDetailsSetupActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void showsTheUserAndNextSavesTheDetailsAndThePhoto() throws Exception {
        String uid = DashboardScreen.signIn();
        ProfileGeneralDetailsSetupActivity activity = start();
        EditText firstName = activity.findViewById(R.id.edit_text_first_name);
        assertEquals("Ana", firstName.getText().toString());
        assertEquals(true, SampleData.read("users/" + uid + "/has_logged_in"));

        firstName.setText("Anna");
        ((EditText) activity.findViewById(R.id.edit_text_position)).setText("Lead Engineer");
        Welcome.takePhoto(activity);
        activity.findViewById(R.id.button_next).performClick();
        ShadowLooper.idleMainLooper();

        Map<?, ?> user = (Map<?, ?>) SampleData.read("users/" + uid);
        assertEquals("Anna", user.get("first_name"));
        assertEquals("Reyes", user.get("last_name"));
        assertEquals("Lead Engineer", user.get("position"));
        assertEquals("+63 900 000 0001", user.get("contact_number"));
        assertEquals(ProfileContactDetailsSetupActivity.class.getName(), Welcome.next(activity));
        byte[] photo = Files.readAllBytes(new File(activity.getFilesDir(),
                "firebase-storage/dorvanor-conference.appspot.com/users/" + uid + ".jpg").toPath());
        Bitmap stored = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(8, stored.getWidth());
    }

    @Test
    public void skipOpensTheDashboardForASingleEventElseTheEventsList() throws Exception {
        DashboardScreen.signIn();
        ProfileGeneralDetailsSetupActivity activity = start();
        activity.findViewById(R.id.button_skip).performClick();
        assertEquals(DashboardActivity.class.getName(), Welcome.next(activity));
        assertTrue(ConstantsHelper.getPrefsSkipWelcomePage(activity));

        ConstantsHelper.setPrefsSingleEventOnly(activity, false);
        activity.findViewById(R.id.button_skip).performClick();
        assertEquals(EventsListActivity.class.getName(), Welcome.next(activity));
    }

    @Test
    public void returningUserIsForwardedToItsEventOrTheEventsList() throws Exception {
        String uid = SampleData.signIn();
        SampleData.write("users/" + uid + "/has_logged_in", "true");
        assertEquals(EventsListActivity.class.getName(), Welcome.next(start()));

        DashboardScreen.chooseExampleEvent();
        ProfileGeneralDetailsSetupActivity activity = start();
        assertEquals(DashboardActivity.class.getName(), Welcome.next(activity));
        assertTrue(ConstantsHelper.getPrefsSkipWelcomePage(activity));
    }
}
