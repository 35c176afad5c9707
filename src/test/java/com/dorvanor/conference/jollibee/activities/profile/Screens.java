package com.dorvanor.conference.jollibee.activities.profile;

import android.app.Activity;
import android.content.Intent;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.repositories.KeywordRepository;
import com.dorvanor.conference.jollibee.viewmodels.UserViewmodel;
import com.dorvanor.conference.jollibee.repositories.UserRepository;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the profile tests share: the signed-in example user in its event, and screens started for result. */
public class Screens {

    /** Signed in, the example event chosen with its topics and the user read with its topics, as the welcome leaves them. */
    public static String signInWithProfile() throws Exception {
        String uid = SampleData.signIn();
        Event event = DashboardScreen.chooseExampleEvent();
        event.setEventKeywords(new ArrayList<>(SampleData.values(new KeywordRepository(SampleData.EVENT_ID).getEventKeywordList()).get(0)));
        UserViewmodel users = new UserViewmodel();
        users.init(new UserRepository(uid));
        SampleData.values(users.getUserData(uid));
        User user = SampleData.values(users.getUserKeywords(SampleData.EVENT_ID, uid)).get(0);
        ConferenceApplication.getInstance().setCurrentUser(user);
        return uid;
    }

    /** Starts the screen that the host started for result, as the system would. */
    public static <T extends Activity> T started(Activity host, Class<T> type) {
        Intent intent = shadowOf(host).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Hands the finished screen's result back to the host that started it. */
    public static void returnResult(Activity host, Activity screen) {
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
