/* Stand-in for the Twitter Kit (a sign-in service that cannot be reached here): a successful login's value. */
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
