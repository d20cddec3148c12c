// Small replacement of Firebase Cloud Messaging's FirebaseMessaging
// (com.google.firebase.messaging), written for this project, with only the members the app
// calls: it keeps the set of subscribed topics and logs every call.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Set<String> TOPICS = new HashSet<String>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        synchronized (TOPICS) {
            TOPICS.add(topic);
        }
        Log.i(TAG, "subscribe " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        synchronized (TOPICS) {
            TOPICS.remove(topic);
        }
        Log.i(TAG, "unsubscribe " + topic);
    }
}
