/* Stand-in for the LinkedIn SDK (a sign-in service that cannot be reached here): a login's outcome. */
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

public interface AuthListener {

    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}
