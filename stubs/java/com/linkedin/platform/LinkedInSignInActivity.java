/*
 * Stand-in for the LinkedIn sign-in (a sign-in service that cannot be reached here): it signs in the
 * local account (LISessionManager.setLocalAccount) at once and returns its name, or RESULT_CANCELED
 * when no local account is set.
 */
package com.linkedin.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LinkedInSignInActivity extends Activity {

    static final String EXTRA_ACCOUNT_NAME = "account_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String accountName = LISessionManager.getLocalAccount();
        if (accountName == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT_NAME, accountName));
        }
        finish();
    }
}
