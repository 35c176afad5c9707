/* Stand-in for Firebase Realtime Database's on-disconnect operations: there is no connection to lose. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {

    OnDisconnect() {
    }

    public Task<Void> cancel() {
        return Tasks.forResult(null);
    }
}
