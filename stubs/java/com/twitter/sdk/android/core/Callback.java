/* Stand-in for the Twitter Kit (a sign-in service that cannot be reached here): a login's outcome. */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
