package com.dorvanor.conference.jollibee.helpers;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class SystemUtils {

    /**
     * Hides the title and the status bar; must run before setContentView.
     */
    public static void setFullScreen(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
