/* Stand-in for the LinkedIn SDK (a sign-in service that cannot be reached here): an API request's outcome. */
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

public interface ApiListener {

    void onApiSuccess(ApiResponse result);

    void onApiError(LIApiError error);
}
