package com.dorvanor.conference.jollibee;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.activities.welcome.EventsListActivity;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.repositories.EventsRepository;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reaches a screen from the dashboard's drawer the way the app does: signIn() loads the example
 * data, signs the sample account in and chooses the example event as the app chooses one;
 * start() starts the dashboard and open(..) also taps the drawer item with the title. The rest
 * reads the screens: the shown fragment, texts, list rows, pictures.
 */
public class DashboardScreen {

    /** Signed in on the example data with the example event chosen; returns the account's uid. */
    public static String signIn() throws Exception {
        String uid = SampleData.signIn();
        chooseExampleEvent();
        return uid;
    }

    /** Chooses the example event as the sign-in screen does for a user with one event. */
    public static Event chooseExampleEvent() {
        Event event = SampleData.values(new EventsRepository(SampleData.EVENT_ID).getMainEvent()).get(0);
        EventsListActivity.storeChosenEvent(ConferenceApplication.getInstance(), event, true);
        return event;
    }

    public static DashboardActivity start() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static DashboardActivity open(String drawerTitle) {
        DashboardActivity activity = start();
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

    public static Fragment shown(DashboardActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list with this id laid out, so that its rows exist. */
    public static RecyclerView list(Activity activity, int id) {
        return list(activity.getWindow().getDecorView(), id);
    }

    public static RecyclerView list(View parent, int id) {
        ShadowLooper.idleMainLooper();
        RecyclerView list = parent.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /** The text of the view with this id in each row of the laid-out list. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(list.findViewHolderForAdapterPosition(i).itemView, id));
        }
        return texts;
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
}
