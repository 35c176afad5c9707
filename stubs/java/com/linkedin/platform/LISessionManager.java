/*
 * Stand-in for the LinkedIn SDK's session manager (a sign-in service that cannot be reached here).
 * init starts the stand-in sign-in screen for result; the host hands the result on through
 * onActivityResult, which ends the login for the local account whose name setLocalAccount gives (a
 * test or the start sets it), and fails when none is set. A new Application (a new process;
 * Robolectric makes one per test) starts with no account and no session.
 */
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

import java.util.UUID;

public class LISessionManager {

    static final int REQUEST_CODE = 3672;

    private static LISessionManager sInstance;
    private static Object sApplication;

    private String localAccount;
    private LISession session;
    private AuthListener authListener;

    public static synchronized LISessionManager getInstance(Context context) {
        Object current = context == null ? null : context.getApplicationContext();
        if (sInstance == null || (current != null && current != sApplication)) {
            sApplication = current;
            sInstance = new LISessionManager();
        }
        return sInstance;
    }

    /** The name of the account this machine signs in with; null for none. */
    public static void setLocalAccount(String name) {
        getInstance(currentApplication()).localAccount = name;
    }

    static String getLocalAccount() {
        return getInstance(currentApplication()).localAccount;
    }

    public void init(Activity activity, Scope scope, AuthListener listener, boolean showGoToAppStoreDialog) {
        authListener = listener;
        activity.startActivityForResult(new Intent(activity, LinkedInSignInActivity.class), REQUEST_CODE);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || authListener == null) {
            return;
        }
        AuthListener listener = authListener;
        authListener = null;
        String accountName = data == null ? null : data.getStringExtra(LinkedInSignInActivity.EXTRA_ACCOUNT_NAME);
        if (resultCode == Activity.RESULT_OK && accountName != null) {
            session = new LISession(accountName, UUID.randomUUID().toString());
            listener.onAuthSuccess();
        } else {
            listener.onAuthError(new LIAuthError("LinkedIn sign-in was not completed"));
        }
    }

    public LISession getSession() {
        return session;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
