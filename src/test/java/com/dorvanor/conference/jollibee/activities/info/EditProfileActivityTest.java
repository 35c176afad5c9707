/*
 * Robolectric tests of the profile editor reached from the Info screen. Each test signs in with a
 * stored profile and opens the editor the way the dashboard does. It then changes fields, social
 * links or the session, and checks the example database, the preferences, the application's cached
 * user and event, or the next welcome screen. Helpers wrap the repeated steps: start builds the
 * editor from the intent the dashboard fired, save presses the update item, topic reaches a topic
 * checkbox by adapter position, and confirm presses a button and accepts its dialog. The Instagram
 * test answers the profile lookup from a local HTTP server.
 */
package com.dorvanor.conference.jollibee.activities.info;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.activities.profile.Screens;
import com.dorvanor.conference.jollibee.activities.profile.UnlinkSocialMediaActivity;
import com.dorvanor.conference.jollibee.activities.welcome.EventsListActivity;
import com.dorvanor.conference.jollibee.activities.welcome.SignInActivity;
import com.dorvanor.conference.jollibee.activities.welcome.Welcome;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.instagram.InstagramWebViewActivity;
import com.facebook.FacebookActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.LinkedInSignInActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    /**
     * Uid returned by signInWithProfile; the tests build the users and event-user-keywords paths
     * from it.
     */
    private String mUid;

    @Before
    public void setUp() throws Exception {
        mUid = Screens.signInWithProfile();
    }

    /** From the info screen's my-profile entry. */
    private static EditProfileActivity start() {
        DashboardActivity dashboard = DashboardScreen.open("Info");
        dashboard.findViewById(R.id.text_info_my_profile).performClick();
        // Built from the intent the click started, so the editor gets the same extras as in the
        // app.
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        // Idling lets data loaded after setup reach the fields before a test reads them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void save(EditProfileActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.item_update_profile);
        // Idling lets the writes and the closing of the screen finish before the database is read.
        ShadowLooper.idleMainLooper();
    }

    private static CheckBox topic(EditProfileActivity activity, int position) {
        RecyclerView topics = activity.findViewById(R.id.recycler_view_topics);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // positions the list shows can be used.
        return topics.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkbox_keyword);
    }

    private static void confirm(Activity activity, int button) {
        activity.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog only exists after the first idle; the second idle runs the work the positive
        // button starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_button_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void savesTheEditedFieldsPhotoTopicsAndPointsSwitch() throws Exception {
        EditProfileActivity activity = start();
        EditText firstName = activity.findViewById(R.id.edit_text_first_name);
        assertEquals("Ana", firstName.getText().toString());
        assertTrue(topic(activity, 0).isChecked()); // kw-food, chosen in the welcome

        firstName.setText("Anna");
        ((EditText) activity.findViewById(R.id.edit_text_mobile_number)).setText("+63 911 111 1111");
        // Clicking topic 0 unticks kw-food and clicking topic 2 ticks kw-tech, so only kw-tech is
        // saved, as the keyword assertion checks.
        topic(activity, 0).performClick();
        topic(activity, 2).performClick();
        ((SwitchCompat) activity.findViewById(R.id.switch_points)).setChecked(false);
        Welcome.takePhoto(activity);
        save(activity);

        Map<?, ?> user = (Map<?, ?>) SampleData.read("users/" + mUid);
        assertEquals("Anna", user.get("first_name"));
        // Company is not edited and keeps its stored value.
        assertEquals("Dorvanor", user.get("company"));
        assertEquals("+63 911 111 1111", user.get("contact_number"));
        assertEquals(Collections.singletonMap("kw-tech", true), SampleData.read("event-user-keywords/summit2024/" + mUid));
        assertFalse(ConstantsHelper.isPrefsPointsNotificationOn(activity));
        // The new photo is stored as users/<uid>.jpg under the app's local Firebase Storage folder
        // and must not be empty.
        assertTrue(new File(activity.getFilesDir(), "firebase-storage/dorvanor-conference.appspot.com/users/" + mUid + ".jpg").length() > 0);
        assertEquals("Anna", ConferenceApplication.getInstance().getCurrentUser().getFirstName());
        // The cached user now points to the saved photo through a file: URL.
        assertTrue(ConferenceApplication.getInstance().getCurrentUser().getImageUrl().toString().startsWith("file:"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchEventOpensTheEventsListAndSignOutEndsTheSession() {
        ConstantsHelper.setPrefsSingleEventOnly(RuntimeEnvironment.getApplication(), false);
        EditProfileActivity activity = start();

        confirm(activity, R.id.button_switch_event);
        // Switching event clears the chosen event id to an empty string but leaves the Firebase
        // user signed in.
        assertEquals("", ConstantsHelper.getPrefsEventId(activity));
        assertEquals(EventsListActivity.class.getName(), Welcome.next(activity));
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);

        // The id is set again so the sign-out check shows that sign-out clears it as well, not
        // merely that it stayed empty.
        ConstantsHelper.setPrefsEventId(activity, SampleData.EVENT_ID); // the event chosen again
        confirm(activity, R.id.button_sign_out);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(ConferenceApplication.getInstance().getCurrentUser());
        assertNull(ConferenceApplication.getInstance().getEvent());
        assertEquals("", ConstantsHelper.getPrefsEventId(activity));
        assertEquals(SignInActivity.class.getName(), Welcome.next(activity));
    }

    @Test
    public void afterSignOutAndANewSignInTheUsersTopicsAreTickedAndSavingKeepsThem() {
        // Signing out clears the cached user, so after signing in again the topics must come back
        // from the database.
        confirm(start(), R.id.button_sign_out);
        Welcome.signIn();

        EditProfileActivity activity = start();
        assertTrue(topic(activity, 0).isChecked()); // kw-food
        assertFalse(topic(activity, 1).isChecked());
        save(activity);
        // Saving without changes keeps the one stored keyword, kw-food.
        assertEquals(Collections.singletonMap("kw-food", true), SampleData.read("event-user-keywords/summit2024/" + mUid));
    }

    @Test
    public void twitterAndLinkedInLinksAreSavedAndAnUnlinkClearsOnlyItsAccount() {
        TwitterCore.setLocalAccount("ana_reyes");
        LISessionManager.setLocalAccount("ana-reyes");
        EditProfileActivity activity = start();
        activity.findViewById(R.id.button_change_twitter_link).performClick();
        Screens.returnResult(activity, Screens.started(activity, TwitterSignInActivity.class));
        activity.findViewById(R.id.button_change_linkedin_link).performClick();
        Screens.returnResult(activity, Screens.started(activity, LinkedInSignInActivity.class));
        save(activity);
        assertEquals("ana_reyes", SampleData.read("users/" + mUid + "/twitter_screen_name"));
        assertEquals("https://www.linkedin.com/in/ana-reyes", SampleData.read("users/" + mUid + "/linkedin_id"));

        activity = start();
        // With Twitter already linked, the same button opens the unlink screen instead of the
        // sign-in.
        activity.findViewById(R.id.button_change_twitter_link).performClick();
        UnlinkSocialMediaActivity unlink = Screens.started(activity, UnlinkSocialMediaActivity.class);
        confirm(unlink, R.id.button_unlink);
        Screens.returnResult(activity, unlink);
        save(activity);
        // Unlinking stores an empty string for Twitter and leaves the LinkedIn link as it was.
        assertEquals("", SampleData.read("users/" + mUid + "/twitter_screen_name"));
        assertEquals("https://www.linkedin.com/in/ana-reyes", SampleData.read("users/" + mUid + "/linkedin_id"));
    }

    @Test
    public void facebookLinkStartsFacebookLoginAndHandsItsResultToTheCallbackManager() {
        EditProfileActivity activity = start();
        activity.findViewById(R.id.button_change_fb_link).performClick();
        // peek leaves the intent queued; its component must be Facebook's login screen.
        Intent login = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());

        // A cancelled result with no data; the editor passes it on, and the outcome is seen only
        // in the log under its class tag.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        boolean cancelled = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EditProfileActivity")) {
            // Any matching entry in the tag's log history is enough.
            cancelled |= item.msg.equals("Facebook login cancelled");
        }
        assertTrue(cancelled);
    }

    @Test
    public void instagramLinkReadsTheProfileFromTheServerWithTheRedirectsToken() throws Exception {
        URI base = URI.create(RuntimeEnvironment.getApplication().getString(R.string.instagram_base_url));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext("/v1/users/self/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the query access_token=tok-1 gets a 200 with a profile; any other gets a
                // 400 with an empty object. So a saved username shows the token from the redirect
                // was used.
                boolean known = "access_token=tok-1".equals(exchange.getRequestURI().getQuery());
                byte[] body = (known ? "{\"data\":{\"id\":\"7\",\"username\":\"ana.reyes\"}}" : "{}").getBytes(StandardCharsets.UTF_8);
                // The body length is sent as the content length before the body is written.
                exchange.sendResponseHeaders(known ? 200 : 400, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        try {
            EditProfileActivity activity = start();
            activity.findViewById(R.id.button_change_instagram_link).performClick();
            InstagramWebViewActivity signIn = Screens.started(activity, InstagramWebViewActivity.class);
            WebView webView = signIn.findViewById(R.id.web_view_instagram);
            assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(base + "/oauth/authorize/?client_id=conference-app"));

            // Simulates Instagram redirecting to the app's redirect URI with the token in the
            // fragment after '#'.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                    signIn.getString(R.string.instagram_redirect_uri) + "#access_token=tok-1");
            // Up to 100 rounds of 50 ms, about five seconds, for the HTTP lookup off the main
            // thread to finish and close the sign-in screen.
            for (int i = 0; i < 100 && !signIn.isFinishing(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            Screens.returnResult(activity, signIn);
            save(activity);
            assertEquals("ana.reyes", SampleData.read("users/" + mUid + "/instagram_username"));
        } finally {
            // Stopping with no delay in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
