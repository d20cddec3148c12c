/*
 * Checks the device clock against a public NTP server, then fetches the club's sponsor, shows it
 * (after an interstitial ad when the sponsor asks for one) and then opens the home menu. onCreate
 * sets up a full-screen window, reads the club ID and calls checkDate. If the clock is off by 10
 * minutes or more, a dialog ends the process; otherwise activeSponsors runs. A sponsor with a
 * usable image goes through showSponsor; any other case plays the bundled splash video or shows
 * the splash drawable. The display paths end in displayHome, which reads the shared urlClicked
 * flag that the sponsor tap and onRestart set and clear.
 */
package net.renberia.appsport.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.InetAddress;

import net.renberia.appsport.APIServices;
import net.renberia.appsport.AssetsPropertyReader;
import net.renberia.appsport.DefaultExceptionHandler;
import net.renberia.appsport.MyAPI;
import net.renberia.appsport.MyResponse;
import net.renberia.appsport.R;
import net.renberia.appsport.models.Sponsor;
import net.renberia.appsport.services.APICallback;

import okhttp3.ResponseBody;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import retrofit2.Call;

public class SplashSponsorActivity extends Activity {


    /**
     * Set in showSponsor and sent by the view and click counting calls; it stays 0 until a sponsor
     * arrives.
     */
    public int ID_Sponsor;
    /**
     * Read in onCreate from the "IDClub" key of custom.properties and passed through
     * Integer.parseInt in activeSponsors, so it must hold a decimal integer.
     */
    public String ID_Club;

    private ImageView image;
    private VideoView video;
    private ProgressBar loader;
    /**
     * Set just before the browser opens and cleared in onRestart; while true, displayHome does
     * nothing.
     */
    private boolean urlClicked;
    private String sponsorImage;


    /**
     * The exception handler is installed before anything else so that later failures in this
     * thread reach it; the views must be found before checkDate, because every later callback uses
     * them.
     */
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
        setContentView(R.layout.splashscreen);
        video = (VideoView) findViewById(R.id.splashscreen);
        image = (ImageView) findViewById(R.id.splashscreen_img);
        loader = (ProgressBar) findViewById(R.id.loaderSplashscreen);
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them for a
        // moment and they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // setStatusBarColor exists only from Lollipop on, and it takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the translucent status flag cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            float[] hsv = new float[3];
            Color.colorToHSV(ContextCompat.getColor(SplashSponsorActivity.this, R.color.black), hsv);
            // Scales the HSV value to 70%, e.g. a value of 1.0 becomes 0.7; since black has value
            // 0, the bar stays black.
            hsv[2] *= 0.7f;
            int color = Color.HSVToColor(hsv);
            window.setStatusBarColor(color);
        }

        // Ads are initialized here, before activeSponsors can build an interstitial.
        MobileAds.initialize(this, getString(R.string.add_mob_app_id));

        ID_Club = new AssetsPropertyReader(getApplicationContext()).getProperties("custom.properties").getProperty("IDClub");

        // Sponsors are requested only after the clock check passes or the check itself cannot run.
        checkDate();
    }

    /**
     * Several paths can call this more than once. For example, when setVideoURI throws,
     * displayHome runs at once and playback setup goes on; any later call then sees isFinishing()
     * and starts nothing.
     */
    private void displayHome () {
        Intent i = new Intent(SplashSponsorActivity.this, MainActivityMenu.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // After a sponsor tap opens the browser, the pending 4-second timer must not push the home
        // screen over it. onRestart clears the flag and navigates home instead, and a timer firing
        // after that finds this activity finishing.
        if ( !urlClicked && !isFinishing()) {
            startActivity(i);
            // close this activity
            finish();
        }
    }

    /**
     * Asks the server for the club's current sponsor and picks one of two outcomes: the sponsor
     * (with or without an ad) on success, or the bundled splash on failure.
     */
    private void activeSponsors() {
        APIServices apiservice = MyAPI.init(SplashSponsorActivity.this, Sponsor.class, "basic");

        Call<MyResponse<Sponsor>> call = apiservice.getSponsor(Integer.parseInt(ID_Club));
        call.enqueue(new APICallback<MyResponse<Sponsor>>(SplashSponsorActivity.this, null) {
            @Override
            public void onSuccess(MyResponse<Sponsor> data) {
                final Sponsor actual_sponsor = data.getData();

                // With an ad, the sponsor is shown only after the interstitial is closed, or once
                // it fails to load. Otherwise it is shown at once.
                if (actual_sponsor.showAdd()) {
                    final InterstitialAd interstitialAd = new InterstitialAd(SplashSponsorActivity.this);
                    interstitialAd.setAdUnitId(getString(R.string.add_mob_unit_id));
                    AdRequest.Builder request = new AdRequest.Builder();
                    // Each listed ID is registered as a test device, so those devices get test
                    // ads.
                    String[] test_device = getResources().getStringArray(R.array.add_mob_device_test);
                    for (String s : test_device)
                        request.addTestDevice(s);

                    interstitialAd.setAdListener(new AdListener(){
                        @Override
                        public void onAdLoaded() {
                            // The ad is shown only once it has loaded; closing it leads to
                            // showSponsor, so the splash timer starts only after the ad.
                            interstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {
                            showSponsor(actual_sponsor);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            showSponsor(actual_sponsor);
                        }
                    });

                    interstitialAd.loadAd(request.build());
                } else {
                    showSponsor(actual_sponsor);
                }
            }

            // With no sponsor, a raw resource named splashscreen is played if present; otherwise
            // the splashscreen drawable is shown for 4 seconds.
            public void onFail(boolean fromServer) {
                // getIdentifier returns 0 when no such resource exists, which selects the image
                // branch.
                final int splashVideo = getApplicationContext().getResources()
                .getIdentifier("splashscreen", "raw", getApplicationContext().getPackageName());

                if (splashVideo != 0) {
                    video.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);

                    try {
                        // The resource ID is read by reflection; if the field lookup throws, the
                        // user is sent home at once.
                        video.setVideoURI(Uri.parse("android.resource://"
                                + getPackageName() + "/"
                                + R.raw.class.getField("splashscreen").getInt(null)));
                    } catch (Exception e) {
                        displayHome();
                    }

                    video.requestFocus();
                    // Returning true marks the error handled, so VideoView shows no error dialog
                    // of its own; the user goes home instead.
                    video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            displayHome();
                            return true;
                        }
                    });

                    video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            displayHome();
                        }
                    });

                    // Playback starts only once the video is prepared; when it ends, the
                    // completion listener opens the home screen, so the video's length sets how
                    // long the splash stays.
                    video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            video.start();
                        }
                    });
                } else {
                    image.setVisibility(View.VISIBLE);
                    try {
                        image.setImageURI(Uri.parse("android.resource://"
                                + getPackageName() + "/"
                                + R.drawable.class.getField("splashscreen").getInt(null)));

                        Handler handler = new Handler();
                        // The timer is scheduled inside the try, so a failed lookup goes home at
                        // once and schedules no timer.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                displayHome();
                            }
                        }, 4000);
                    } catch (Exception e) {
                        displayHome();
                    }
                }
            }
        });
    }

    /**
     * Shows a sponsor's remote image when the sponsor is not the default one and its path is
     * neither empty nor "not_found"; any other sponsor falls back to the same bundled splash as a
     * failed request.
     */
    public void showSponsor(final Sponsor sponsorObj) {

        ID_Sponsor = sponsorObj.getIDSponsors();
        sponsorImage = sponsorObj.getPathImage();

        if (!sponsorObj.isDefaut() && !sponsorImage.equalsIgnoreCase("") && !sponsorImage.equals("not_found")) {
            image.setVisibility(View.VISIBLE);
            loader.setVisibility(View.VISIBLE);

            // Picasso loads the image in the background and calls back on the main thread, so the
            // callbacks can touch the views directly.
            Picasso.with(this).load(sponsorImage)
                    .into(image, new Callback() {
                        @Override
                        public void onSuccess() {
                            loader.setVisibility(View.GONE);
                            // A view is counted only when the image has actually loaded.
                            increaseSponsors();
                            // The tap handler is attached only after a successful load, so a tap
                            // on an empty or failed image opens nothing.
                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // The click count is sent without waiting; the browser opens
                                    // at once, and a failed count only shows an error dialog.
                                    APIServices apiservice = MyAPI.init(SplashSponsorActivity.this, Void.class, "basic");
                                    Call<ResponseBody> call = apiservice.increaseClickSponsors(ID_Sponsor);
                                    call.enqueue(new APICallback<ResponseBody>(SplashSponsorActivity.this, null) {
                                        @Override
                                        public void onSuccess(ResponseBody data) {
                                            return;
                                        }

                                        @Override
                                        public void onFail(boolean fromServer) {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(SplashSponsorActivity.this);
                                            dialog.setTitle(R.string.err_title);
                                            dialog.setPositiveButton(R.string.ok_text, null);
                                            dialog.setMessage(R.string.err_url);
                                            dialog.create().show();
                                        }
                                    });

                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sponsorObj.getUrl()));
                                    // Set before startActivity so that the 4-second timer, if
                                    // still pending, sees it and does not open the home screen.
                                    urlClicked = true;
                                    startActivity(browserIntent);
                                }
                            });

                            // The 4 seconds start only after the image appears, so the network and
                            // load time add to the splash time.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    displayHome();
                                }
                            }, 4000);
                        }

                        @Override
                        public void onError() {
                            loader.setVisibility(View.GONE);
                            try {
                                image.setImageURI(Uri.parse("android.resource://"
                                        + getPackageName() + "/"
                                        + R.drawable.class.getField("splashscreen").getInt(null)));
                            } catch (Exception e) {
                                displayHome();
                            }

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    displayHome();
                                }
                            }, 4000);
                        }
                    });
        } else {
            // Same fallback as in activeSponsors.onFail, except that the loader is hidden before
            // the video is set up.
            loader.setVisibility(View.GONE);

            final int splashVideo = getApplicationContext().getResources()
                    .getIdentifier("splashscreen", "raw", getApplicationContext().getPackageName());

            if (splashVideo != 0) {
                video.setVisibility(View.VISIBLE);

                try {
                    video.setVideoURI(Uri.parse("android.resource://"
                            + getPackageName() + "/"
                            + R.raw.class.getField("splashscreen").getInt(null)));
                } catch (Exception e) {
                    displayHome();
                }

                video.requestFocus();
                video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        displayHome();
                        return true;
                    }
                });

                video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        displayHome();
                    }
                });

                video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        video.start();
                    }
                });
            } else {
                image.setVisibility(View.VISIBLE);
                try {
                    image.setImageURI(Uri.parse("android.resource://"
                            + getPackageName() + "/"
                            + R.drawable.class.getField("splashscreen").getInt(null)));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            displayHome();
                        }
                    }, 4000);
                } catch (Exception e) {
                    displayHome();
                }
            }
        }
    }

    /**
     * Sends one view count for ID_Sponsor and ignores the response; failures go to APICallback's
     * default handling.
     */
    private void increaseSponsors() {
        APIServices apiservice = MyAPI.init(getBaseContext(), String.class, "basic");
        Call<ResponseBody> call = apiservice.increaseSponsors(ID_Sponsor);
        call.enqueue(new APICallback<ResponseBody>(SplashSponsorActivity.this, null) {
            @Override
            public void onSuccess(ResponseBody data) {

            }

            public void onFail(boolean fromServer) {
                super.onFail(fromServer);
            }
        });
    }

    /**
     * Queries NTP on a background thread through AsyncTask and acts on the result in onPostExecute
     * on the main thread.
     */
    private void checkDate() {

        try {
            new AsyncTask<Object, Object, Integer>() {

                @Override
                protected Integer doInBackground(Object... params) {

                    String TIME_SERVER = "0.pool.ntp.org";
                    NTPUDPClient timeClient = new NTPUDPClient();
                    // A 5000 ms timeout keeps an unreachable server from stalling the splash
                    // indefinitely.
                    timeClient.setDefaultTimeout(5000);

                    // Any failure, such as no network or a timeout, leaves 0, which passes the
                    // check, so offline devices go on.
                    Integer time_diff = 0;
                    try {
                        InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
                        TimeInfo timeInfo = timeClient.getTime(inetAddress);
                        // The receive timestamp is the server's clock when the request arrived;
                        // getReturnTime is the local clock when the reply arrived.
                        long returnTime = timeInfo.getMessage().getReceiveTimeStamp().getTime();
                        long diff = returnTime - timeInfo.getReturnTime();
                        // diff is in milliseconds, so this is the gap in whole minutes. For
                        // example, 900 000 ms gives 15. The gap includes network latency.
                        time_diff = (int) Math.abs(diff / (1000 * 60));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    timeClient.close();

                    return time_diff;
                }


                @Override
                protected void onPostExecute(Integer timeDifference) {
                    // The cut-off is 10 minutes: a gap of 9 goes on to the sponsors, and a gap of
                    // 10 blocks the app.
                    if (timeDifference >= 10) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SplashSponsorActivity.this);

                        // On définit le titre de la popup
                        builder.setTitle("Fermeture de l'application");

                        // On ajoute un texte
                        builder.setMessage("L'heure du téléphone est incorrecte, merci de la mettre à jour pour pouvoir utiliser l'application");
                        // Not cancelable, so the back key cannot dismiss it; the only way out is
                        // the button that exits.
                        builder.setCancelable(false);
                        // On ajout le bouton fermer
                        builder.setNeutralButton("Fermer", new AlertDialog.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // Ends the whole process, not just this activity.
                                System.exit(0);
                            }
                        });

                        // On applique nos paramètres et on l'affiche
                        builder.create().show();
                    } else {
                        activeSponsors();
                    }
                }
            }.execute();
        } catch (Exception e) {
            // If the task cannot be created or started, the check is skipped and sponsors load as
            // usual.
            activeSponsors();
        }

    }

    @Override
    protected void onRestart() {
        // This runs on every return after the activity was stopped, not only after the browser,
        // e.g. after the home key; any such return skips the rest of the splash.
        super.onRestart();
        urlClicked = false;
        displayHome();
    }
}
