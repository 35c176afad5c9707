/*
 * Tests how the sign-in screen handles empty fields, a wrong password and known accounts, and
 * where it goes after a success. setUp makes every test start signed out, with one known account
 * and a fresh screen. signIn fills both fields, taps the button and idles so the auth callback
 * runs before the toast, the current user and the next screen are checked. With the sample data
 * loaded, signing into an account that has one event stores that event and its flags.
 */
package com.dorvanor.conference.jollibee.activities.welcome;

import android.widget.EditText;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private SignInActivity activity;

    @Before
    public void setUp() {
        // The first sign-out clears a user left over from another test. Creating an account signs
        // it in, so the second sign-out is needed to start each test signed out.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        activity = Robolectric.buildActivity(SignInActivity.class,
                SignInActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    private void signIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.edit_email)).setText(email);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        activity.findViewById(R.id.button_sign_in).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void emptyFieldIsRefusedWithAMessage() {
        signIn("ana@example.com", "");
        // An empty password is refused with the empty-field message, and no user is signed in.
        assertEquals(activity.getString(R.string.error_message_sign_in_empty), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void wrongPasswordIsRefused() {
        signIn("ana@example.com", "wrong");
        // The failure message differs from the empty-field one, which tells the two refusals
        // apart.
        assertEquals(activity.getString(R.string.error_message_sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void knownAccountSignsInAndOpensTheProfileSetup() {
        signIn("ana@example.com", "secret1");
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(ProfileGeneralDetailsSetupActivity.class.getName(), Welcome.next(activity));
        // A plain account leaves the single-event flag off.
        assertFalse(ConstantsHelper.getPrefsSingleEventOnly(activity));
    }

    @Test
    public void theOnlyEventOfTheUserIsChosen() throws Exception {
        SampleData.load();
        // The sample account belongs to one event, so that event's id is stored, made current and
        // flagged as the only event, and the leaderboard flag is on.
        signIn(SampleData.EMAIL, SampleData.PASSWORD);
        assertEquals(ProfileGeneralDetailsSetupActivity.class.getName(), Welcome.next(activity));
        assertEquals(SampleData.EVENT_ID, ConstantsHelper.getPrefsEventId(activity));
        assertEquals(SampleData.EVENT_ID, ConferenceApplication.getInstance().getEvent().getEventId());
        assertTrue(ConstantsHelper.getPrefsSingleEventOnly(activity));
        assertTrue(ConstantsHelper.getPrefsLeaderboardEnabled(activity));
    }
}
