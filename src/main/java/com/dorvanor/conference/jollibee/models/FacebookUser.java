package com.dorvanor.conference.jollibee.models;

/**
 * The Graph API's "me" answer (fields id, name, link), read with Gson.
 */
public class FacebookUser {

    private String id;
    private String name;
    private String link;

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "FacebookUser{" + id + ", " + name + ", " + link + "}";
    }
}
