package com.dorvanor.conference.jollibee;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.Fragment;

import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.repositories.EventsRepository;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Reaches a screen from the dashboard's drawer the way the app does: signIn() loads the example
 * data, signs the sample account in and chooses the example event (its id in preferences and the
 * event in ConferenceApplication); open(..) then starts the dashboard and taps the drawer item with the title.
 */
public class DashboardScreen {

    public static void signIn() throws Exception {
        SampleData.load();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(SampleData.EMAIL, SampleData.PASSWORD);
        ConstantsHelper.setPrefsEventId(RuntimeEnvironment.getApplication(), SampleData.EVENT_ID);
        ConferenceApplication.getInstance().setEvent(SampleData.values(new EventsRepository(SampleData.EVENT_ID).getMainEvent()).get(0));
    }

    public static DashboardActivity open(String drawerTitle) {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ShadowLooper.idleMainLooper();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (drawerTitle.equals(item.getTitle().toString())) {
                activity.onNavigationItemSelected(item);
            }
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Whether the image view comes to show a picture other than the placeholder (Glide loads on
     * its own threads).
     */
    public static boolean showsPicture(ImageView imageView, @DrawableRes int placeholder) throws InterruptedException {
        Bitmap placeholderBitmap = ((BitmapDrawable) imageView.getContext().getDrawable(placeholder)).getBitmap();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapDrawable && !((BitmapDrawable) drawable).getBitmap().sameAs(placeholderBitmap)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static Fragment shown(DashboardActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
