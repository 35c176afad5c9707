/*
 * Checks the reads of SessionViewModel against one event: a single session mapped to Session with
 * its key as id, the raw keyword tree of all sessions, one session's keyword ids, and one
 * participant's attendance node. Each read of a missing key is expected to emit a single null.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import com.dorvanor.conference.jollibee.models.Session;
import com.dorvanor.conference.jollibee.repositories.SessionsRepository;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.dorvanor.conference.jollibee.SampleData.values;
import static com.dorvanor.conference.jollibee.SampleData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionViewModelTest {

    @Test
    public void readsASessionItsKeywordsAndAParticipantsAttendance() {
        // The session node holds no id field; the id s1 is expected to come from the node's key.
        write("event-sessions/e1/s1", "{'name': 'Keynote', 'start_timestamp': 100, 'is_open_to_all': true}");
        write("event-session-keywords/e1", "{'s1': {'k1': true, 'k2': true}, 's2': {'k3': true}}");
        // u1 attends s1 as reserved, with a check-in log under logs.
        write("event-session-participants/e1/s1/u1", "{'type': 'reserved', 'logs': {'check_in': 120}}");
        SessionViewModel viewModel = new SessionViewModel();
        viewModel.init(new SessionsRepository("e1"));

        Session session = values(viewModel.getSession("s1")).get(0);
        assertEquals("s1", session.getSessionId());
        assertEquals("Keynote", session.getName());
        // start_timestamp is read as a Long, not an int.
        assertEquals(Long.valueOf(100), session.getStartTimestamp());
        assertTrue(session.isOpenToAll());
        assertNull(values(viewModel.getSession("s9")).get(0));

        // The whole keyword node of e1 is emitted as a snapshot, so it has one child per session:
        // s1 and s2.
        DataSnapshot all = values(viewModel.getAllSessionKeywords("e1")).get(0);
        assertEquals(2, all.getChildrenCount());
        assertTrue(all.child("s2").hasChild("k3"));
        // Only the keyword keys of s1 are listed, in key order.
        assertEquals(Arrays.asList("k1", "k2"), values(viewModel.getSingleSessionKeywordList("s1", "e1")).get(0));
        assertNull(values(viewModel.getSingleSessionKeywordList("s9", "e1")).get(0));

        DataSnapshot attendance = values(viewModel.getSessionAttendanceDetails("s1", "u1", "e1")).get(0);
        assertEquals("reserved", attendance.child("type").getValue());
        assertTrue(attendance.hasChild("logs"));
        // u2 has no attendance node under s1, so null is expected rather than an empty snapshot.
        assertNull(values(viewModel.getSessionAttendanceDetails("s1", "u2", "e1")).get(0));
    }
}
