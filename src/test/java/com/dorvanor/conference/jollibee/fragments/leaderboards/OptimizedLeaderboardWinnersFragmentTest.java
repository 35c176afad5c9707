/*
 * Robolectric checks of the winners list, reached through the leaderboard's info item in the
 * toolbar. Each test opens the leaderboard, taps the item, confirms the "Winners" title and reads
 * the rows with the leaderboard test's helper. The data covers a winner without a user record,
 * many non-winners before the winners by key, and winners spread across hundreds of participants.
 * The expected rows are listed once each, highest points first.
 */
package com.dorvanor.conference.jollibee.fragments.leaderboards;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OptimizedLeaderboardWinnersFragmentTest {

    @Before
    public void setUp() throws Exception {
        DashboardScreen.signIn();
    }

    /** The leaderboard's info menu item, tapped in the dashboard's toolbar. */
    private static List<String> openWinners(DashboardActivity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_info, 0);
        // Idling commits the fragment swap that the menu action posts, before the title is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Winners", ((TextView) activity.findViewById(R.id.text_toolbar_normal_title)).getText().toString());
        return LeaderboardsFragmentTest.rows(activity);
    }

    @Test
    public void infoMenuListsTheWinners() {
        DashboardActivity activity = DashboardScreen.open("Leaderboard");

        // Only one participant in the example data has won, so exactly one row appears: name, then
        // points.
        assertEquals(Arrays.asList("Jun Cruz 50 pts"), openWinners(activity));
    }

    @Test
    public void aWinnerWithoutAUserRecordIsListedWithoutAName() {
        // Overwriting the user record with null leaves the winner's name empty, so the row shows
        // only its points.
        SampleData.write("users/u-jun", "null");

        assertEquals(Arrays.asList("50 pts"), openWinners(DashboardScreen.open("Leaderboard")));
    }

    @Test
    public void afterAFullPageWithoutWinnersAWinnerWithoutAUserRecordDoesNotHideTheOthers() {
        // 150 participants with profiles, p000 .. p149, p120 has won; zz-guest has won but has no profile
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        for (int i = 0; i < 150; i++) {
            String key = String.format("p%03d", i);
            // The (long) cast binds to i before the modulo, so points run from 0 to 99 and then
            // again from 0 to 49; p120 has 120 % 100 = 20.
            root.child("event-participants/" + SampleData.EVENT_ID + "/" + key + "/total_points").setValue((long) i % 100);
            root.child("users/" + key + "/first_name").setValue("Guest");
            root.child("users/" + key + "/last_name").setValue(key);
        }
        // The value is given only as a fixed timestamp; the test relies on a winner having
        // won_at_timestamp set, not on what the number means.
        root.child("event-participants/" + SampleData.EVENT_ID + "/p120/won_at_timestamp").setValue(1730880000000L);
        // zz-guest sorts after every p key and has no user record. Its row, "5 pts", must still
        // appear after the named winners.
        SampleData.write("event-participants/" + SampleData.EVENT_ID + "/zz-guest",
                "{'total_points': 5, 'won_at_timestamp': 1730880000001}");

        // The rows run by points, 50, 20 and 5, not by key.
        assertEquals(Arrays.asList("Jun Cruz 50 pts", "Guest p120 20 pts", "5 pts"),
                openWinners(DashboardScreen.open("Leaderboard")));
    }

    @Test
    public void winnersOfSeveralPagesAreListedOnceHighestPointsFirst() {
        // 250 more participants with profiles, p000 .. p249; three of them have won
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        for (int i = 0; i < 250; i++) {
            String key = String.format("p%03d", i);
            Map<String, Object> participant = new HashMap<>();
            // Points are i % 100, so the winners p010, p120 and p140 hold 10, 20 and 40.
            participant.put("total_points", (long) i % 100);
            if (i == 10 || i == 120 || i == 140) {
                // Adding i keeps each winner's timestamp distinct.
                participant.put("won_at_timestamp", 1730880000000L + i);
            }
            // Each participant is written as one map, so the points and the winner mark arrive
            // together.
            root.child("event-participants/" + SampleData.EVENT_ID + "/" + key).setValue(participant);
            root.child("users/" + key + "/first_name").setValue("Guest");
            root.child("users/" + key + "/last_name").setValue(key);
        }
        // Idling here lets the queued writes run before the screen opens.
        ShadowLooper.idleMainLooper();

        List<String> rows = openWinners(DashboardScreen.open("Leaderboard"));

        // Four winners in descending points: 50, 40, 20, 10. Each appears only once, even though
        // they lie far apart by key.
        assertEquals(Arrays.asList("Jun Cruz 50 pts", "Guest p140 40 pts", "Guest p120 20 pts",
                "Guest p010 10 pts"), rows);
    }
}
