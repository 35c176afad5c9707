package com.dorvanor.conference.jollibee.helpers;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

/**
 * The one place for storage paths. The reading and the writing helper of one object give the
 * same object: users/<uid>.jpg, and events/<event>/{speakers,posts,partners,documents}/... .
 */
public class StorageHelper {

    /** A user's profile picture. */
    public static StorageReference getStorageRefForUsers(FirebaseStorage storage, String userId) {
        return storage.getReference().child("users/" + userId + ".jpg");
    }

    /** The signed-in user's profile picture. */
    public static StorageReference getStorageRefWriteForUserProfile(FirebaseStorage storage) {
        return getStorageRefForUsers(storage, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    private static StorageReference event(FirebaseStorage storage, String eventId) {
        return storage.getReference().child("events").child(eventId);
    }

    /** Folder of speaker pictures, <uid>.jpg. */
    public static StorageReference getStorageRefForReadingSpeakers(FirebaseStorage storage, String eventId) {
        return event(storage, eventId).child("speakers");
    }

    /** Folder of post photos, <post key>.jpg. */
    public static StorageReference getStorageRefForReadingPosts(FirebaseStorage storage, String eventId) {
        return event(storage, eventId).child("posts");
    }

    public static StorageReference getStorageRefWriteForUserPosts(FirebaseStorage storage, String eventId) {
        return getStorageRefForReadingPosts(storage, eventId);
    }

    /** Folder of sponsor and exhibitor logos, <partner key>.jpg. */
    public static StorageReference getStorageRefForEventPartners(FirebaseStorage storage, String eventId) {
        return event(storage, eventId).child("partners");
    }

    public static StorageReference getStorageRefForEventBanner(FirebaseStorage storage, String eventId) {
        return event(storage, eventId).child("banner.jpg");
    }

    /** Folder of documents, <document key><file extension>. */
    public static StorageReference getStorageRefForReadingDocuments(FirebaseStorage storage, String eventId) {
        return event(storage, eventId).child("documents");
    }

    public static StorageReference getStorageRefForReadingActivityArea(FirebaseStorage storage, String eventId) {
        return event(storage, eventId).child("activity-area.jpg");
    }
}
