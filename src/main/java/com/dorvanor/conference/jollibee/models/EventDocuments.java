package com.dorvanor.conference.jollibee.models;

import android.net.Uri;

import com.google.firebase.database.DataSnapshot;

/**
 * A document of an event, event-documents/<event>/<key> = {name, file_extension, type}. The file
 * is <key><file_extension> (e.g. "-Kx.pdf") in the event's documents folder.
 */
public class EventDocuments {

    private String key;
    private String name;
    private String fileExtension;
    private Uri documentUri;

    public EventDocuments(DataSnapshot dataSnapshot) {
        key = dataSnapshot.getKey();
        name = dataSnapshot.child("name").getValue(String.class);
        fileExtension = dataSnapshot.child("file_extension").getValue(String.class);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** With its dot, e.g. ".pdf". */
    public String getFileExtension() {
        return fileExtension;
    }

    public Uri getDocumentUri() {
        return documentUri;
    }

    public void setDocumentUri(Uri documentUri) {
        this.documentUri = documentUri;
    }

    @Override
    public String toString() {
        return "EventDocuments{" + key + ", " + name + fileExtension + ", " + documentUri + "}";
    }
}
