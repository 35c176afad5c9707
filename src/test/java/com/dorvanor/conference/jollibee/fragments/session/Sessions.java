package com.dorvanor.conference.jollibee.fragments.session;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;

import org.robolectric.shadows.ShadowLooper;

/** What the session tests share: a session opened from the schedule. */
class Sessions {

    /** Opens the schedule (DashboardScreen.signIn() first) and taps the session with this name. */
    static DashboardActivity openSession(String name) {
        DashboardActivity activity = DashboardScreen.open("Schedule");
        RecyclerView sessions = DashboardScreen.list(activity, R.id.recycler_view_sessions);
        sessions.findViewHolderForAdapterPosition(DashboardScreen.texts(sessions, R.id.text_session_name).indexOf(name)).itemView.performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
