/*
 * Checks under Robolectric that a ThemedActivity subclass paints its toolbar title and its list's
 * top overscroll glow in the event colour saved through ThemeUtil, or in colorPrimary when none is
 * saved, and that a menu item without an icon is shown as a text button in that colour.
 * ScreenActivity builds a vertical layout holding the toolbar layout and a RecyclerView. Each test
 * drives the screen's lifecycle through an ActivityController and then reads the results: title
 * colour through findViewById, glow colour through reflection on the list, and the button through
 * the toolbar's menu.
 */
package com.dorvanor.conference.jollibee.themed;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EdgeEffect;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ThemedActivityTest {

    /** A themed screen: the shared toolbar (Themed titles), a list, a menu item without icon and one with. */
    public static class ScreenActivity extends ThemedActivity {
        /**
         * Package-private so the tests can read this list's glow without looking it up by id.
         */
        RecyclerView mList;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            // Inflating with root as parent attaches the toolbar layout inside root, so the title
            // view that titleColour finds by R.id.text_toolbar_normal_title belongs to this
            // screen.
            getLayoutInflater().inflate(R.layout.toolbar, root);
            mList = new RecyclerView(this);
            root.addView(mList);
            setContentView(root);
            // Runs only after setContentView, once the toolbar is in the activity's view tree;
            // mToolbar is inherited from ThemedActivity, and the menu test reads its menu.
            mToolbar = SystemUtils.setupToolbar(this, true);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Item 1 has no icon; the menu test expects it to get an action view with a text
            // button.
            menu.add(0, 1, 0, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Item 2 has an icon, so the menu test expects it to keep no action view.
            menu.add(0, 2, 1, "Share").setIcon(R.drawable.tab_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }
    }

    private static int titleColour(ScreenActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_toolbar_normal_title)).getCurrentTextColor();
    }

    /**
     * mTopGlow is a private RecyclerView field, so it is read by reflection. The cast and getColor
     * assume the list has already created its top EdgeEffect; a null field fails the test with a
     * NullPointerException.
     */
    private static int glowColour(RecyclerView list) throws Exception {
        Field topGlow = RecyclerView.class.getDeclaredField("mTopGlow");
        topGlow.setAccessible(true);
        return ((EdgeEffect) topGlow.get(list)).getColor();
    }

    @Test
    public void withoutStoredColourScreenShowsColorPrimaryAfterResume() throws Exception {
        // setup() creates, starts and resumes the screen; the extra pause().resume() checks that a
        // second resume with nothing stored still gives colorPrimary.
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().pause().resume().get();

        int colorPrimary = ContextCompat.getColor(activity, R.color.colorPrimary);
        assertEquals(colorPrimary, titleColour(activity));
        assertEquals(colorPrimary, glowColour(activity.mList));
    }

    @Test
    public void storedEventColourIsShownAfterResume() throws Exception {
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        // The colour is stored only after the first resume, so the test passes only if the later
        // pause/resume applies it to both the title and the glow.
        ThemeUtil.setPrefsEventPrimaryColor(RuntimeEnvironment.getApplication(), "#1E88E5");

        controller.pause().resume();

        assertEquals(Color.parseColor("#1E88E5"), titleColour(controller.get()));
        assertEquals(Color.parseColor("#1E88E5"), glowColour(controller.get().mList));
    }

    @Test
    public void menuItemWithoutIconGetsTitleButtonInEventColour() {
        // Stored before the activity is built, so the menu is created while the colour is already
        // saved.
        ThemeUtil.setPrefsEventPrimaryColor(RuntimeEnvironment.getApplication(), "#2E7D32");
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // Runs tasks posted to the main looper during setup, so any menu work they do is finished
        // before the menu is read.
        ShadowLooper.idleMainLooper();

        Button button = activity.mToolbar.getMenu().findItem(1).getActionView().findViewById(R.id.button_action);
        assertEquals("Save", button.getText().toString());
        assertEquals(Color.parseColor("#2E7D32"), button.getCurrentTextColor());
        // the item after it keeps its icon
        assertNull(activity.mToolbar.getMenu().findItem(2).getActionView());
    }
}
