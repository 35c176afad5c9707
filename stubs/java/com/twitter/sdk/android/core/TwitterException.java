/* Stand-in for the Twitter Kit (a sign-in service that cannot be reached here): a failed login. */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
