package com.dorvanor.conference.jollibee.activities.welcome;

import android.widget.EditText;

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
    public void showsTheUserAndNextSavesTheDetails() throws Exception {
        String uid = Welcome.signIn();
        Welcome.chooseExampleEvent();
        ProfileGeneralDetailsSetupActivity activity = start();
        EditText firstName = activity.findViewById(R.id.edit_text_first_name);
        assertEquals("Ana", firstName.getText().toString());
        assertEquals(true, Welcome.read("users/" + uid + "/has_logged_in"));

        firstName.setText("Anna");
        ((EditText) activity.findViewById(R.id.edit_text_position)).setText("Lead Engineer");
        activity.findViewById(R.id.button_next).performClick();
        ShadowLooper.idleMainLooper();

        Map<?, ?> user = (Map<?, ?>) Welcome.read("users/" + uid);
        assertEquals("Anna", user.get("first_name"));
        assertEquals("Reyes", user.get("last_name"));
        assertEquals("Lead Engineer", user.get("position"));
        assertEquals("+63 900 000 0001", user.get("contact_number"));
        assertEquals(ProfileContactDetailsSetupActivity.class.getName(), Welcome.next(activity));
    }

    @Test
    public void skipOpensTheDashboardForASingleEventElseTheEventsList() throws Exception {
        Welcome.signIn();
        Welcome.chooseExampleEvent();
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
        String uid = Welcome.signIn();
        SampleData.write("users/" + uid + "/has_logged_in", "true");
        assertEquals(EventsListActivity.class.getName(), Welcome.next(start()));

        Welcome.chooseExampleEvent();
        ProfileGeneralDetailsSetupActivity activity = start();
        assertEquals(DashboardActivity.class.getName(), Welcome.next(activity));
        assertTrue(ConstantsHelper.getPrefsSkipWelcomePage(activity));
    }
}
