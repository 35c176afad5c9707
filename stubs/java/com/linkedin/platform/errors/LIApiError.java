/* Stand-in for the LinkedIn SDK (a sign-in service that cannot be reached here): a failed API request. */
package com.linkedin.platform.errors;

public class LIApiError extends Exception {

    public LIApiError(String message) {
        super(message);
    }
}
