/*
 * Stand-in for Firebase Realtime Database: the in-memory JSON tree of this process and its listeners.
 * The tree is never changed in place: a write copies the maps along its path, so snapshots stay as
 * they were. A new Application (a new process; Robolectric makes one per test) starts an empty tree
 * with no listeners. Listeners and write completions are always posted to the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds this process's tree and listener registrations; its transactions differ from Firebase's in
 * how often the handler runs and with what data.
 */
final class Repo {

    /** Firebase's key order: keys that are 32-bit integers first, by value, then the others as strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer intA = intKey(a);
            Integer intB = intKey(b);
            if (intA != null && intB != null) {
                return intA.compareTo(intB);
            }
            if (intA != null || intB != null) {
                return intA != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static final int ONCE = 0;
    private static final int VALUE = 1;
    private static final int ADDED = 2;
    private static final int CHANGED = 3;
    private static final int REMOVED = 4;
    private static final int MOVED = 5;

    private static Repo current;

    private final Object application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private Repo(Object application) {
        this.application = application;
    }

    static synchronized Repo get() {
        Object application = currentApplication();
        if (current == null || current.application != application) {
            current = new Repo(application);
        }
        return current;
    }

    static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static List<String> join(List<String> path, String more) {
        List<String> joined = new ArrayList<>(path);
        joined.addAll(split(more));
        return Collections.unmodifiableList(joined);
    }

    static Object nodeAt(Object node, List<String> path) {
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /** A copy of node with value at path; maps left empty are dropped, as Firebase keeps no empty nodes. */
    private static Object withValue(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEYS);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), entry.getValue());
            }
        }
        String key = path.get(index);
        Object child = withValue(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * Applies the changes (path to converted node), queues the listeners' events, then done; then
     * the app's server functions react to the write.
     */
    void write(Map<List<String>, Object> changes, Runnable done) {
        Object before;
        Object after;
        synchronized (this) {
            before = root;
            for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
                root = withValue(root, change.getKey(), 0, change.getValue());
            }
            after = root;
            // Child events first: value events come last, as in Firebase.
            List<Registration> listening = new ArrayList<>(registrations);
            for (boolean child : new boolean[]{true, false}) {
                for (Registration registration : listening) {
                    if (!registration.once && registration.child == child) {
                        refresh(registration);
                    }
                }
            }
        }
        if (done != null) {
            mainHandler.post(done);
        }
        ServerFunctions.afterWrite(before, after);
    }

    synchronized void transaction(DatabaseReference ref, final Transaction.Handler handler) {
        // The handler runs exactly once, on the caller's thread, under this object's lock, with
        // the current local value; Firebase may call doTransaction more than once and retries when
        // the server's value differs from the one the handler was given.
        MutableData data = new MutableData(nodeAt(root, ref.path));
        DatabaseError error = null;
        boolean committed = false;
        try {
            Transaction.Result result = handler.doTransaction(data);
            committed = result != null && result.data != null;
            if (committed) {
                write(Collections.singletonMap(ref.path, result.data.node), null);
            }
        } catch (RuntimeException e) {
            error = new DatabaseError("The transaction handler threw an exception", e.toString());
        }
        final DatabaseError finalError = error;
        final boolean finalCommitted = committed;
        final DataSnapshot snapshot = new DataSnapshot(ref.getKey(), nodeAt(root, ref.path));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(finalError, finalCommitted, snapshot);
            }
        });
    }

    synchronized void listen(Query query, Object listener, boolean child, boolean once) {
        Registration registration = new Registration(query, listener, child, once);
        registrations.add(registration);
        if (once) {
            post(registration, ONCE, null, null);
        } else if (child) {
            registration.children = new LinkedHashMap<>();
            refresh(registration);
        } else {
            registration.value = query.view(nodeAt(root, query.path));
            post(registration, VALUE, new DataSnapshot(query.key(), registration.value), null);
        }
    }

    /** Removes the listener from this location, whichever query it was added through. */
    synchronized void unlisten(List<String> path, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.query.path.equals(path)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    /** Compares what the registration saw last with the tree now and queues the events between them. */
    private void refresh(Registration registration) {
        Query query = registration.query;
        Object node = nodeAt(root, query.path);
        if (!registration.child) {
            Object value = query.view(node);
            if (value == null ? registration.value != null : !value.equals(registration.value)) {
                registration.value = value;
                post(registration, VALUE, new DataSnapshot(query.key(), value), null);
            }
            return;
        }
        LinkedHashMap<String, Object> before = registration.children;
        LinkedHashMap<String, Object> after = query.children(node);
        registration.children = after;
        for (Map.Entry<String, Object> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                post(registration, REMOVED, new DataSnapshot(entry.getKey(), entry.getValue()), null);
            }
        }
        List<Object[]> moved = new ArrayList<>();
        List<Object[]> changed = new ArrayList<>();
        String previous = null;
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            Object old = before.get(entry.getKey());
            DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
            if (old == null) {
                post(registration, ADDED, snapshot, previous);
            } else if (!old.equals(entry.getValue())) {
                if (query.moved(old, entry.getValue())) {
                    moved.add(new Object[]{snapshot, previous});
                }
                changed.add(new Object[]{snapshot, previous});
            }
            previous = entry.getKey();
        }
        for (Object[] event : moved) {
            post(registration, MOVED, (DataSnapshot) event[0], (String) event[1]);
        }
        for (Object[] event : changed) {
            post(registration, CHANGED, (DataSnapshot) event[0], (String) event[1]);
        }
    }

    private void post(final Registration registration, final int type, final DataSnapshot snapshot,
                      final String previous) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(registration, type, snapshot, previous);
            }
        });
    }

    private void deliver(Registration registration, int type, DataSnapshot snapshot, String previous) {
        if (!registration.active) {
            return;
        }
        if (type == ONCE) {
            synchronized (this) {
                registration.active = false;
                registrations.remove(registration);
                Query query = registration.query;
                snapshot = new DataSnapshot(query.key(), query.view(nodeAt(root, query.path)));
            }
        }
        if (type == ONCE || type == VALUE) {
            ((ValueEventListener) registration.listener).onDataChange(snapshot);
            return;
        }
        ChildEventListener listener = (ChildEventListener) registration.listener;
        if (type == ADDED) {
            listener.onChildAdded(snapshot, previous);
        } else if (type == CHANGED) {
            listener.onChildChanged(snapshot, previous);
        } else if (type == MOVED) {
            listener.onChildMoved(snapshot, previous);
        } else {
            listener.onChildRemoved(snapshot);
        }
    }

    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean child;
        final boolean once;
        boolean active = true;
        /** The last view a value listener was given. */
        Object value;
        /** The children a child listener knows of, in query order. */
        LinkedHashMap<String, Object> children;

        Registration(Query query, Object listener, boolean child, boolean once) {
            this.query = query;
            this.listener = listener;
            this.child = child;
            this.once = once;
        }
    }
}
