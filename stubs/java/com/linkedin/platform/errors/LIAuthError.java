/* Stand-in for the LinkedIn SDK (a sign-in service that cannot be reached here): a failed login. */
package com.linkedin.platform.errors;

public class LIAuthError extends Exception {

    public LIAuthError(String message) {
        super(message);
    }
}
