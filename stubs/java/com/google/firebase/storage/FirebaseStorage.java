/*
 * Stand-in for Firebase Storage (not served by any registry here). Objects are files under
 * <files dir of the app>/firebase-storage/<bucket>/<path>; a new Application has its own files dir.
 * Results are delivered on the main thread, from a posted runnable, as the real SDK does.
 */
package com.google.firebase.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.util.concurrent.Callable;

public class FirebaseStorage {

    private static final String DEFAULT_BUCKET = "default";

    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(DEFAULT_BUCKET);
    }

    /** The bucket given as gs://name (or a plain name). */
    public static FirebaseStorage getInstance(String url) {
        String name = url.startsWith("gs://") ? url.substring(5) : url;
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return new FirebaseStorage(name.isEmpty() ? DEFAULT_BUCKET : name);
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }

    /** The folder that holds this process's storage, in the current Application's files dir. */
    static File root() {
        try {
            Context application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return new File(application.getFilesDir(), "firebase-storage");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to store files in", e);
        }
    }

    /** A task that runs the work in a runnable posted to the main thread and completes with its result. */
    static <T> Task<T> later(final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(work.call());
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }
}
