package com.dorvanor.conference.jollibee.helpers;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvanor.conference.jollibee.R;

/**
 * Screen transitions; each is called right after startActivity, finish or onBackPressed.
 */
public class AnimationUtil {

    /** The next screen comes in from the right. */
    public static void slideToLeftTransition(AppCompatActivity activity) {
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /** Going back: the previous screen comes in from the left. */
    public static void slideToRightTransition(AppCompatActivity activity) {
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /** The closing screen leaves downwards. */
    public static void slideToBottomTransition(AppCompatActivity activity) {
        activity.overridePendingTransition(0, R.anim.slide_out_bottom);
    }
}
