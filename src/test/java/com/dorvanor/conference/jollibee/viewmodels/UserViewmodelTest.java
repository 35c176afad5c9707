/*
 * Checks UserViewmodel against users written to the database: reading the repository's own user or
 * another user by id, listing all users with their keys, adding the keywords a user chose in the
 * current event, and adding a profile's networking details and the viewer's favourite note. The
 * later tests load a user with getUserData before asking for keywords or networking, expecting
 * those calls to build on that user.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.models.Keyword;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.repositories.UserRepository;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dorvanor.conference.jollibee.SampleData.values;
import static com.dorvanor.conference.jollibee.SampleData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserViewmodelTest {

    /**
     * JUnit creates a new test instance per test method, so every test gets a fresh view model.
     */
    private final UserViewmodel viewModel = new UserViewmodel();

    @Before
    public void setUp() {
        // Written before every test: u1 has logged in, u2 has no has_logged_in field and has a
        // company.
        write("users", "{'u1': {'first_name': 'Ana', 'last_name': 'Reyes', 'has_logged_in': true},"
                + " 'u2': {'first_name': 'Jun', 'company': 'Hive'}}");
        viewModel.init(new UserRepository("u1"));
    }

    @Test
    public void withNoIdReadsTheUserOfTheRepositoryAndSetsItsKey() {
        // Creates the account and signs it in, so the current user's uid is known and a users node
        // can be written under it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.com", "secret1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@example.com", "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        write("users/" + uid, "{'first_name': 'Signed', 'has_logged_in': true}");
        // The repository is rebuilt for the signed-in user, which getUserData(null) is then
        // expected to read.
        viewModel.init(new UserRepository(ConferenceApplication.getInstance().getFirebaseUser().getUid()));

        // A null id reads the repository's user, and its database key is expected to be set as
        // userKey.
        User user = values(viewModel.getUserData(null)).get(0);
        assertEquals(uid, user.getUserKey());
        assertEquals("Signed", user.getFirstName());
        assertTrue(user.isHasLoggedIn());
        // u2 has no has_logged_in field, so it reads as false.
        assertFalse(values(viewModel.getUserData("u2")).get(0).isHasLoggedIn());
        // A user id with no node gives a single null value.
        assertNull(values(viewModel.getUserData("nobody")).get(0));
    }

    @Test
    public void listsAllUsersWithTheirKeys() {
        List<User> users = values(viewModel.getUserList()).get(0);
        assertEquals(2, users.size());
        // u2 is expected second, after u1, following key order.
        assertEquals("u2", users.get(1).getUserKey());
        assertEquals("Hive", users.get(1).getCompany());
    }

    @Test
    public void addsTheKeywordsTheUserChoseInTheEvent() {
        // The event's keywords k1 Food and k2 Retail are put on the application, where the view
        // model is expected to resolve chosen keyword ids to names.
        Event event = new Event();
        event.setEventKeywords(new ArrayList<>(Arrays.asList(new Keyword("k1", "Food"), new Keyword("k2", "Retail"))));
        ConferenceApplication.getInstance().setEvent(event);
        write("event-user-keywords/e1/u1", "{'k2': true}");
        // Loads u1 first; its emitted values are not checked, but getUserKeywords is expected to
        // add to that loaded user.
        values(viewModel.getUserData("u1"));

        List<Keyword> keywords = values(viewModel.getUserKeywords("e1", "u1")).get(0).getChosenKeywords();
        assertEquals(1, keywords.size());
        // Only k2 was chosen, so its name Retail comes from the event keywords and the keyword is
        // marked checked.
        assertEquals("Retail", keywords.get(0).getName());
        assertTrue(keywords.get(0).isChecked());
    }

    @Test
    public void addsWhatTheProfileSharesForNetworkingAndTheViewersNote() {
        // checkUserNetworking takes no event id, so the event is set in preferences for it to
        // read.
        ConstantsHelper.setPrefsEventId(ConferenceApplication.getInstance(), "e1");
        write("event-participants/e1", "{'u2': {'networking': {'email': 'jun@example.com'}}, 'u1': {'total_points': 3}}");
        // The viewer u1 has favourited u2 and left a note about them.
        write("event-participant-favorites/e1/u1/u2", "{'note': 'Call back'}");

        values(viewModel.getUserData("u2"));
        // The first id is the profile being viewed and the second is the viewer, so u2's
        // networking email is combined with u1's favourite entry for u2.
        User shared = values(viewModel.checkUserNetworking("u2", "u1")).get(0);
        assertEquals("jun@example.com", shared.getEventNetworking().getEmail());
        assertTrue(shared.getEventNetworking().isUserIsFavorite());
        assertEquals("Call back", shared.getEventNetworking().getUserNetworkingNotes());

        values(viewModel.getUserData("u1"));
        // u1 shares no networking node in e1, so the networking part stays null.
        assertNull(values(viewModel.checkUserNetworking("u1", "u2")).get(0).getEventNetworking());
    }
}
