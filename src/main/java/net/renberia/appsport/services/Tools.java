package net.renberia.appsport.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Outils divers de l'application
 */
public class Tools {

    /**
     * Etat de la connexion internet de l'appareil
     */
    public static class AppStatus {

        private static AppStatus instance = new AppStatus();
        private Context context;

        public static AppStatus getInstance(Context ctx) {
            instance.context = ctx.getApplicationContext();
            return instance;
        }

        /**
         * @return vrai si l'appareil est connecté à internet
         */
        public boolean isOnline() {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    /**
     * Affiche une boîte de dialogue indiquant l'absence de connexion internet
     * @param context
     */
    public static void showDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Pas de connexion")
                .setMessage("Aucune connexion internet n'est disponible. Veuillez vérifier votre connexion.")
                .setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Supprime le dossier et tout son contenu
     * @param fileOrDirectory
     */
    public static void deleteDirectoryTree(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDirectoryTree(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Crée la boîte de dialogue de chargement
     * @param context
     * @return
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Chargement...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Numéro de version de la forme "4.1.2", comparé partie par partie
     */
    public static class Version implements Comparable<Version> {

        private String version;

        public Version(String version) {
            this.version = version;
        }

        @Override
        public int compareTo(Version that) {
            String[] thisParts = this.version.split("\\.");
            String[] thatParts = that.version.split("\\.");
            int length = Math.max(thisParts.length, thatParts.length);
            for (int i = 0; i < length; i++) {
                int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
                int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
                if (thisPart < thatPart) {
                    return -1;
                }
                if (thisPart > thatPart) {
                    return 1;
                }
            }
            return 0;
        }
    }

    /**
     * Convertit une date d'un fuseau horaire à un autre
     * @param date la date
     * @param fromZoneId fuseau d'origine
     * @param toZoneId fuseau de destination
     * @return la date dont la lecture dans le fuseau d'origine donne l'heure du fuseau de destination
     * @throws ParseException
     */
    public static Date convertDate(Date date, String fromZoneId, String toZoneId) throws ParseException {
        SimpleDateFormat toFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        toFormat.setTimeZone(TimeZone.getTimeZone(toZoneId));
        String text = toFormat.format(date);

        SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fromFormat.setTimeZone(TimeZone.getTimeZone(fromZoneId));
        return fromFormat.parse(text);
    }

    /**
     * Dessine la vue (avec son fond) dans une image
     * @param view
     * @return
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Ouvre le menu de partage avec le message et l'image éventuelle
     * @param bitmap image à partager, ou null
     * @param context
     * @param message
     * @param title titre du menu de partage
     */
    public static void shareImage(Bitmap bitmap, Context context, String message, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");

        if (bitmap != null) {
            String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, null);
            if (path != null) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                intent.setType("image/jpeg");
            }
        }

        context.startActivity(Intent.createChooser(intent, title));
    }
}
