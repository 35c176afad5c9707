/*
 * Wraps one private SharedPreferences file. Each getter reads one key with a fixed default, and
 * each setter writes it with apply, so the value is visible at once to later reads in the process
 * while the disk write happens in the background. The two remove methods use the application
 * instance instead of a passed context, so any code can call them.
 */
package com.dorvanor.conference.jollibee.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvanor.conference.jollibee.ConferenceApplication;

/**
 * The app's preferences: the chosen event and its feature flags, the welcome and points
 * notification choices, the Instagram token and the activity area's Uri.
 */
public class ConstantsHelper {

    /**
     * Every stored value lives in this file; a different name would make all of them read as their
     * defaults.
     */
    private static final String PREFERENCES = "conference_preferences";
    /**
     * Renaming any of these keys leaves the old value unreadable, and the getters fall back to
     * their defaults.
     */
    private static final String PREFS_EVENT_ID = "event_id";
    private static final String PREFS_SINGLE_EVENT_ONLY = "single_event_only";
    private static final String PREFS_NETWORKING_ENABLED = "networking_enabled";
    private static final String PREFS_LEADERBOARD_ENABLED = "leaderboard_enabled";
    private static final String PREFS_SKIP_WELCOME_PAGE = "skip_welcome_page";
    private static final String PREFS_POINTS_NOTIFICATION = "points_notification";
    private static final String PREFS_INSTAGRAM_ACCESS_TOKEN = "instagram_access_token";
    private static final String PREFS_ACTIVITY_AREA_URI = "activity_area_uri";

    /** Labels of poll answers: A, B, C, ... */
    public static final String[] alphabet = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * MODE_PRIVATE limits the file to this app. Every getter and setter opens it through this
     * method, so they all share the same file.
     */
    public static SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The chosen event's id, "" when none is chosen. */
    public static String getPrefsEventId(Context context) {
        return getPreference(context).getString(PREFS_EVENT_ID, "");
    }

    public static void setPrefsEventId(Context context, String eventId) {
        // apply does not report failure. A read straight after this call in the same process
        // already sees the new id.
        getPreference(context).edit().putString(PREFS_EVENT_ID, eventId).apply();
    }

    /**
     * After removal, getPrefsEventId returns its default again, the same as before any event was
     * chosen.
     */
    public static void removeEventId() {
        getPreference(ConferenceApplication.getInstance()).edit().remove(PREFS_EVENT_ID).apply();
    }

    public static boolean getPrefsSingleEventOnly(Context context) {
        // This flag and the networking, leaderboard and skip-welcome flags read false until a
        // setter stores true.
        return getPreference(context).getBoolean(PREFS_SINGLE_EVENT_ONLY, false);
    }

    public static void setPrefsSingleEventOnly(Context context, boolean singleEventOnly) {
        getPreference(context).edit().putBoolean(PREFS_SINGLE_EVENT_ONLY, singleEventOnly).apply();
    }

    public static boolean getPrefsNetworkingEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_NETWORKING_ENABLED, false);
    }

    public static void setPrefsNetworkingEnabled(Context context, boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_NETWORKING_ENABLED, enabled).apply();
    }

    public static boolean getPrefsLeaderboardEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_LEADERBOARD_ENABLED, false);
    }

    public static void setPrefsLeaderboardEnabled(Context context, boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_LEADERBOARD_ENABLED, enabled).apply();
    }

    public static boolean getPrefsSkipWelcomePage(Context context) {
        return getPreference(context).getBoolean(PREFS_SKIP_WELCOME_PAGE, false);
    }

    public static void setPrefsSkipWelcomePage(Context context, boolean skip) {
        getPreference(context).edit().putBoolean(PREFS_SKIP_WELCOME_PAGE, skip).apply();
    }

    /** Whether the points snackbar is shown; on until the user turns it off. */
    public static boolean isPrefsPointsNotificationOn(Context context) {
        return getPreference(context).getBoolean(PREFS_POINTS_NOTIFICATION, true);
    }

    public static void setPrefsPointsNotification(Context context, boolean on) {
        getPreference(context).edit().putBoolean(PREFS_POINTS_NOTIFICATION, on).apply();
    }

    /**
     * The token is only written here; this class has no getter for it.
     */
    public static void setPrefsUserInstagramAccessToken(Context context, String accessToken) {
        getPreference(context).edit().putString(PREFS_INSTAGRAM_ACCESS_TOKEN, accessToken).apply();
    }

    /** The activity area map's Uri, "" when it has not been fetched. */
    public static String getPrefsActivityAreaUri(Context context) {
        return getPreference(context).getString(PREFS_ACTIVITY_AREA_URI, "");
    }

    public static void setPrefsActivityAreaUri(Context context, String uri) {
        getPreference(context).edit().putString(PREFS_ACTIVITY_AREA_URI, uri).apply();
    }

    /**
     * After removal, getPrefsActivityAreaUri returns its default again, the same as when nothing
     * was fetched.
     */
    public static void removeActivityAreaUri() {
        getPreference(ConferenceApplication.getInstance()).edit().remove(PREFS_ACTIVITY_AREA_URI).apply();
    }
}
