/* Stand-in for Firebase Storage's exception: the failure of a task, e.g. for a missing object. */
package com.google.firebase.storage;

public class StorageException extends Exception {

    StorageException(String message) {
        super(message);
    }
}
