package net.renberia.appsport.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

/**
 * Service d'enregistrement aux notifications
 */

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Every subscribe and unsubscribe loops over this list, prefixing each name with "/topics/".
     */
    public static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        // The name is also used for the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            String token = FirebaseInstanceId.getInstance().getToken();
            // The "key" extra decides the action. Null means first registration: log the token and
            // subscribe. "subscribe" and "unsubscribe" only change topics, and any other value
            // does nothing.
            String key = intent.getStringExtra("key");
            if(key != null) {
                switch (key) {
                    case "unsubscribe":
                        unsubscribeTopics(token);
                        break;
                    case "subscribe":
                        subscribeTopics(token);
                        break;
                    default:
                }
            } else {
                registerFCM(token);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enregistre le token
     * @param token token en question
     */
    private void registerFCM(String token) {
        // Enregistre le jeton
        try {
            Log.i(TAG, "FCM Registration Token: " + token);
            // TODO: Envoyer l'enregistrement au serveur
            sendRegistrationToServer(token);
            // Souscrit aux topics
            subscribeTopics(token);
        } catch (Exception e) {
            // A failure is only logged, and the registration is not retried.
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    /**
     * Prévu pour envoyer le token au serveur, ne fait rien pour l'instant
     * @param token token en question
     */
    private void sendRegistrationToServer(String token) {}

    /**
     * Souscrit aux notifications
     * @param token token en question
     * @throws IOException Erreur
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + topic);
        }
    }

    /**
     * Désabonne aux notifications
     * @param token token en question
     * @throws IOException Erreur
     */
    private void unsubscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            // Each topic has its own try, so one failed unsubscribe does not stop the rest.
            try {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/" + topic);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
