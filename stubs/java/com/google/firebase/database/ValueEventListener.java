/* Stand-in for Firebase Realtime Database's value listener (see Repo for when it is called). */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
