package com.dorvanor.conference.jollibee.helpers;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvanor.conference.jollibee.R;

public class SystemUtils {

    /**
     * Hides the title and the status bar; must run before setContentView.
     */
    public static void setFullScreen(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Makes the toolbar of the screen's layout (layout/toolbar, id toolbar) the support action
     * bar. Its own title is hidden: the layout's title text views show it. The boolean shows the
     * up arrow.
     */
    public static Toolbar setupToolbar(AppCompatActivity activity, boolean showHomeAsUp) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
        return toolbar;
    }
}
