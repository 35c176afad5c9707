/*
 * Robolectric checks of the FAQ screen reached from the dashboard's drawer. With the seeded data,
 * the questions and answers appear in their seeded order, the toolbar title reads "FAQs" and the
 * progress bar is gone. When the event's FAQ node is overwritten with null, the list is empty and
 * the empty-state text shows.
 */
package com.dorvanor.conference.jollibee.fragments.faq;

import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaqFragmentTest {

    /**
     * The text of the given view id in each row of the FAQ list, in row order, gathered by the
     * shared screen helper.
     */
    private static List<String> texts(DashboardActivity activity, int id) {
        return DashboardScreen.texts(DashboardScreen.list(activity, R.id.recycler_view_faq), id);
    }

    @Test
    public void seededQuestionsAreListedWithTheirAnswers() throws Exception {
        DashboardScreen.signIn();
        DashboardActivity activity = DashboardScreen.open("FAQs");
        assertTrue(DashboardScreen.shown(activity) instanceof FaqFragment);

        // Questions and answers are compared as ordered lists, so a change to the order the
        // fragment uses fails this check just as a missing entry would.
        assertEquals(Arrays.asList("Where is registration?", "Is there Wi-Fi?"), texts(activity, R.id.textview_faq_question));
        assertEquals(Arrays.asList("At the Hall A lobby from 8 AM.", "Yes, network Summit2024."),
                texts(activity, R.id.textview_faq_answer));
        assertEquals("FAQs", ((TextView) activity.findViewById(R.id.text_toolbar_normal_title)).getText().toString());
        // A gone progress bar shows that loading has finished, so the lists above are final and
        // not still partly filled.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void eventWithoutQuestionsShowsTheEmptyText() throws Exception {
        DashboardScreen.signIn();
        // The event's FAQ node is replaced with the literal null before the screen opens, so the
        // fragment reads an event without questions.
        SampleData.write("event-faqs/" + SampleData.EVENT_ID, "null");
        DashboardActivity activity = DashboardScreen.open("FAQs");

        assertEquals(0, texts(activity, R.id.textview_faq_question).size());
        // The empty-state text has to be visible, not only the list empty; both conditions are
        // checked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_empty_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }
}
