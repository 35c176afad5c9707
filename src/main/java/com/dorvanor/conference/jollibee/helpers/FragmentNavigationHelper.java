package com.dorvanor.conference.jollibee.helpers;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;

/**
 * Navigation from inside a fragment: fragments are shown in the dashboard's content frame, and the
 * title goes into one of the two title views of layout/toolbar.
 */
public class FragmentNavigationHelper {
    private static final String TAG = FragmentNavigationHelper.class.getSimpleName();

    public static void changeFragment(Activity activity, Fragment fragment) {
        changeFragment(activity, fragment, null);
    }

    /**
     * Shows the fragment in the dashboard on the back stack, so Back returns to the screen that
     * opened it. Other hosts have no content frame: the call is only logged.
     */
    public static void changeFragment(Activity activity, Fragment fragment, String tag) {
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).changeFragment(fragment, tag, true);
        } else {
            Log.w(TAG, "No dashboard to show " + fragment + " in");
        }
    }

    /**
     * Shows the title in the toolbar's normal (start) title view, or in its centre title view when
     * center is true; the other view is hidden.
     */
    public static void setToolbarTitle(Activity activity, String title, boolean center) {
        if (activity == null) {
            return;
        }
        TextView normalTitle = activity.findViewById(R.id.text_toolbar_normal_title);
        TextView centerTitle = activity.findViewById(R.id.text_toolbar_center_title);
        if (normalTitle == null || centerTitle == null) {
            Log.w(TAG, "No toolbar title views for " + title);
            return;
        }
        normalTitle.setText(center ? "" : title);
        normalTitle.setVisibility(center ? View.GONE : View.VISIBLE);
        centerTitle.setText(center ? title : "");
        centerTitle.setVisibility(center ? View.VISIBLE : View.GONE);
    }
}
