// Small replacement of Firebase Cloud Messaging's FirebaseMessagingService
// (com.google.firebase.messaging), written for this project: a plain Service whose
// onMessageReceived the push service calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
