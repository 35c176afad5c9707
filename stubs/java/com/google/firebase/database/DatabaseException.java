/* Stand-in for Firebase Realtime Database's exception (thrown when a value cannot be converted). */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }
}
