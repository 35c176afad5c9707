/*
 * Builds Realtime Database references from the root reference; child only builds a path, so
 * nothing is read or written here. Most event data sits in a top-level node per kind, keyed first
 * by event id and then by user or session id. For example, one event's sessions live at
 * event-sessions/<event>. Several helpers build on others, so related paths share one prefix and a
 * change to a base node name carries through to them.
 */
package com.dorvanor.conference.jollibee.helpers;

import com.google.firebase.database.DatabaseReference;

/**
 * The one place for the database's paths. Each method takes the root reference and gives the
 * node; the layout can be read in stubs/sample-data.json.
 */
public class DatabaseTablesHelper {

    /**
     * users is the base of the two user helpers below.
     */
    public static DatabaseReference getUserListDatabaseReference(DatabaseReference root) {
        return root.child("users");
    }

    public static DatabaseReference getUserDatabaseReference(DatabaseReference root, String userId) {
        return getUserListDatabaseReference(root).child(userId);
    }

    /**
     * Details share the user's own node, so both helpers give users/<uid> and a write through
     * either touches the same data.
     */
    public static DatabaseReference getUserDetailsDatabaseReference(DatabaseReference root, String userId) {
        return getUserDatabaseReference(root, userId);
    }

    /** user-events/<uid>/<eventId> = true: the events a user takes part in. */
    public static DatabaseReference getUserEventsDatabaseReference(DatabaseReference root, String userId) {
        return root.child("user-events").child(userId);
    }

    public static DatabaseReference getCurrentEventDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("events").child(eventId);
    }

    public static DatabaseReference getEventKeywordsListDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-keywords").child(eventId);
    }

    /**
     * event-user-keywords/<event>, the parent of the per-user keyword nodes below.
     */
    public static DatabaseReference getEventUserKeywordsList(DatabaseReference root, String eventId) {
        return root.child("event-user-keywords").child(eventId);
    }

    /**
     * Gives event-user-keywords/<event>/<uid>, built on the list helper so both share one prefix.
     */
    public static DatabaseReference getEventUserKeywords(DatabaseReference root, String eventId, String userId) {
        return getEventUserKeywordsList(root, eventId).child(userId);
    }

    /**
     * Tracks and sessions are sibling nodes keyed by the same event id, so a session's track is
     * only tied to a track through ids stored in the data.
     */
    public static DatabaseReference getEventTracksDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-tracks").child(eventId);
    }

    public static DatabaseReference getEventSessionsDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-sessions").child(eventId);
    }

    public static DatabaseReference getEventSessionKeywordsDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-session-keywords").child(eventId);
    }

    /**
     * event-participant-sessions/<event>/<uid>: one user's node inside one event.
     */
    public static DatabaseReference getEventParticipantSessionsDatabaseReference(DatabaseReference root, String eventId, String userId) {
        return root.child("event-participant-sessions").child(eventId).child(userId);
    }

    /**
     * Goes four levels deep, event-session-participants/<event>/<session>/<uid>, which is one
     * user's entry under one session.
     */
    public static DatabaseReference getEventSessionParticipantsDatabaseReference(DatabaseReference root, String eventId, String sessionId, String userId) {
        return root.child("event-session-participants").child(eventId).child(sessionId).child(userId);
    }

    /**
     * Questions and their likes are parallel nodes with the same event/session keys, so the likes
     * of a session's questions sit at event-session-question-likes/<event>/<session>.
     */
    public static DatabaseReference getEventSessionQuestionsDatabaseReference(DatabaseReference root, String eventId, String sessionId) {
        return root.child("event-session-questions").child(eventId).child(sessionId);
    }

    public static DatabaseReference getEventSessionQuestionLikesDatabaseReference(DatabaseReference root, String eventId, String sessionId) {
        return root.child("event-session-question-likes").child(eventId).child(sessionId);
    }

    public static DatabaseReference getEventSpeakersListDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-speakers").child(eventId);
    }

    public static DatabaseReference getEventPartnersDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-partners").child(eventId);
    }

    /**
     * Speaker, session and exhibitor ratings are three sibling nodes, each keyed only by event id
     * here.
     */
    public static DatabaseReference getEventSpeakerRatingsListDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-speaker-ratings").child(eventId);
    }

    public static DatabaseReference getEventSessionRatingsListDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-session-ratings").child(eventId);
    }

    public static DatabaseReference getEventExhibitorRatingsListDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-exhibitor-ratings").child(eventId);
    }

    public static DatabaseReference getEventDocumentsDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-documents").child(eventId);
    }

    public static DatabaseReference getEventFaqsDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-faqs").child(eventId);
    }

    public static DatabaseReference getEventNotificationsDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-notifications").child(eventId);
    }

    public static DatabaseReference getEventFeedbackQuestionsDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-feedback-questions").child(eventId);
    }

    /**
     * Responses are split per event and then per user,
     * event-participant-feedback-responses/<event>/<uid>, while the questions they answer sit
     * under event-feedback-questions/<event>.
     */
    public static DatabaseReference getEventParticipantFeedbackResponsesDatabaseReference(DatabaseReference root, String eventId, String userId) {
        return root.child("event-participant-feedback-responses").child(eventId).child(userId);
    }

    public static DatabaseReference getEventPollsDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-polls").child(eventId);
    }

    /** event-participant-poll-answers/<event>: every participant's votes, for the polls' totals. */
    public static DatabaseReference getEventPollAnswersDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-participant-poll-answers").child(eventId);
    }

    public static DatabaseReference getEventPostsListDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-posts").child(eventId);
    }

    /**
     * Likes and comments of posts are sibling nodes to event-posts under the same event id, not
     * children of each post.
     */
    public static DatabaseReference getEventPostsLikesDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-post-likes").child(eventId);
    }

    public static DatabaseReference getEventPostsCommentsDatabaseReference(DatabaseReference root, String eventId) {
        return root.child("event-post-comments").child(eventId);
    }

    /** event-participants/<event>/<uid> = {total_points, won_at_timestamp, networking}. */
    public static DatabaseReference getEventParticipantsDatabaseReference(DatabaseReference root, String eventId) {
        // The per-user networking helper below builds on this node.
        return root.child("event-participants").child(eventId);
    }

    /** What the user shares for networking in the event (EventNetworking); absent when not shared. */
    public static DatabaseReference getEventParticipantNetworkingDatabaseReference(DatabaseReference root, String eventId, String userId) {
        // Because it sits inside the participant's own record, a setValue on
        // event-participants/<event>/<uid> also replaces it.
        return getEventParticipantsDatabaseReference(root, eventId).child(userId).child("networking");
    }

    public static DatabaseReference getEventParticipantFavoritesDatabaseReference(DatabaseReference root, String eventId, String userId) {
        return root.child("event-participant-favorites").child(eventId).child(userId);
    }

    /**
     * These points sit in their own node, apart from the total_points field kept in
     * event-participants.
     */
    public static DatabaseReference getEventParticipantPoints(DatabaseReference root, String eventId) {
        return root.child("event-participant-points").child(eventId);
    }

    /**
     * Gives event-participant-points/<event>/<uid>, built on the helper above so the prefix stays
     * the same.
     */
    public static DatabaseReference getEventUserPoints(DatabaseReference root, String eventId, String userId) {
        return getEventParticipantPoints(root, eventId).child(userId);
    }
}
