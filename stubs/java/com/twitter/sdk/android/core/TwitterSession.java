/* Stand-in for the Twitter Kit (a sign-in service that cannot be reached here): a signed-in account. */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final String userName;

    public TwitterSession(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
