/*
 * Shows a list of sessions in a RecyclerView, one row per Session bound through the themed view
 * holder. setData copies the given list and setTrackNames stores the given id-to-name map, and
 * both redraw every row, so a track map that arrives later still updates rows already on screen.
 * Each bind builds the time line with formatTime, looks up the session's track id in the map to
 * choose the place text, and wires the row click to the listener.
 */
package com.dorvanor.conference.jollibee.adapters.recycleradapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.models.Session;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows of the sessions list: day and time, name, place and track. A tap is handed to the listener.
 */
public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.SessionViewHolder> {

    /**
     * Receives the Session whose row was tapped; the adapter calls it from the row's click
     * listener, which Android runs on the main thread.
     */
    public interface OnSessionClickedListener {
        void onSessionClicked(Session session);
    }

    private final Context mContext;
    private final ThemeUtil mThemeUtil;
    private final OnSessionClickedListener mListener;
    /**
     * Replaced on each setData and read by position in onBindViewHolder; until then it is empty,
     * so the list shows no rows.
     */
    private List<Session> mSessions = new ArrayList<>();
    /**
     * Looked up by each session's track id on bind; an id with no entry leaves only the location
     * in the place text.
     */
    private Map<String, String> mTrackNames = new HashMap<>();

    public SessionAdapter(Context context, ThemeUtil themeUtil, OnSessionClickedListener listener) {
        mContext = context;
        mThemeUtil = themeUtil;
        mListener = listener;
    }

    public void setData(List<Session> sessions) {
        // A copy, so later changes to the caller's list cannot shift positions under the
        // RecyclerView without a notify.
        mSessions = new ArrayList<>(sessions);
        notifyDataSetChanged();
    }

    /** Track id -> track name. */
    public void setTrackNames(Map<String, String> trackNames) {
        // The map itself is kept, not copied, and every row is redrawn because the place text
        // depends on it.
        mTrackNames = trackNames;
        notifyDataSetChanged();
    }

    /** "Day 1 · 9:00 AM - 10:00 AM"; without a day only the times. */
    public static String formatTime(Context context, Session session) {
        DateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        // A missing start or end becomes an empty string instead of a formatted time, so a session
        // with only a start still gets a time line, with the end left blank.
        String start = session.getStartTimestamp() != null ? timeFormat.format(session.getStartTimestamp()) : "";
        String end = session.getEndTimestamp() != null ? timeFormat.format(session.getEndTimestamp()) : "";
        String time = context.getString(R.string.format_session_time, start, end);
        // Without a day number the plain time range is returned; with one, the range is wrapped in
        // the day format together with that number.
        if (session.getDayNumber() == null) {
            return time;
        }
        return context.getString(R.string.format_session_day, session.getDayNumber(), time);
    }

    @NonNull
    @Override
    public SessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_session, parent, false);
        return new SessionViewHolder(view, mThemeUtil);
    }

    @Override
    public void onBindViewHolder(@NonNull SessionViewHolder holder, int position) {
        holder.bindViewHolderItem(mSessions.get(position));
    }

    @Override
    public int getItemCount() {
        return mSessions.size();
    }

    class SessionViewHolder extends ThemedViewHolder {
        private final TextView mTimeText;
        private final TextView mNameText;
        private final TextView mPlaceText;

        SessionViewHolder(View itemView, ThemeUtil themeUtil) {
            super(itemView, themeUtil);
            mTimeText = itemView.findViewById(R.id.text_session_time);
            mNameText = itemView.findViewById(R.id.text_session_name);
            mPlaceText = itemView.findViewById(R.id.text_session_place);
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            // The base themed holder binds first; the row texts are set after it.
            super.bindViewHolderItem(item);
            final Session session = (Session) item;
            mTimeText.setText(formatTime(mContext, session));
            mNameText.setText(session.getName());
            // If the track id maps to a name, the place reads as location plus track through the
            // format string; for example, t1 mapped to a track name gives the location with that
            // name, while an unknown id gives the location alone.
            String track = mTrackNames.get(session.getTrackId());
            mPlaceText.setText(track == null ? session.getLocation()
                    : mContext.getString(R.string.format_session_place_track, session.getLocation(), track));
            // Set on every bind because holders are recycled; the listener captures this bind's
            // session, so a tap reports the session shown at that moment.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onSessionClicked(session);
                }
            });
        }
    }
}
