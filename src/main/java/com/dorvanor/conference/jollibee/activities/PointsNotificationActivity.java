package com.dorvanor.conference.jollibee.activities;

import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.themed.ThemedActivity;

import java.util.Date;
import java.util.Locale;

/**
 * Base class for screens that show a snackbar when the signed-in user's points for the current
 * event change. Subclasses supply the user id, the event id and the snackbar's parent view.
 * Nothing is listened for until startListeningForPoints runs with both ids non-null.
 */
public abstract class PointsNotificationActivity extends ThemedActivity {

    private static final String TAG = PointsNotificationActivity.class.getSimpleName();

    // child count listeners
    // For event participant points database listener to know if a signed-in user currently on the
    // screen has earned points within the app
    private DatabaseReference        eventParticipantPointsDatabaseReference;
    private ChildEventListener       eventParticipantPointsChildEventListener;
    private boolean isChildListenerAdded = false;
    /**
     * The initial count is the number of points entries present before the child listener
     * attaches. The current count is reset to zero whenever the listener is added and goes up by
     * one per onChildAdded, so it passes the initial count only once the pre-existing children
     * have been replayed.
     */
    private long                     eventParticipantPointsInitialChildCount, eventParticipantPointsCurrentChildCount;

    // Override this to let this base class know who is logged-in
    protected abstract String getSignedInUserId();
    // Override this to let this base class know what event
    protected abstract String getEventId();
    // Override this to let this base class know the parent view of the snackbar
    protected abstract View getSnackBarParentView();

    /**
     * Prepare DB reference and verify who is the user logged-in
     */
    public void startListeningForPoints() {
        // set event participant points listener
        if (getEventId() != null && getSignedInUserId() != null) {
            // The reference is built only when both ids are known. Every later step checks it for
            // null and logs instead of throwing.
            eventParticipantPointsDatabaseReference = DatabaseTablesHelper.getEventUserPoints(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), getEventId(), getSignedInUserId());

            // The listener is created here but attached only after the initial count has been
            // read, so onChildAdded always has a baseline to compare against.
            eventParticipantPointsChildEventListener = new ChildEventListener() {

                // Get the child that is added, but based on the count of children and the time difference
                // of points sent, it will be concluded if it is a new child it will be inserted to the
                // db, or a child that has been previously existing and now has been notified (for
                // showing of appropriate snackbar)
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Log.i(TAG, "Child added: " + dataSnapshot.toString());

                    // Keep track of the current children count first
                    eventParticipantPointsCurrentChildCount += 1;
                    // Also check difference in time created
                    Long difference = 0L;
                    Long timeRecorded = 0L;
                    // Only the first child keyed "created_at_timestamp" (any case) is read. A
                    // child without it keeps difference at 0, which passes the time check below.
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        if (ds.getKey().equalsIgnoreCase("created_at_timestamp")) {
                            // Get date recorded
                            timeRecorded = ds.getValue(Long.class);
                            Date dateRecorded = new Date(timeRecorded);
                            // Check difference in time
                            Date now = new Date();
                            // Age in whole seconds, truncated. A timestamp 10,900 ms old gives 10,
                            // which is inside the window; one 12,500 ms old gives 12, which is
                            // outside. A timestamp ahead of the device clock gives a negative
                            // value, which the >= 0 check rejects.
                            difference = (now.getTime() - dateRecorded.getTime()) / 1000;
                            Log.d(TAG, "Difference sent " + difference + " secs ago");
                            Log.d(TAG, "Time span since points: " + DateUtils.getRelativeTimeSpanString(timeRecorded, new Date().getTime(), DateUtils.SECOND_IN_MILLIS));
                            Log.d(TAG, "Date points retrieved: " + dateRecorded.toString());
                            break;
                        }
                    }

                    // Verify if its a new child added aside from previous retrieved children
                    if (eventParticipantPointsCurrentChildCount > eventParticipantPointsInitialChildCount) {
                        // It is verified that it is a new data to the list already. We can just show a snackbar to the user
                        // if user still on same screen
                        Log.d(TAG, "Show snack bar for new data based on new child added: " + dataSnapshot.toString());
                        // Example: with an initial count of 3, the three children replayed on
                        // attach are skipped by this branch, and the fourth added child shows the
                        // snackbar.
                        evaluateShowSnackbar(dataSnapshot);
                    }
                    // But in some case it still detects pre-existing data even if my childs are already checked.
                    // Just to be sure, we check according to the difference in time.
                    // If your reading data is between 0 and 10 seconds in difference, then you can consider
                    // as new data
                    // Check difference if within the last 10 seconds
                    else if (difference <= 10 && difference >= 0){
                        // Since we already know it is a new data based on the difference in time,
                        // we can show a snackbar for this
                        Log.d(TAG, "Show snack bar for new data based on time difference: " + dataSnapshot.toString());
                        // Reached for replayed children whose timestamp is between 0 and 10
                        // seconds old.
                        evaluateShowSnackbar(dataSnapshot);
                    }
                    // As for anything else, it has already been notified
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    // Any change to an existing entry shows a snackbar, with none of the count or
                    // time checks used for added children.
                    Log.i(TAG, "Child changed: " + dataSnapshot.toString());
                    // Evaluate and show snackbar based on this updated data
                    evaluateShowSnackbar(dataSnapshot);
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    Log.i(TAG, "Child removed: " + dataSnapshot.toString());
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                    Log.i(TAG, "Child moved: " + dataSnapshot.toString());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Child listener cancelled", databaseError.toException());
                }
            };
            // Start by getting the pre-existing data's length to evaluate when having newly added data
            getInitialEventParticipantPointsChildCount();
        } else {
            Log.w(TAG, "getEventId() and getSignedInUserId() still has no value. Cannot start listening for points.");
        }
    }

    /**
     * Evaluate the data snapshot and show a snackbar message for earned or deducted points
     * @param dataSnapshot the latest data snapshot of a child
     */
    private void evaluateShowSnackbar(DataSnapshot dataSnapshot) {
        // Evaluate points earned
        boolean areEarned = false;
        // Stays 0 when there is no "value" child. Zero is not counted as earned, so it takes the
        // deduction path, where showSnackBar shows nothing.
        Integer points = 0;

        for (DataSnapshot ds : dataSnapshot.getChildren()) {
            if (ds.getKey().equalsIgnoreCase("value")) {
                // Get points value. If positive, mark as the points has been earned. Otherwise, they have been deducted.
                points = ds.getValue(Integer.class);
                // Only strictly positive values count as earned.
                if (points > 0) {
                    areEarned = true;
                }
                break;
            }
        }

        if (areEarned) {
            Log.d(TAG, "Points were earned. Showing snackbar.");
        } else {
            Log.d(TAG, "Points were deducted. Showing snackbar prompt.");
        }
        // Display snack bar
        showSnackBar(areEarned, points);
    }

    /**
     * Get initial count of event participant points
     */
    private void getInitialEventParticipantPointsChildCount() {
        // Check if db ref has already been instantiated
        if (eventParticipantPointsDatabaseReference != null) {
            // Proceed with getting pre-existing data
            eventParticipantPointsDatabaseReference.keepSynced(true);
            // This one-shot read sets the baseline count and attaches the child listener from its
            // callback, unless the screen has stopped meanwhile (its next start reads again). If
            // the read is cancelled, the listener is never attached.
            eventParticipantPointsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.i(TAG, "Event participant points children count: " + dataSnapshot.getChildrenCount());
                    // An empty node gives 0, so every child added afterwards counts as new.
                    eventParticipantPointsInitialChildCount = dataSnapshot.getChildrenCount();
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                        addEventParticipantPointsListener();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error retrieving database table", databaseError.toException());
                }
            });
        } else {
            Log.w(TAG, "Failed to get initial children count for event participant points database. Variables aren't ready yet");
        }
    }

    /**
     * Add child listener to db ref for event participant points
     */
    private void addEventParticipantPointsListener() {
        // Set the parent count to zero preparing it for child event listener
        eventParticipantPointsCurrentChildCount = 0;

        // Check for not nulls
        if (eventParticipantPointsDatabaseReference != null && eventParticipantPointsChildEventListener != null) {
            // set the listener of event participant points
            if (!isChildListenerAdded) {
                eventParticipantPointsDatabaseReference.addChildEventListener(eventParticipantPointsChildEventListener);
                isChildListenerAdded = true;
            }
        } else {
            Log.w(TAG, "Failed to add event participant listener. Variables are not ready yet.");
        }
    }

    /**
     * Remove child listener tagged to db ref for event participant points
     */
    private void removeEventParticipantPointsListener() {
        // Check for not nulls
        if (eventParticipantPointsDatabaseReference != null && eventParticipantPointsChildEventListener != null) {
            // unset the listener of event participant points on onStop
            eventParticipantPointsDatabaseReference.removeEventListener(eventParticipantPointsChildEventListener);
            isChildListenerAdded = false;
        } else {
            Log.w(TAG, "Failed to remove event participant listener.");
        }
    }

    /**
     * Display a snackbar message that this user has earned or lost points
     */
    private void showSnackBar(boolean areEarned, Integer points) {
        // The user's preference gates the whole snackbar. When it is off, nothing is built.
        if (ConstantsHelper.isPrefsPointsNotificationOn(this)) {
            Snackbar snackbar;
            // If points earned, show it for earning. By default, it means lost.
            if (areEarned) {
                snackbar = Snackbar.make(getSnackBarParentView(), String.format(Locale.getDefault(), getString(R.string.format_point_earned), points), Snackbar.LENGTH_LONG);
            } else {
                // negate the value when sending it to deduct
                points *= -1;
                // Deducted points arrive negative, and negating gives the amount for the "lost"
                // string, e.g. -5 is shown as 5.
                snackbar = Snackbar.make(getSnackBarParentView(), String.format(Locale.getDefault(), getString(R.string.format_point_lost), points), Snackbar.LENGTH_LONG);
            }

            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            // The cast requires the snackbar to be hosted in a CoordinatorLayout.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
            params.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
            sbView.setLayoutParams(params);

            // A zero amount is never shown, and nothing is shown once finish() has been called.
            if (points != 0 && !isFinishing()) {
                snackbar.show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start reads the baseline count again before reattaching the listener. Points added
        // while stopped are therefore replayed as pre-existing children, and only the 10-second
        // window can surface them.
        getInitialEventParticipantPointsChildCount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaching here stops snackbars while the screen is not visible.
        removeEventParticipantPointsListener();
    }
}
