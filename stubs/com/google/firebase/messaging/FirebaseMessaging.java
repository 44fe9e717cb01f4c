// Stand-in for Firebase Cloud Messaging: topic subscriptions are only remembered; nothing is sent
// or received. Tasks complete on the main looper.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        // The real call registers the topic with the messaging server, and its task can fail; here
        // it only records the topic, and the task always succeeds.
        topics.add(topic);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(null));
        return source.getTask();
    }

    /** Test hook, not in the real API: the topics subscribed to so far. */
    public static synchronized Set<String> subscribedTopics() {
        return new LinkedHashSet<>(INSTANCE.topics);
    }

    /** Test hook, not in the real API: forgets all subscriptions. */
    public static synchronized void reset() {
        INSTANCE.topics.clear();
    }
}
