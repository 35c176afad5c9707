package com.dorvanor.conference.jollibee.fragments.session;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** What the session tests share: the dashboard on the example data, its lists and the database. */
class Sessions {

    static final String UID = "83bcd5eb1e37c1cc3df73ac95379";

    /** Opens the schedule (DashboardScreen.signIn() first) and taps the session with this name. */
    static DashboardActivity openSession(String name) {
        DashboardActivity activity = DashboardScreen.open("Schedule");
        RecyclerView sessions = list(activity, R.id.recycler_view_sessions);
        sessions.findViewHolderForAdapterPosition(texts(sessions, R.id.text_session_name).indexOf(name)).itemView.performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The list laid out, so that its rows exist. */
    static RecyclerView list(DashboardActivity activity, int id) {
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /** The text of the view with this id in each row. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The database value at the path. */
    static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        ShadowLooper.idleMainLooper();
        return value[0];
    }
}
