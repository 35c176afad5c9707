package com.dorvanor.conference.jollibee.fragments.faq;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaqFragmentTest {

    private static List<String> rows(DashboardActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_faq);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.textview_faq_question)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.textview_faq_answer)).getText());
        }
        return rows;
    }

    @Test
    public void seededQuestionsAreListedWithTheirAnswers() throws Exception {
        DashboardScreen.signIn();
        DashboardActivity activity = DashboardScreen.open("FAQs");
        assertTrue(DashboardScreen.shown(activity) instanceof FaqFragment);

        assertEquals(Arrays.asList("Where is registration? / At the Hall A lobby from 8 AM.",
                "Is there Wi-Fi? / Yes, network Summit2024."), rows(activity));
        assertEquals("FAQs", ((TextView) activity.findViewById(R.id.text_toolbar_normal_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void eventWithoutQuestionsShowsTheEmptyText() throws Exception {
        DashboardScreen.signIn();
        SampleData.write("event-faqs/" + SampleData.EVENT_ID, "null");
        DashboardActivity activity = DashboardScreen.open("FAQs");

        assertEquals(0, rows(activity).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_empty_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }
}
