/*
 * Opens the app. It empties the cache directory, hides the system bars and asks the server whether
 * the club from custom.properties is in maintenance mode. A false flag moves on to
 * SplashSponsorActivity and finishes this activity. A true flag, an unreadable reply or a failed
 * call all end in the blocking maintenance dialog, the latter two with a "5 min" message.
 */
package net.renberia.appsport.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import java.util.Properties;

import net.renberia.appsport.APIServices;
import net.renberia.appsport.AssetsPropertyReader;
import net.renberia.appsport.DefaultExceptionHandler;
import net.renberia.appsport.MyAPI;
import net.renberia.appsport.R;
import net.renberia.appsport.services.APICallback;
import net.renberia.appsport.services.Tools;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The cache is cleared on every launch, before anything else runs.
        Tools.deleteDirectoryTree(getCacheDir());



        /* catch les exceptions */
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));

        View decorView = getWindow().getDecorView();

        // Hides the navigation and status bars in sticky immersive mode, with the layout drawn
        // behind them so it does not jump.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // Modifier les infos de la barre de notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            float[] hsv = new float[3];
            Color.colorToHSV(ContextCompat.getColor(this, R.color.black), hsv);
            // Black has an HSV value of 0, so scaling by 0.7 leaves the status bar black.
            hsv[2] *= 0.7f; // value component
            int color = Color.HSVToColor(hsv);
            window.setStatusBarColor(color);
        }

        AssetsPropertyReader assetsPropertyReader = new AssetsPropertyReader(this);
        Properties p = assetsPropertyReader.getProperties("custom.properties");
        // IDClub must parse as an integer; it is the only parameter of the maintenance query.
        final int club = Integer.parseInt(p.getProperty("IDClub"));

        APIServices apiservice = MyAPI.init(SplashActivity.this, Void.class, "basic");
        Call<ResponseBody> call = apiservice.isMaintenanceMode(club);

        call.enqueue(new APICallback<ResponseBody>(this, null) {

            @Override
            public void onSuccess(final ResponseBody data) {
                try {
                    String json = data.string();

                    JSONObject jsonObject = new JSONObject(json);
                    // The reply must be JSON holding a boolean "maintenance_compagnon" and, when
                    // it is true, a "message" string; a missing key throws and falls into the
                    // catch below.
                    if (jsonObject.getBoolean("maintenance_compagnon")) {
                        modeMaintenance(jsonObject.getString("message"));
                    } else {
                        startActivity(new Intent(SplashActivity.this, SplashSponsorActivity.class));
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String maintenance_message = SplashActivity.this.getString(R.string.content_maintenance, "5 min");
                    modeMaintenance(maintenance_message);
                }
            }

            @Override
            public void onFail(boolean fromServer) {
                String maintenance_message = SplashActivity.this.getString(R.string.content_maintenance, "5 min");
                modeMaintenance(maintenance_message);
            }
        });

    }

    /**
     * The dialog cannot be cancelled, and its only button finishes the activity and then ends the
     * process.
     */
    public void modeMaintenance(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.title_maintenance));
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setNegativeButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                System.exit(0);
            }
        });
        alert.create().show();
    }


}
