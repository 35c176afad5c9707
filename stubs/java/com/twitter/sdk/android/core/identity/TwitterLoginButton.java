/*
 * Stand-in for the Twitter Kit's login button (a sign-in service that cannot be reached here). A click
 * starts the stand-in sign-in screen for result; the host hands the result on through onActivityResult,
 * which ends the login: the session of the signed-in account goes to the callback, or a failure.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.TwitterSignInActivity;

public class TwitterLoginButton extends Button {

    static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(final Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) context).startActivityForResult(new Intent(context, TwitterSignInActivity.class), REQUEST_CODE);
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(TwitterSignInActivity.EXTRA_SCREEN_NAME) != null) {
            TwitterSession session = new TwitterSession(data.getStringExtra(TwitterSignInActivity.EXTRA_SCREEN_NAME));
            callback.success(new Result<>(session));
        } else {
            callback.failure(new TwitterException("Twitter sign-in was not completed"));
        }
    }
}
