/*
 * Lists only the sessions that carry a given keyword, filtered once in the constructor from the
 * list passed in. The number of matches reaches the callbacks before the constructor returns, so a
 * caller can show an empty state at once. Rows show the name, day and place, the speaker names,
 * and a join button whose label follows the session's joined flag. Taps on the button and on the
 * row go to the callbacks, and the caller reports the new attendance back through
 * updateSessionAttendance, which sets the flag and redraws that row.
 */
package com.dorvanor.conference.jollibee.adapters.recycleradapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.models.Session;
import com.dorvanor.conference.jollibee.models.Speaker;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import java.util.ArrayList;

/**
 * The sessions whose keyword names include the chosen keyword, each with a join button that shows
 * whether the user has joined it.
 */
public class SessionKeywordAdapter extends RecyclerView.Adapter<SessionKeywordAdapter.SessionViewHolder> {

    /**
     * Implemented by the screen that holds the list; the two click methods run from click
     * listeners, while onFilterLoadingComplete is called from inside the constructor.
     */
    public interface SessionAdapterCallbacks {
        void onJoinButtonClicked(Session session);

        void onSessionClicked(Session session);

        void onFilterLoadingComplete(int size);
    }

    private Context mContext;
    /**
     * Holds the same Session objects as the list given to the constructor, so setJoined here also
     * changes them for anyone else holding that list.
     */
    private ArrayList<Session> mSessions = new ArrayList<>();
    private SessionAdapterCallbacks mCallbacks;

    public SessionKeywordAdapter(Context context, ArrayList<Session> sessions, String keywordName,
                                 SessionAdapterCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        // A session matches when its keyword collection holds an element equal to keywordName, and
        // sessions with no keyword collection are skipped; for example, ten sessions of which
        // three carry the keyword leave three rows.
        for (Session session : sessions) {
            if (session.getKeywords() != null && session.getKeywords().contains(keywordName)) {
                mSessions.add(session);
            }
        }
        // Fires before the adapter is attached or even returned, so the callbacks must be ready
        // before construction.
        mCallbacks.onFilterLoadingComplete(mSessions.size());
    }

    /** Marks the listed session with this id as joined or not. */
    public void updateSessionAttendance(String sessionId, boolean joined) {
        // The loop does not stop at the first hit: every row with this id is updated and redrawn,
        // and an id with no match changes nothing.
        for (int i = 0; i < mSessions.size(); i++) {
            if (mSessions.get(i).getSessionId().equals(sessionId)) {
                mSessions.get(i).setJoined(joined);
                notifyItemChanged(i);
            }
        }
    }

    @NonNull
    @Override
    public SessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_session_keyword, parent, false);
        return new SessionViewHolder(view, ThemeUtil.getInstance(mContext));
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

        private TextView mNameText, mDetailsText, mSpeakersText;
        private Button mJoinButton;

        SessionViewHolder(View itemView, ThemeUtil themeUtil) {
            super(itemView, themeUtil);
            mNameText = itemView.findViewById(R.id.text_session_name);
            mDetailsText = itemView.findViewById(R.id.text_session_details);
            mSpeakersText = itemView.findViewById(R.id.text_session_speakers);
            mJoinButton = itemView.findViewById(R.id.button_join);
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            super.bindViewHolderItem(item);
            final Session session = (Session) item;
            mNameText.setText(session.getName());
            mDetailsText.setText(mContext.getString(R.string.format_session_day_location,
                    session.getDayNumber(), session.getLocation()));
            ArrayList<String> speakerNames = new ArrayList<>();
            // Speakers without a user object add no name; when no names remain, the speaker line
            // is hidden rather than left as an empty gap.
            for (Speaker speaker : session.getSpeakers()) {
                if (speaker.getSpeakerUserObject() != null) {
                    speakerNames.add(speaker.getSpeakerUserObject().getFirstName() + " "
                            + speaker.getSpeakerUserObject().getLastName());
                }
            }
            mSpeakersText.setText(TextUtils.join(", ", speakerNames));
            mSpeakersText.setVisibility(speakerNames.isEmpty() ? View.GONE : View.VISIBLE);
            // The label only reflects the flag, and the click below does not change it, so the
            // label changes only when updateSessionAttendance is called.
            mJoinButton.setText(session.isJoined() ? R.string.label_joined : R.string.label_join);
            mJoinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbacks.onJoinButtonClicked(session);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbacks.onSessionClicked(session);
                }
            });
        }
    }
}
