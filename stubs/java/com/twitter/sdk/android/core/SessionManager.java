/*
 * Stand-in for the Twitter Kit (a sign-in service that cannot be reached here): its session manager.
 * A login's session reaches the app only through the login callback, so there is no session to clear.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    public void clearActiveSession() {
    }
}
