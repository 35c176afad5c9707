package com.dorvanor.conference.jollibee.fragments;

import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The content screens as the app reaches them: the example data loaded, the sample account signed
 * in, the example event chosen (its id in preferences; the dashboard reads the event), the
 * dashboard started, then a drawer item tapped.
 */
public class ContentScreen {

    public static DashboardActivity dashboard() throws Exception {
        signIn();
        return start();
    }

    /** The example data loaded, the account signed in and the event chosen; tests may change the data before start(). */
    public static void signIn() throws Exception {
        SampleData.load();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(SampleData.EMAIL, SampleData.PASSWORD);
        ConstantsHelper.setPrefsEventId(RuntimeEnvironment.getApplication(), SampleData.EVENT_ID);
    }

    public static DashboardActivity start() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps the drawer item with the title and returns the screen it shows. */
    public static Fragment open(DashboardActivity activity, String drawerTitle) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (drawerTitle.equals(menu.getItem(i).getTitle().toString())) {
                activity.onNavigationItemSelected(menu.getItem(i));
            }
        }
        return shown(activity);
    }

    public static Fragment shown(DashboardActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
