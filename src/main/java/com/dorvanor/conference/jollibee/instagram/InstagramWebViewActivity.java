/*
 * Runs in two stages split across threads. On the UI thread, the WebViewClient intercepts the
 * navigation to the redirect URI and pulls the token out of it. requestProfile then calls the
 * network on a worker thread and hands the parsed profile back through runOnUiThread. Every path
 * ends in finishWith, which sets the result and closes the screen.
 */
package com.dorvanor.conference.jollibee.instagram;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Instagram sign-in in a web view: the redirect to the app's redirect URI carries the access token
 * (#access_token=...), with which the profile is requested; the screen returns the InstagramProfile
 * in EXTRA_INSTAGRAM_PROFILE, or RESULT_CANCELED. The server's base URL, the client id and the
 * redirect URI are settings (res/values/settings_profile.xml).
 */
public class InstagramWebViewActivity extends AppCompatActivity {

    public static final String EXTRA_INSTAGRAM_PROFILE = "instagram_profile";
    private static final String TAG = InstagramWebViewActivity.class.getSimpleName();

    private WebView mWebView;

    public static Intent newIntent(Context context) {
        return new Intent(context, InstagramWebViewActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram_web_view);
        // Declared final so that the anonymous WebViewClient below can capture it.
        final String redirectUri = getString(R.string.instagram_redirect_uri);
        mWebView = findViewById(R.id.web_view_instagram);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages other than the redirect load in the web view as usual (false); only the
                // redirect is intercepted.
                if (!url.startsWith(redirectUri)) {
                    return false;
                }
                String accessToken = null;
                // In a redirect such as ...#access_token=abc&x=1, the fragment is
                // access_token=abc&x=1. Splitting on & gives two pairs, and abc is taken from the
                // first. If several pairs start with access_token=, the last one wins.
                String fragment = Uri.parse(url).getFragment();
                if (fragment != null) {
                    for (String pair : fragment.split("&")) {
                        if (pair.startsWith("access_token=")) {
                            accessToken = pair.substring("access_token=".length());
                        }
                    }
                }
                // A redirect that carries no token ends the screen as cancelled, with the failure
                // toast.
                if (accessToken == null) {
                    Log.w(TAG, "Instagram sign-in refused: " + url);
                    finishWith(null);
                } else {
                    requestProfile(accessToken);
                }
                // The result is true in both branches, so the web view itself never loads the
                // redirect URI.
                return true;
            }
        });
        // Client id and redirect URI are URL-encoded as query values. response_type=token asks for
        // the implicit flow, which puts the token in the redirect's fragment rather than in its
        // query.
        mWebView.loadUrl(getString(R.string.instagram_base_url) + "/oauth/authorize/?client_id="
                + Uri.encode(getString(R.string.instagram_client_id)) + "&redirect_uri="
                + Uri.encode(redirectUri) + "&response_type=token");
    }

    /** Reads the signed-in user ({"data": {id, username}}) off the main thread. */
    private void requestProfile(final String accessToken) {
        // The token is encoded again because it now goes into a query string.
        final String profileUrl = getString(R.string.instagram_base_url) + "/v1/users/self/?access_token="
                + Uri.encode(accessToken);
        // Android does not allow network I/O on the main thread, so the request runs on a new
        // thread. The activity is only touched again through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InstagramProfile profile = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(profileUrl).openConnection();
                    try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                        // Builds the shape that InstagramProfile expects, {access_token, user},
                        // from the known token and the answer's data object. This lets Gson fill
                        // both fields in one pass. If data is absent, user ends up null and the
                        // link fails in finishWith.
                        JsonObject json = new JsonObject();
                        json.addProperty("access_token", accessToken);
                        json.add("user", JsonParser.parseReader(reader).getAsJsonObject().get("data"));
                        profile = new Gson().fromJson(json, InstagramProfile.class);
                    } finally {
                        // Runs whether or not reading succeeds, so the connection is released on
                        // every path.
                        connection.disconnect();
                    }
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "Instagram profile request failed", e);
                }
                // The anonymous Runnable can only capture effectively final locals, and profile is
                // reassigned inside try.
                final InstagramProfile result = profile;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWith(result);
                    }
                });
            }
        }).start();
    }

    private void finishWith(InstagramProfile profile) {
        // Both failure paths land here: no profile at all, or a profile whose answer had no user.
        if (profile == null || profile.getUser() == null) {
            ToastUtil.makeToast(this, getString(R.string.message_instagram_link_failed));
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_INSTAGRAM_PROFILE, profile));
        }
        finish();
    }
}
