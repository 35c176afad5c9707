/*
 * Checks that ConferenceNotificationsViewModel, given a repository for one event id, emits that
 * event's notifications ordered by created_at_timestamp, oldest first, and leaves out those with
 * is_active false unless includeInactivity is true. Each query uses a fresh view model and expects
 * exactly one emitted value.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import com.dorvanor.conference.jollibee.models.ConferenceNotifications;
import com.dorvanor.conference.jollibee.repositories.ConferenceNotificationsRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.dorvanor.conference.jollibee.SampleData.values;
import static com.dorvanor.conference.jollibee.SampleData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ConferenceNotificationsViewModelTest {

    /**
     * A new view model per call keeps queries independent; the single emitted list may be null, as
     * the call for e2 shows.
     */
    private List<ConferenceNotifications> notifications(String eventId, boolean includeInactivity) {
        ConferenceNotificationsViewModel viewModel = new ConferenceNotificationsViewModel();
        viewModel.init(new ConferenceNotificationsRepository(eventId));
        List<List<ConferenceNotifications>> values = values(viewModel.getNotificationsList(includeInactivity));
        assertEquals(1, values.size());
        return values.get(0);
    }

    /**
     * Reduces the notifications to their titles in order, so each ordering check compares one
     * list.
     */
    private static List<String> titles(List<ConferenceNotifications> notifications) {
        String[] titles = new String[notifications.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = notifications.get(i).getTitle();
        }
        return Arrays.asList(titles);
    }

    @Test
    public void listsTheEventsNotificationsOldestFirstAndInactiveOnesOnlyWhenAsked() {
        // Timestamps 10, 20 and 5 give the active order Welcome then Lunch; Old, at 5, is inactive
        // and shows up first only when inactive ones are included. b has no message.
        write("event-notifications/e1", "{'a': {'title': 'Lunch', 'message': 'At noon', 'created_at_timestamp': 20},"
                + " 'b': {'title': 'Welcome', 'created_at_timestamp': 10},"
                + " 'c': {'title': 'Old', 'created_at_timestamp': 5, 'is_active': false}}");

        List<ConferenceNotifications> active = notifications("e1", false);
        assertEquals(Arrays.asList("Welcome", "Lunch"), titles(active));
        assertEquals("At noon", active.get(1).getMessage());
        // The key of the child node, a, is expected to become the notification's key.
        assertEquals("a", active.get(1).getKey());
        assertEquals(Arrays.asList("Old", "Welcome", "Lunch"), titles(notifications("e1", true)));
        // Nothing is written under e2, so the one emitted value is expected to be null rather than
        // an empty list.
        assertNull(notifications("e2", true));
    }
}
