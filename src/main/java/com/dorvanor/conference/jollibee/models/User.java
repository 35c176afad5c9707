/*
 * Represents a user profile, mapped to and from the database by its annotated getters and setters;
 * the key, the picture Uri, the orientation, the chosen keywords and the networking data are
 * marked @Exclude and stay out of that mapping. toMapDetails and toEditProfile build maps keyed by
 * the database names of the fields that each screen changes, and the second one extends the first
 * with contact and social fields. The copy constructor and the Parcel constructor with
 * writeToParcel move users between objects and between components, and the parcel's field order
 * must match on both sides.
 */
package com.dorvanor.conference.jollibee.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A user, users/<uid>. The key, the profile picture's Uri and orientation, the chosen keywords
 * and the event networking data are filled in by the app, not stored here.
 */
public class User implements Parcelable {

    private String userKey;
    private String firstName;
    private String lastName;
    private String company;
    private String position;
    private String contactNumber;
    /**
     * Defaults to false, so a user node without has_logged_in reads as not logged in.
     */
    private boolean hasLoggedIn = false;
    private String facebookId;
    private String twitterScreenName;
    private String linkedinId;
    private String instagramUsername;
    private Uri imageUrl;
    private int imageOrientation;
    private ArrayList<Keyword> chosenKeywords;
    private EventNetworking eventNetworking;

    public User() {
    }

    /**
     * Each field is copied by reference, so the copy and the original share the same
     * chosenKeywords list and EventNetworking object; a change made to either one through one user
     * is seen through the other.
     */
    public User(User user) {
        userKey = user.userKey;
        firstName = user.firstName;
        lastName = user.lastName;
        company = user.company;
        position = user.position;
        contactNumber = user.contactNumber;
        hasLoggedIn = user.hasLoggedIn;
        facebookId = user.facebookId;
        twitterScreenName = user.twitterScreenName;
        linkedinId = user.linkedinId;
        instagramUsername = user.instagramUsername;
        imageUrl = user.imageUrl;
        imageOrientation = user.imageOrientation;
        chosenKeywords = user.chosenKeywords;
        eventNetworking = user.eventNetworking;
    }

    /**
     * The user's key is the node's name under users, not a child of it, so it is excluded from the
     * mapping.
     */
    @Exclude
    public String getUserKey() {
        return userKey;
    }

    @Exclude
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * The annotation is placed on both accessors so that reading and writing use first_name rather
     * than a name derived from the method.
     */
    @PropertyName("first_name")
    public String getFirstName() {
        return firstName;
    }

    @PropertyName("first_name")
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @PropertyName("last_name")
    public String getLastName() {
        return lastName;
    }

    @PropertyName("last_name")
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    @PropertyName("contact_number")
    public String getContactNumber() {
        return contactNumber;
    }

    @PropertyName("contact_number")
    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    @PropertyName("has_logged_in")
    public boolean isHasLoggedIn() {
        return hasLoggedIn;
    }

    @PropertyName("has_logged_in")
    public void setHasLoggedIn(boolean hasLoggedIn) {
        this.hasLoggedIn = hasLoggedIn;
    }

    @PropertyName("facebook_id")
    public String getFacebookId() {
        return facebookId;
    }

    @PropertyName("facebook_id")
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    @PropertyName("twitter_screen_name")
    public String getTwitterScreenName() {
        return twitterScreenName;
    }

    @PropertyName("twitter_screen_name")
    public void setTwitterScreenName(String twitterScreenName) {
        this.twitterScreenName = twitterScreenName;
    }

    @PropertyName("linkedin_id")
    public String getLinkedinId() {
        return linkedinId;
    }

    @PropertyName("linkedin_id")
    public void setLinkedinId(String linkedinId) {
        this.linkedinId = linkedinId;
    }

    @PropertyName("instagram_username")
    public String getInstagramUsername() {
        return instagramUsername;
    }

    @PropertyName("instagram_username")
    public void setInstagramUsername(String instagramUsername) {
        this.instagramUsername = instagramUsername;
    }

    /**
     * A Uri cannot be stored through this mapping, so the picture's location is kept only on the
     * object and in the parcel.
     */
    @Exclude
    public Uri getImageUrl() {
        return imageUrl;
    }

    @Exclude
    public void setImageUrl(Uri imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** Degrees to turn the profile picture by. */
    @Exclude
    public int getImageOrientation() {
        return imageOrientation;
    }

    @Exclude
    public void setImageOrientation(int imageOrientation) {
        this.imageOrientation = imageOrientation;
    }

    @Exclude
    public ArrayList<Keyword> getChosenKeywords() {
        return chosenKeywords;
    }

    @Exclude
    public void setChosenKeywords(ArrayList<Keyword> chosenKeywords) {
        this.chosenKeywords = chosenKeywords;
    }

    @Exclude
    public EventNetworking getEventNetworking() {
        return eventNetworking;
    }

    @Exclude
    public void setEventNetworking(EventNetworking eventNetworking) {
        this.eventNetworking = eventNetworking;
    }

    /** The fields of the first welcome screen. */
    public Map<String, Object> toMapDetails() {
        // Fields that are null still go into the map with null values, and writing null through
        // the Realtime Database removes that child, so an unset field here clears the stored
        // value.
        Map<String, Object> map = new HashMap<>();
        map.put("first_name", firstName);
        map.put("last_name", lastName);
        map.put("company", company);
        map.put("position", position);
        return map;
    }

    /** The fields of the edit profile screen. */
    public Map<String, Object> toEditProfile() {
        // The map starts from toMapDetails, so the four detail keys always come with the
        // edit-profile keys.
        Map<String, Object> map = toMapDetails();
        map.put("contact_number", contactNumber);
        map.put("facebook_id", facebookId);
        map.put("twitter_screen_name", twitterScreenName);
        map.put("linkedin_id", linkedinId);
        map.put("instagram_username", instagramUsername);
        return map;
    }

    @Override
    public String toString() {
        return "User{" + userKey + ", " + firstName + " " + lastName + ", " + company + ", " + position + "}";
    }

    protected User(Parcel in) {
        userKey = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        company = in.readString();
        position = in.readString();
        contactNumber = in.readString();
        hasLoggedIn = in.readByte() != 0;
        facebookId = in.readString();
        twitterScreenName = in.readString();
        linkedinId = in.readString();
        instagramUsername = in.readString();
        imageUrl = in.readParcelable(Uri.class.getClassLoader());
        imageOrientation = in.readInt();
        // createTypedArrayList returns null when writeTypedList was given null, so a user without
        // chosen keywords keeps null after the parcel.
        chosenKeywords = in.createTypedArrayList(Keyword.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userKey);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(company);
        dest.writeString(position);
        dest.writeString(contactNumber);
        dest.writeByte((byte) (hasLoggedIn ? 1 : 0));
        dest.writeString(facebookId);
        dest.writeString(twitterScreenName);
        dest.writeString(linkedinId);
        dest.writeString(instagramUsername);
        dest.writeParcelable(imageUrl, flags);
        dest.writeInt(imageOrientation);
        dest.writeTypedList(chosenKeywords);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
