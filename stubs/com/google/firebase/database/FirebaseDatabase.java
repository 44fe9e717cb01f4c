// Stand-in for the Firebase Realtime Database client: one in-memory JSON tree per process with
// value and child listeners, queries, server time stamps, multi-path updates, onDisconnect and the
// .info nodes. Writes apply at once; listener calls and Task completions are posted to the main
// looper, as the real client delivers them. Nothing is sent over a network.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private Object data;
    private boolean online = true;
    private final List<Registration> registrations = new ArrayList<>();
    private final Map<String, Object> disconnectWrites = new LinkedHashMap<>();
    private final List<String> deniedPaths = new ArrayList<>();
    private final List<TaskCompletionSource<Void>> unacknowledged = new ArrayList<>();
    private volatile int generation;
    private final Random random = new Random();
    private final int[] pushSuffix = new int[12];
    private long lastPushTime = Long.MIN_VALUE;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Query.join("", path));
    }

    /** Disconnects: .info/connected turns false and the onDisconnect writes are applied. */
    public synchronized void goOffline() {
        if (!online) {
            return;
        }
        online = false;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Object> e : disconnectWrites.entrySet()) {
            data = put(data, Query.segments(e.getKey()), 0, Mapper.resolve(e.getValue(), now));
        }
        disconnectWrites.clear();
        dispatch();
    }

    /** Reconnects: .info/connected turns true and writes made while offline complete. */
    public synchronized void goOnline() {
        if (online) {
            return;
        }
        online = true;
        dispatch();
        for (TaskCompletionSource<Void> source : unacknowledged) {
            post(() -> source.setResult(null));
        }
        unacknowledged.clear();
    }

    /** Test hook, not in the real API: drops all data, listeners, onDisconnect writes and denied
     *  paths, goes online, and cancels callbacks still waiting on the looper. */
    public static void reset() {
        synchronized (INSTANCE) {
            FirebaseDatabase db = INSTANCE;
            db.generation++;
            db.data = null;
            db.online = true;
            for (Registration r : db.registrations) {
                r.active = false;
            }
            db.registrations.clear();
            db.disconnectWrites.clear();
            db.deniedPaths.clear();
            db.unacknowledged.clear();
        }
    }

    /** Test hook, not in the real API: like a security rule, refuses writes at or under the path
     *  (their Tasks fail with a DatabaseException and nothing is written) until reset(). */
    public static void denyWrites(String pathPrefix) {
        synchronized (INSTANCE) {
            INSTANCE.deniedPaths.add(Query.join("", pathPrefix));
        }
    }

    // ---- engine, used by Query, DatabaseReference and OnDisconnect ----

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last;
        boolean active = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }
    }

    synchronized Object read(String path) {
        Object root = data;
        if (path.equals(".info") || path.startsWith(".info/")) {
            TreeMap<String, Object> info = Mapper.newNode();
            info.put("connected", online);
            // Always 0 here; Firebase reports the client's measured offset from the server clock.
            info.put("serverTimeOffset", 0L);
            root = Collections.singletonMap(".info", info);
        }
        return Mapper.lookup(root, path);
    }

    /** Sets each path (relative to base; "" is base itself) to its value in one step. */
    synchronized Task<Void> write(String base, Map<String, ?> values) {
        Map<String, Object> trees = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            String path = Query.join(base, e.getKey());
            if (path.equals(".info") || path.startsWith(".info/")) {
                throw new DatabaseException("Invalid write location: /" + path);
            }
            trees.put(path, Mapper.toTree(e.getValue()));
        }
        for (String path : trees.keySet()) {
            // A refused write is never seen here; Firebase applies it locally at once and then
            // undoes it when the server refuses, so its listeners see both changes.
            if (denied(path)) {
                return finish(permissionDenied());
            }
        }
        long now = System.currentTimeMillis();
        // Paths are applied in map order, so a later path overwrites an overlapping earlier one;
        // Firebase rejects an update whose paths overlap.
        for (Map.Entry<String, Object> e : trees.entrySet()) {
            data = put(data, Query.segments(e.getKey()), 0, Mapper.resolve(e.getValue(), now));
        }
        dispatch();
        return finish(null);
    }

    synchronized Task<Void> onDisconnect(String path, Object value) {
        Object tree = Mapper.toTree(value);
        if (denied(path)) {
            return finish(permissionDenied());
        }
        disconnectWrites.remove(path);
        disconnectWrites.put(path, tree);
        return finish(null);
    }

    /**
     * Nothing here ever calls onCancelled, whereas Firebase calls it when security rules refuse
     * the read.
     */
    synchronized void addListener(Query query, ValueEventListener value, ChildEventListener child) {
        if (value == null && child == null) {
            throw new NullPointerException("listener");
        }
        Registration r = new Registration(query, value, child);
        registrations.add(r);
        post(events(r, true));
    }

    synchronized void removeListener(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            boolean same = listener != null && (r.value == listener || r.child == listener);
            if (same && r.query.path.equals(query.path)
                    && (query.isDefault() || r.query.spec().equals(query.spec()))) {
                r.active = false;
                it.remove();
            }
        }
    }

    synchronized void readOnce(Query query, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(query.getRef(), query.window(read(query.path)));
        post(() -> listener.onDataChange(snapshot));
    }

    synchronized String nextPushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = pushSuffix.length - 1;
            while (i >= 0 && pushSuffix[i] == PUSH_CHARS.length() - 1) {
                pushSuffix[i--] = 0;
            }
            if (i >= 0) {
                pushSuffix[i]++;
            }
        } else {
            lastPushTime = now;
            for (int i = 0; i < pushSuffix.length; i++) {
                pushSuffix[i] = random.nextInt(PUSH_CHARS.length());
            }
        }
        char[] key = new char[8 + pushSuffix.length];
        for (int i = 7; i >= 0; i--, now /= PUSH_CHARS.length()) {
            key[i] = PUSH_CHARS.charAt((int) (now % PUSH_CHARS.length()));
        }
        for (int i = 0; i < pushSuffix.length; i++) {
            key[8 + i] = PUSH_CHARS.charAt(pushSuffix[i]);
        }
        return new String(key);
    }

    private boolean denied(String path) {
        for (String prefix : deniedPaths) {
            if (prefix.isEmpty() || path.equals(prefix) || path.startsWith(prefix + "/")) {
                return true;
            }
        }
        return false;
    }

    private static Exception permissionDenied() {
        return new DatabaseError(DatabaseError.PERMISSION_DENIED, "Permission denied").toException();
    }

    /** A copy of node with the value at path replaced; unchanged nodes are shared, empty ones dropped. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof SortedMap
                ? new TreeMap<>((SortedMap<String, Object>) node) : Mapper.newNode();
        String key = path.get(index);
        Object child = put(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private Task<Void> finish(Exception error) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (error == null && !online) {
            unacknowledged.add(source);
        } else {
            post(() -> {
                if (error == null) {
                    source.setResult(null);
                } else {
                    source.setException(error);
                }
            });
        }
        return source.getTask();
    }

    private void dispatch() {
        for (Registration r : new ArrayList<>(registrations)) {
            post(events(r, false));
        }
    }

    private void post(Runnable task) {
        int posted = generation;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (posted == generation) {
                task.run();
            }
        });
    }

    /** The calls a registration is due since its last view (all of it when initial). */
    @SuppressWarnings("unchecked")
    private Runnable events(Registration r, boolean initial) {
        Object before = r.last;
        Object now = r.query.window(read(r.query.path));
        r.last = now;
        List<Runnable> calls = new ArrayList<>();
        DatabaseReference ref = r.query.getRef();
        if (r.value != null) {
            if (initial || !Objects.equals(before, now)) {
                DataSnapshot snapshot = new DataSnapshot(ref, now);
                calls.add(() -> r.value.onDataChange(snapshot));
            }
        } else {
            Map<String, Object> old = !initial && before instanceof Map ? (Map<String, Object>) before
                    : Collections.<String, Object>emptyMap();
            Map<String, Object> cur = now instanceof Map ? (Map<String, Object>) now
                    : Collections.<String, Object>emptyMap();
            ChildEventListener l = r.child;
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (!cur.containsKey(e.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                    calls.add(() -> l.onChildRemoved(snapshot));
                }
            }
            List<Runnable> moved = new ArrayList<>();
            List<Runnable> changed = new ArrayList<>();
            String previous = null;
            for (Map.Entry<String, Object> e : cur.entrySet()) {
                String prev = previous;
                Object was = old.get(e.getKey());
                DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                if (was == null) {
                    calls.add(() -> l.onChildAdded(snapshot, prev));
                } else if (!was.equals(e.getValue())) {
                    if (r.query.sortValueChanged(was, e.getValue())) {
                        moved.add(() -> l.onChildMoved(snapshot, prev));
                    }
                    changed.add(() -> l.onChildChanged(snapshot, prev));
                }
                previous = e.getKey();
            }
            calls.addAll(moved);
            calls.addAll(changed);
        }
        return () -> {
            for (Runnable call : calls) {
                if (r.active) {
                    call.run();
                }
            }
        };
    }
}
