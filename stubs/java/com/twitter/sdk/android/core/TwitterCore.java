/*
 * Stand-in for the Twitter Kit (a sign-in service that cannot be reached here). Its login completes for
 * the local account whose screen name setLocalAccount gives (a test or the start sets it), and fails when
 * none is set. A new Application (a new process; Robolectric makes one per test) starts with none.
 */
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static TwitterCore sInstance;
    private static String sLocalAccount;
    private static Object sApplication;

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public static synchronized TwitterCore getInstance() {
        Object current = currentApplication();
        if (sInstance == null || current != sApplication) {
            sApplication = current;
            sInstance = new TwitterCore();
            sLocalAccount = null;
        }
        return sInstance;
    }

    /** The screen name of the account this machine signs in with; null for none. */
    public static void setLocalAccount(String screenName) {
        getInstance();
        sLocalAccount = screenName;
    }

    static String getLocalAccount() {
        getInstance();
        return sLocalAccount;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
