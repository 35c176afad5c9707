/*
 * Stand-in for Firebase Realtime Database's query: a location plus an order (key or child),
 * start/end bounds and a limit, applied to the in-memory tree the way Firebase orders data.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds immutable query settings without Firebase's checks on how query calls may be combined:
 * each call returns a copy in which the new setting replaces any earlier one.
 */
public class Query {

    private static final int BY_KEY = 0;
    private static final int BY_CHILD = 1;

    final List<String> path;
    private boolean ordered;
    private int orderBy = BY_KEY;
    private List<String> orderChild;
    private Object[] start;
    private Object[] end;
    private int limit;
    private boolean fromLast;

    Query(List<String> path) {
        this.path = path;
    }

    public Query orderByKey() {
        return order(BY_KEY, null);
    }

    public Query orderByChild(String path) {
        return order(BY_CHILD, Repo.split(path));
    }

    public Query startAt(String value) {
        return bounds(new Object[]{value, null}, end);
    }

    public Query endAt(double value, String key) {
        return bounds(start, new Object[]{Mapper.toNode(value), key});
    }

    public Query equalTo(String value) {
        return bounds(new Object[]{value, null}, new Object[]{value, null});
    }

    public Query equalTo(boolean value) {
        return bounds(new Object[]{value, null}, new Object[]{value, null});
    }

    public Query limitToFirst(int limit) {
        return limit(limit, false);
    }

    public Query limitToLast(int limit) {
        return limit(limit, true);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.get().listen(this, listener, false, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.get().listen(this, listener, false, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.get().listen(this, listener, true, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.get().unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.get().unlisten(path, listener);
    }

    /** Everything is held in memory already, so there is nothing to keep synced. */
    public void keepSynced(boolean keepSynced) {
    }

    private Query copy() {
        Query query = new Query(path);
        query.ordered = ordered;
        query.orderBy = orderBy;
        query.orderChild = orderChild;
        query.start = start;
        query.end = end;
        query.limit = limit;
        query.fromLast = fromLast;
        return query;
    }

    private Query order(int orderBy, List<String> orderChild) {
        // A second order call replaces the first here, while Firebase throws
        // IllegalArgumentException when orderBy methods are combined.
        Query query = copy();
        query.ordered = true;
        query.orderBy = orderBy;
        query.orderChild = orderChild;
        return query;
    }

    private Query bounds(Object[] start, Object[] end) {
        // Bounds set again, or equalTo after startAt, simply overwrite the earlier ones here,
        // while Firebase throws for repeated startAt, endAt or equalTo calls.
        Query query = copy();
        query.ordered = true;
        query.start = start;
        query.end = end;
        return query;
    }

    private Query limit(int limit, boolean fromLast) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer");
        }
        // A second limit replaces the first here, while Firebase throws when a limit has already
        // been set on the query.
        Query query = copy();
        query.ordered = true;
        query.limit = limit;
        query.fromLast = fromLast;
        return query;
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** What a value listener sees: the node itself, or for a query its matching children in order. */
    Object view(Object node) {
        if (!ordered || !(node instanceof Map)) {
            return node;
        }
        Map<String, Object> children = children(node);
        return children.isEmpty() ? null : children;
    }

    /** The children of the node that the query matches, in the query's order. */
    @SuppressWarnings("unchecked")
    LinkedHashMap<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                if (inside(entry.getKey(), entry.getValue())) {
                    entries.add(entry);
                }
            }
        }
        if (orderBy != BY_KEY) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int byValue = compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                    return byValue != 0 ? byValue : Repo.KEYS.compare(a.getKey(), b.getKey());
                }
            });
        }
        int from = 0;
        int to = entries.size();
        if (limit > 0 && to > limit) {
            if (fromLast) {
                from = to - limit;
            } else {
                to = limit;
            }
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries.subList(from, to)) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /** True when a changed child's place in this query's order may have changed. */
    boolean moved(Object before, Object after) {
        return orderBy != BY_KEY && compareValues(orderValue(before), orderValue(after)) != 0;
    }

    private boolean inside(String key, Object value) {
        return (start == null || compareToBound(key, value, start) >= 0)
                && (end == null || compareToBound(key, value, end) <= 0);
    }

    private int compareToBound(String key, Object value, Object[] bound) {
        if (orderBy == BY_KEY) {
            return Repo.KEYS.compare(key, String.valueOf(bound[0]));
        }
        int byValue = compareValues(orderValue(value), bound[0]);
        return byValue != 0 || bound[1] == null ? byValue : Repo.KEYS.compare(key, (String) bound[1]);
    }

    private Object orderValue(Object value) {
        return Repo.nodeAt(value, orderChild);
    }

    /** Firebase's order of values: null, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        if (rankA == 3) {
            if (a instanceof Long && b instanceof Long) {
                return Long.compare((Long) a, (Long) b);
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return rankA == 4 ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }
}
