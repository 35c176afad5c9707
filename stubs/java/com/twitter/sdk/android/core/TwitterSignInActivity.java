/*
 * Stand-in for the Twitter Kit's sign-in screen (a sign-in service that cannot be reached here): it
 * signs in the local account (TwitterCore.setLocalAccount) at once and returns its screen name, or
 * RESULT_CANCELED when no local account is set.
 */
package com.twitter.sdk.android.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TwitterSignInActivity extends Activity {

    public static final String EXTRA_SCREEN_NAME = "screen_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String screenName = TwitterCore.getLocalAccount();
        if (screenName == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_SCREEN_NAME, screenName));
        }
        finish();
    }
}
