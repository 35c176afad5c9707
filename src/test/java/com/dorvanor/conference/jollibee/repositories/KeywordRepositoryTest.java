/*
 * Checks that KeywordRepository lists an event's keywords in key order, and that the user list
 * marks as checked exactly the keywords the given user chose, ignoring other users' choices. An
 * event with no keywords yields null.
 */
package com.dorvanor.conference.jollibee.repositories;

import com.dorvanor.conference.jollibee.models.Keyword;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.dorvanor.conference.jollibee.SampleData.values;
import static com.dorvanor.conference.jollibee.SampleData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeywordRepositoryTest {

    @Test
    public void checksExactlyTheKeywordsTheUserChose() {
        write("event-keywords/e1", "{'k1': 'Food', 'k2': 'Retail', 'k3': 'Tech'}");
        write("event-user-keywords/e1", "{'u1': {'k2': true}, 'u2': {'k1': true, 'k3': true}}");
        KeywordRepository repository = new KeywordRepository("e1");

        // values collects the posted values, and the first is the full list, in the order k1, k2,
        // k3.
        List<Keyword> keywords = values(repository.getEventKeywordList()).get(0);
        assertEquals("Retail", keywords.get(1).getName());
        // u1 chose only k2, so only index 1 is checked; u2's k1 and k3 must not leak in.
        List<Keyword> chosen = values(repository.getUserKeywordList("e1", "u1", keywords)).get(0);
        assertFalse(chosen.get(0).isChecked());
        assertTrue(chosen.get(1).isChecked());
        assertFalse(chosen.get(2).isChecked());
        // e2 has no keywords record, so the posted value is null rather than an empty list.
        assertNull(values(new KeywordRepository("e2").getEventKeywordList()).get(0));
    }
}
