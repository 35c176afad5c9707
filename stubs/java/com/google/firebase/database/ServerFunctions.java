/*
 * Stand-in for the app's server-side functions: they run beside the app's database, not in this
 * repository or in the app. The database stand-in (Repo) calls afterWrite once each write has
 * landed; like the server, these functions react to the nodes that the write changed and write
 * through the database stand-in, so the app's listeners see their writes as any other:
 * - event-session-participants/<event>/<session>/<uid> is copied to (or removed from)
 *   event-participant-sessions/<event>/<uid>/<session>;
 * - event-posts/<event>/<post>/total_likes is kept equal to the number of likes under
 *   event-post-likes/<event>/<post>, while the post exists; the same for
 *   event-session-questions/<event>/<session>/<question>/total_likes and
 *   event-session-question-likes/<event>/<session>/<question>.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class ServerFunctions {

    private ServerFunctions() {
    }

    /** Reacts to what a write changed: the tree was before, and is after. */
    static void afterWrite(Object before, Object after) {
        for (List<String> node : changed(Collections.singletonList("event-session-participants"), 4, before, after)) {
            set(Arrays.asList("event-participant-sessions", node.get(1), node.get(3), node.get(2)), Repo.nodeAt(after, node));
        }
        for (List<String> likes : changed(Collections.singletonList("event-post-likes"), 3, before, after)) {
            countLikes(likes, Arrays.asList("event-posts", likes.get(1), likes.get(2)), after);
        }
        for (List<String> likes : changed(Collections.singletonList("event-session-question-likes"), 4, before, after)) {
            countLikes(likes, Arrays.asList("event-session-questions", likes.get(1), likes.get(2), likes.get(3)), after);
        }
    }

    /** The paths, depth keys long, of the nodes under path that differ between before and after. */
    private static List<List<String>> changed(List<String> path, int depth, Object before, Object after) {
        List<List<String>> nodes = new ArrayList<>();
        Object was = Repo.nodeAt(before, path);
        Object is = Repo.nodeAt(after, path);
        if (was == null ? is == null : was.equals(is)) {
            return nodes;
        }
        if (path.size() == depth) {
            nodes.add(path);
            return nodes;
        }
        TreeSet<String> keys = new TreeSet<>();
        for (Object node : new Object[]{was, is}) {
            if (node instanceof Map) {
                for (Object key : ((Map<?, ?>) node).keySet()) {
                    keys.add((String) key);
                }
            }
        }
        for (String key : keys) {
            nodes.addAll(changed(Repo.join(path, key), depth, before, after));
        }
        return nodes;
    }

    private static void countLikes(List<String> likes, List<String> liked, Object root) {
        if (Repo.nodeAt(root, liked) != null) {
            Object node = Repo.nodeAt(root, likes);
            set(Repo.join(liked, "total_likes"), node instanceof Map ? ((Map<?, ?>) node).size() : 0);
        }
    }

    private static void set(List<String> path, Object value) {
        new DatabaseReference(path).setValue(value);
    }
}
