package net.renberia.appsport.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Reçoit la suppression de la notification et remet le compteur à zéro
 */

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses the same "prefs" file and "NOTIF_COUNT" key that the messaging service increments,
        // so the next notification shows its own body again.
        SharedPreferences sharedPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("NOTIF_COUNT", 0);
        editor.apply();
    }
}
