/*
 * Robolectric checks of the leaderboard screen. Participants are ranked by their summed points,
 * winners are left out and the button opens the game mechanics. The list is capped at twenty
 * entries. rows binds every adapter position into a fresh holder, so each entry is read whether it
 * is on screen or not, and it is reused by the winners test.
 */
package com.dorvanor.conference.jollibee.fragments.leaderboards;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.fragments.GameMechanicsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardsFragmentTest {

    @Before
    public void setUp() throws Exception {
        DashboardScreen.signIn();
    }

    /** The texts of each row of the screen's list, as its adapter binds them. */
    @SuppressWarnings("unchecked")
    static List<String> rows(DashboardActivity activity) {
        // The winners view reuses this id, so one helper reads both lists.
        RecyclerView list = activity.findViewById(R.id.recycler_view_leaderboard);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 is passed for every position, which assumes the adapter binds all rows
            // into the same holder type.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            StringBuilder row = new StringBuilder();
            ViewGroup item = (ViewGroup) holder.itemView;
            // Only the direct TextView children of the row are joined, each separated by a single
            // space; text inside nested groups is not included.
            for (int j = 0; j < item.getChildCount(); j++) {
                View child = item.getChildAt(j);
                if (child instanceof TextView) {
                    // An empty text still adds a separator, so a row without a name gets two
                    // spaces in a row.
                    row.append(row.length() > 0 ? " " : "").append(((TextView) child).getText());
                }
            }
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    public void drawerItemShowsParticipantsRankedByPointsWithoutWinnersAndOpensGameMechanics() {
        DashboardActivity activity = DashboardScreen.open("Leaderboard");

        // u-jun has won and is left out
        assertEquals(Arrays.asList("1 Ana Reyes 30 pts", "2 Maria Santos 10 pts"), rows(activity));
        assertEquals("Leaderboard", ((TextView) activity.findViewById(R.id.text_toolbar_normal_title)).getText().toString());

        activity.findViewById(R.id.button_view_game_mechanics).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DashboardScreen.shown(activity) instanceof GameMechanicsFragment);
    }

    @Test
    public void onlyTheTopTwentyArePointsSummedAndShown() {
        // 24 more participants, p00 .. p23, each with two point records (i + 100 and -1)
        for (int i = 0; i < 24; i++) {
            // The index is padded to two digits so the keys p00 to p23 also sort in number order.
            String points = "event-participant-points/" + SampleData.EVENT_ID + "/p" + (i < 10 ? "0" : "") + i;
            // Each participant's points sum to i + 100 - 1 = i + 99. This shows that every record
            // is added, including the negative one.
            SampleData.write(points, "{'a': {'value': " + (i + 100) + "}, 'b': {'value': -1}}");
        }

        List<String> rows = rows(DashboardScreen.open("Leaderboard"));

        // 24 added participants plus the example ones are more than twenty, so the cap decides the
        // row count.
        assertEquals(20, rows.size());
        // The top sum is 23 + 99 = 122 and the twentieth is 4 + 99 = 103. The names are empty
        // because no user records exist, so the spaces are collapsed before comparing.
        assertEquals("1 122 pts", rows.get(0).replaceAll(" +", " "));
        assertEquals("20 103 pts", rows.get(19).replaceAll(" +", " "));
    }
}
