// Stand-in for the Realtime Database's Query: a location plus an order, bounds and a limit. A
// query with none of these reads the whole node; otherwise it reads the matching children.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private String orderChild; // null: ordered by key
    private boolean hasStart;
    private boolean hasEnd;
    private Object start;
    private Object end;
    private int limit; // 0: no limit
    private boolean fromLast;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public Query orderByKey() {
        Query q = copy();
        // The real Query throws when a second orderBy call is made; this copy just replaces the
        // earlier order, so orderByKey after orderByChild quietly goes back to key order.
        q.orderChild = null;
        return q;
    }

    public Query orderByChild(String childPath) {
        Query q = copy();
        q.orderChild = join("", childPath);
        return q;
    }

    public Query startAt(String value) {
        Query q = copy();
        q.hasStart = true;
        q.start = value;
        return q;
    }

    public Query equalTo(String value) {
        // The real equalTo throws when a start or end bound is already set; this one overwrites
        // both bounds.
        Query q = startAt(value);
        q.hasEnd = true;
        q.end = value;
        return q;
    }

    public Query limitToFirst(int n) {
        return limit(n, false);
    }

    public Query limitToLast(int n) {
        return limit(n, true);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public void keepSynced(boolean keepSynced) {
        // Everything is in memory already.
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener, null);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.readOnce(this, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addListener(this, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(this, listener);
    }

    private Query limit(int n, boolean last) {
        if (n <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer");
        }
        // Once a limit is set, a second limit call throws in the real Query; here the later call
        // replaces both the count and the direction.
        Query q = copy();
        q.limit = n;
        q.fromLast = last;
        return q;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderChild = orderChild;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.start = start;
        q.end = end;
        q.limit = limit;
        q.fromLast = fromLast;
        return q;
    }

    boolean isDefault() {
        return orderChild == null && !hasStart && !hasEnd && limit == 0;
    }

    /** Identifies the query parameters, for removing a listener added on an equal query. */
    String spec() {
        return orderChild + "|" + hasStart + start + "|" + hasEnd + end + "|" + limit + fromLast;
    }

    /** What this query sees of the node at its path: the node itself, or the ordered window. */
    @SuppressWarnings("unchecked")
    Object window(Object node) {
        if (isDefault()) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> items = new ArrayList<>(((Map<String, Object>) node).entrySet());
        items.sort((a, b) -> {
            int c = orderChild == null ? 0 : Mapper.compareValues(sortValue(a.getValue()), sortValue(b.getValue()));
            return c != 0 ? c : Mapper.compareKeys(a.getKey(), b.getKey());
        });
        items.removeIf(e -> (hasStart && bound(e, start) < 0) || (hasEnd && bound(e, end) > 0));
        if (limit > 0 && items.size() > limit) {
            items = fromLast ? items.subList(items.size() - limit, items.size()) : items.subList(0, limit);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : items) {
            out.put(e.getKey(), e.getValue());
        }
        return out.isEmpty() ? null : out;
    }

    /** Whether a child's place in this query's order may have changed between two values. */
    boolean sortValueChanged(Object before, Object after) {
        return orderChild != null && !Objects.equals(sortValue(before), sortValue(after));
    }

    private Object sortValue(Object child) {
        return Mapper.lookup(child, orderChild);
    }

    private int bound(Map.Entry<String, Object> entry, Object value) {
        return orderChild == null ? Mapper.compareKeys(entry.getKey(), String.valueOf(value))
                : Mapper.compareValues(sortValue(entry.getValue()), value);
    }

    /** Appends a relative path to a base path, both without leading or trailing slashes. */
    static String join(String base, String relative) {
        StringBuilder b = new StringBuilder(base);
        for (String key : relative.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            boolean info = b.length() == 0 && key.equals(".info");
            if (!info && !key.matches("[^.#$\\[\\]]+")) {
                throw new DatabaseException("Invalid Firebase Database path: " + relative
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            b.append(b.length() > 0 ? "/" : "").append(key);
        }
        return b.toString();
    }

    static List<String> segments(String path) {
        return path.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(path.split("/"));
    }
}
