/*
 * Stand-in for Firebase Realtime Database's reference: a location in the in-memory tree (see Repo),
 * with writes, push keys and transactions.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {

    /** 64 characters in ascending ASCII order, so push keys sort by time as plain strings. */
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime;
    private static final int[] lastPushSuffix = new int[12];

    DatabaseReference(List<String> path) {
        super(path);
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    public String getKey() {
        return key();
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Repo.join(path, pathString));
    }

    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public Task<Void> setValue(Object value) {
        TaskCompletionSource<Void> task = new TaskCompletionSource<>();
        write(Collections.singletonMap("", value), task, null);
        return task.getTask();
    }

    public void setValue(Object value, CompletionListener listener) {
        write(Collections.singletonMap("", value), null, listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        TaskCompletionSource<Void> task = new TaskCompletionSource<>();
        write(update, task, null);
        return task.getTask();
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        write(update, null, listener);
    }

    public void runTransaction(Transaction.Handler handler) {
        Repo.get().transaction(this, handler);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    /** Writes each value at this location joined with its key ("" for here, "a/b" for deeper). */
    private void write(Map<String, ?> values, final TaskCompletionSource<Void> task,
                       final CompletionListener listener) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            changes.put(Repo.join(path, entry.getKey()), Mapper.toNode(entry.getValue()));
        }
        Repo.get().write(changes, new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    task.setResult(null);
                }
                if (listener != null) {
                    listener.onComplete(null, DatabaseReference.this);
                }
            }
        });
    }

    /**
     * 20 characters: the time in milliseconds as 8 base-64 digits, then 12 random digits. Within one
     * millisecond (or if the clock goes back) the last key's random part is counted up by one, so
     * keys made by this process always increase.
     */
    private static synchronized String nextPushKey() {
        long time = System.currentTimeMillis();
        if (time <= lastPushTime) {
            time = lastPushTime;
            int i = lastPushSuffix.length - 1;
            while (i >= 0 && lastPushSuffix[i] == 63) {
                lastPushSuffix[i--] = 0;
            }
            if (i >= 0) {
                lastPushSuffix[i]++;
            } else {
                time++;
            }
        } else {
            for (int i = 0; i < lastPushSuffix.length; i++) {
                lastPushSuffix[i] = RANDOM.nextInt(64);
            }
        }
        lastPushTime = time;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 0; i < lastPushSuffix.length; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastPushSuffix[i]);
        }
        return new String(key);
    }
}
