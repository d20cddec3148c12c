package net.renberia.appsport.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.renberia.appsport.R;
import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.receiver.NotificationReceiver;

/**
 * Service Notification
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Traite le message reçu : rafraîchit l'application ou affiche la notification
     * @param remoteMessage Message reçu
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Affiche le payload de la notification
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Notification réçue :
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Rafraichit l'application
        if (remoteMessage.getFrom().contains("refresh")) {
            // Any sender containing "refresh" only triggers a broadcast, and no notification is
            // shown for it.
            updateMyActivity(getBaseContext(), remoteMessage.getFrom());
        }
        else {
            // Senders containing "info" open the news screen, the news id taken from the
            // "id_notification" data entry. All other messages
            // are treated as match updates. They must carry a notification and an "id_match" data
            // entry that parses as an integer. No notification is shown when that match is the one
            // currently open.
            if (remoteMessage.getFrom().contains("info")) {
                sendNotification(remoteMessage.getNotification().getBody(), "goToFragmentNews", remoteMessage.getData().get("id_notification"));
            } else {
                // Si jamais on est sur l'écran qui affiche le match on n'affiche pas de notification
                if (MainActivityMenu.idMatchOnScreen != Integer.parseInt(remoteMessage.getData().get("id_match")))
                    sendNotification(remoteMessage.getNotification().getBody(), "goToFragmentLive", remoteMessage.getData().get("id_match"));
            }
        }

    }

    /**
     * Appelle l'activité et envoie le filtre pour le refresh
     * @param actContext Contexte
     * @param actionName Nom d'action
     */
    static void updateMyActivity(Context actContext, String actionName) {
        // Receivers must register for the "unique_name" action. The sender string travels in the
        // "message" extra so they can tell which refresh was asked for.
        Intent intent = new Intent("unique_name");
        //Envoi le filtre de refresh
        intent.putExtra("message", actionName);
        actContext.sendBroadcast(intent);
    }

    /**
     * Affiche la notification
     * @param messageBody Contenu de la notification
     * @param goToFragment Action à effectuer à l'ouverture
     * @param id Identifiant du match ou de la news, vide si aucun
     */
    private void sendNotification(String messageBody, String goToFragment, String id) {
        // Passe en activité MAIN lorsque qu'on clique
        Intent intent = new Intent(this, MainActivityMenu.class);
        Intent intentDelete = new Intent(MyFirebaseMessagingService.this, NotificationReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("action", goToFragment);
        // The news screen reads its id from "id_notification", the match screen from "id_match".
        intent.putExtra(goToFragment.equals("goToFragmentNews") ? "id_notification" : "id_match", id);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // Fires when the user dismisses the notification, and NotificationReceiver then resets the
        // counter to zero.
        PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(getApplicationContext(), 0, intentDelete, 0);

        // Regarde si des notifications supplémentaires sont arrivées
        SharedPreferences sharedPrefs = getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Counts the notifications since the last dismissal. For example, a third message before
        // any dismissal stores 3 and shows "Vous avez 3 notifications" instead of its body.
        int notificationCount = sharedPrefs.getInt("NOTIF_COUNT", 0);
        notificationCount++;

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("NOTIF_COUNT", notificationCount);
        // commit() writes before returning, so the stored count matches the text built below.
        editor.commit();

        // Gestion de l'affichage
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(notificationCount > 1? "Vous avez " + notificationCount + " notifications":messageBody)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingIntentDelete);

        // From Lollipop the small icon is drawn as a silhouette, hence the white variant and an
        // accent colour.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_white);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                // The two-argument getColor exists only from API 23.
                notificationBuilder.setColor(getResources().getColor(R.color.colorClub,getTheme()));
            }
            else{
                notificationBuilder.setColor(getResources().getColor(R.color.colorClub));
            }
        }
        else{
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each notification replace the previous one, which is why the text
        // summarises the count.
        notificationManager.notify(1, notificationBuilder.build());
    }
}
