/*
 * Stand-in for the LinkedIn SDK's API requests (a service that cannot be reached here): it answers
 * the profile request (people/~) for the account of the current session, on the main thread as the
 * SDK's answers arrive; other paths get 404, and without a session the request fails.
 */
package com.linkedin.platform;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {

    private final Context context;

    private APIHelper(Context context) {
        this.context = context;
    }

    public static APIHelper getInstance(Context context) {
        return new APIHelper(context.getApplicationContext());
    }

    public void getRequest(Context context, final String url, final ApiListener listener) {
        final LISession session = LISessionManager.getInstance(this.context).getSession();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    listener.onApiError(new LIApiError("Not signed in to LinkedIn"));
                } else if (!"/v1/people/~".equals(Uri.parse(url).getPath())) {
                    listener.onApiSuccess(new ApiResponse(404, "{\"message\":\"Unknown resource\"}"));
                } else {
                    listener.onApiSuccess(new ApiResponse(200, profileOf(session.getAccountName())));
                }
            }
        });
    }

    private static String profileOf(String accountName) {
        try {
            return new JSONObject().put("id", accountName).put("siteStandardProfileRequest",
                    new JSONObject().put("url", "https://www.linkedin.com/in/" + Uri.encode(accountName))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
