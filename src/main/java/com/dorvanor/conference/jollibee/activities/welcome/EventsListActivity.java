/*
 * onCreate sets up an empty adapter, then observes the ids of the user's events. For each id it
 * observes that event's details and appends each loaded event as a new row. The number of ids, not
 * the number of loaded rows, is kept in mUserEventCount and decides whether the chosen event is
 * stored as the user's only one. Tapping a row passes its Event to onEventChosen, which writes it
 * through storeChosenEvent, opens the dashboard and finishes this screen. storeChosenEvent is
 * public and static, so the sign-in screen stores a single event the same way.
 */
package com.dorvanor.conference.jollibee.activities.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.models.FeaturesObject;
import com.dorvanor.conference.jollibee.repositories.EventsRepository;
import com.dorvanor.conference.jollibee.repositories.UserRepository;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;
import com.dorvanor.conference.jollibee.viewmodels.EventsViewModel;
import com.dorvanor.conference.jollibee.viewmodels.UserViewmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's events (user-events/<uid>), each read from events/<eventId>. Choosing one
 * stores it (storeChosenEvent) and opens the dashboard.
 */
public class EventsListActivity extends AppCompatActivity {

    private static final String TAG = EventsListActivity.class.getSimpleName();

    private Context mContext;
    private ProgressBar mProgressBar;
    private TextView mEmptyStateText;
    private EventsAdapter mEventsAdapter;
    /**
     * Size of the id list from user-events. It is set before any getEventDetails call, so every
     * row a user can tap already sees it.
     */
    private int mUserEventCount;

    private UserViewmodel userViewmodel;
    private EventsViewModel eventsViewModel;

    public static Intent newIntent(Context context) {
        return new Intent(context, EventsListActivity.class);
    }

    /**
     * Stores the chosen event as every screen reads it: its id, its colours, whether it is the
     * user's only event, the networking and leaderboard features, and the application's event.
     */
    public static void storeChosenEvent(Context context, Event event, boolean singleEventOnly) {
        // The event id is the key other screens read back with getPrefsEventId; the contact
        // details screen, for one, loads this event's keywords from it.
        ConstantsHelper.setPrefsEventId(context, event.getEventId());
        ThemeUtil.setPrefsEventPrimaryColor(context, event.getPrimaryColor());
        ThemeUtil.setPrefsEventAccentColor(context, event.getAccentColor());
        // Read later by ProfileContactDetailsSetupActivity to choose between the dashboard and
        // this list.
        ConstantsHelper.setPrefsSingleEventOnly(context, singleEventOnly);
        // Each flag is true only when the event's feature list holds an entry with the matching
        // key.
        ConstantsHelper.setPrefsNetworkingEnabled(context, hasFeature(event, ThemeUtil.DRAWER_NETWORKING));
        ConstantsHelper.setPrefsLeaderboardEnabled(context, hasFeature(event, ThemeUtil.DRAWER_GAME_MECHANICS));
        ConferenceApplication.getInstance().setEvent(event);
    }

    /**
     * Linear scan of the event's features, where a null list or null entries count as absent. For
     * features keyed X and Y, looking up Y returns true at the second entry, and any other key
     * returns false.
     */
    private static boolean hasFeature(Event event, String key) {
        if (event.getFeatures() != null) {
            for (FeaturesObject feature : event.getFeatures()) {
                if (feature != null && key.equals(feature.getFeatureKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_list);
        mContext = this;

        SystemUtils.setupToolbar(this, false);
        FragmentNavigationHelper.setToolbarTitle(this, getString(R.string.title_choose_event), true);

        mProgressBar = findViewById(R.id.progress_bar);
        mEmptyStateText = findViewById(R.id.textview_empty_state_text);
        RecyclerView recyclerView = findViewById(R.id.recycler_view_events);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mEventsAdapter = new EventsAdapter();
        recyclerView.setAdapter(mEventsAdapter);

        String uid = ConferenceApplication.getInstance().getFirebaseUser().getUid();
        userViewmodel = ViewModelProviders.of(this).get(UserViewmodel.class);
        userViewmodel.init(new UserRepository(uid));
        eventsViewModel = ViewModelProviders.of(this).get(EventsViewModel.class);
        // The repository is built with the event id now in preferences, while each lookup in
        // getEventDetails passes its own id.
        eventsViewModel.init(new EventsRepository(ConstantsHelper.getPrefsEventId(mContext)));

        // The spinner shows until the first list of ids arrives.
        mProgressBar.setVisibility(View.VISIBLE);
        userViewmodel.getUserEventsId(uid).observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(@Nullable List<String> eventIds) {
                // Drops this activity's observers from the user view model before the ids are
                // handled, the same one-shot pattern the keyword loading uses.
                userViewmodel.removeObservers(EventsListActivity.this);
                mProgressBar.setVisibility(View.GONE);
                // Only a null list shows the empty-state text. With an empty list the loop simply
                // adds no rows.
                if (eventIds == null) {
                    mEmptyStateText.setVisibility(View.VISIBLE);
                    return;
                }
                mUserEventCount = eventIds.size();
                for (String eventId : eventIds) {
                    getEventDetails(eventId);
                }
            }
        });
    }

    private void getEventDetails(String eventId) {
        // One observer per event id. Each non-null Event is appended at the end, so rows appear in
        // the order the details arrive, not the order of the ids.
        eventsViewModel.getEventDetails(eventId).observe(this, new Observer<Event>() {
            @Override
            public void onChanged(@Nullable Event event) {
                if (event != null) {
                    mEventsAdapter.mEvents.add(event);
                    mEventsAdapter.notifyItemInserted(mEventsAdapter.mEvents.size() - 1);
                } else {
                    Log.e(TAG, "Event not found: " + eventId);
                }
            }
        });
    }

    /**
     * mUserEventCount == 1 marks a user with one event as single-event. For example, 3 ids give
     * false even if only 2 of the events loaded.
     */
    private void onEventChosen(Event event) {
        Log.d(TAG, "Event chosen: " + event);
        storeChosenEvent(mContext, event, mUserEventCount == 1);
        startActivity(DashboardActivity.newIntent(mContext));
        // Finishing takes the list off the back stack, so back from the dashboard does not return
        // here.
        finish();
    }

    private class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventViewHolder> {

        /**
         * Filled only by getEventDetails, which notifies the one inserted position after each add.
         */
        private final ArrayList<Event> mEvents = new ArrayList<>();

        @NonNull
        @Override
        public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EventViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_event, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
            final Event event = mEvents.get(position);
            holder.mNameText.setText(event.getName());
            // The listener captures this row's Event, so a recycled holder gets a new listener for
            // its new item on each bind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEventChosen(event);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mEvents.size();
        }

        class EventViewHolder extends RecyclerView.ViewHolder {
            final TextView mNameText;

            EventViewHolder(View itemView) {
                super(itemView);
                mNameText = itemView.findViewById(R.id.text_event_name);
            }
        }
    }
}
