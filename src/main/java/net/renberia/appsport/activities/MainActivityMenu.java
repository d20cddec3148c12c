/*
 * Runs the app's main screen. On creation it checks connectivity, asks the server for version
 * rules and builds a left sliding menu whose items swap fragments into the content container. It
 * also subscribes to Firebase topics from stored preferences and may jump straight to a news or
 * live fragment named in the launching intent's extras. Every screen change goes through
 * loadFragment, which keeps the current and previous fragment so onBackPressed can choose where to
 * return. A broadcast receiver, registered in onResume and unregistered in onPause, refreshes
 * whichever of the live, lives or home fragments is visible.
 */
package net.renberia.appsport.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

import net.renberia.appsport.APIServices;
import net.renberia.appsport.AssetsPropertyReader;
import net.renberia.appsport.DefaultExceptionHandler;
import net.renberia.appsport.MyAPI;
import net.renberia.appsport.MyResponse;
import net.renberia.appsport.R;
import net.renberia.appsport.fragments.AboutFragment;
import net.renberia.appsport.fragments.CommunityFragment;
import net.renberia.appsport.fragments.CommunityFragmentDetails;
import net.renberia.appsport.fragments.HistoryFragment;
import net.renberia.appsport.fragments.HomeFragment;
import net.renberia.appsport.fragments.LiveFragment;
import net.renberia.appsport.fragments.LivesFragment;
import net.renberia.appsport.fragments.ParametersFragment;
import net.renberia.appsport.interfaces.FragmentInteractionInterface;
import net.renberia.appsport.models.News;
import net.renberia.appsport.models.Versionning;
import net.renberia.appsport.services.APICallback;
import net.renberia.appsport.services.RegistrationIntentService;
import net.renberia.appsport.services.Tools;

import retrofit2.Call;

/**
 * loadFragment is the one method here taken from FragmentInteractionInterface, so any caller
 * holding this activity as that interface can switch the displayed fragment.
 * onNavigationItemSelected satisfies the NavigationView listener.
 */
public class MainActivityMenu extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, FragmentInteractionInterface {
    /*
    Tag des fragments importés:
    "home" => HomeFragment
    "parameters" => ParametersFragment
    "live" => LiveFragment
    "community" => CommunityFragment
    "history" => HistoryFragment
    "community_details" => CommunityFragmentDetails
     */

    public static Versionning currentVersion;

    /**
     * Read from custom.properties in onCreate; ID_Club names the club-wide info topic in
     * subscribe_notifications.
     */
    public String ID_Club;
    /**
     * Also read from custom.properties; it must parse as an integer, because onCreate picks the
     * sport pictogram with Integer.parseInt on it.
     */
    public String ID_Sport;

    /**
     * Static, so it can outlive an activity instance; onCreate replaces it whenever its owner is
     * not the current activity.
     */
    public static ProgressDialog dialog;

    /**
     * Set to the activity in onCreate and used for preferences, property reading and receiver
     * registration; it is null until the first onCreate runs.
     */
    private static Context context;

    /**
     * Request code handed to the Google Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created in onCreate; the hamburger button and every menu item call toggle on it, and
     * onBackPressed closes it first when it is open.
     */
    private SlidingMenu menu;
    /**
     * Only one step of history is kept: loadFragment moves the old current fragment into
     * backFragment before storing the new one.
     */
    private Fragment currentFragment;
    private Fragment backFragment;

    public static int idMatchOnScreen = 0;
    /**
     * Screen width in pixels, filled from the default display's metrics in onCreate.
     */
    public static int widthScreen;

    /**
     * The default shared preferences, which are separate from the "prefs" file that holds
     * NOTIF_COUNT.
     */
    private SharedPreferences myPrefs;
    /**
     * Loaded once per activity instance because of the null check in onCreate.
     */
    private Properties p;

    /**
     * Each fragment is looked up by the tag it was loaded with and handled on its own, so any
     * visible ones are refreshed and hidden ones are skipped.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LiveFragment live_fragment = (LiveFragment) getSupportFragmentManager().findFragmentByTag("live");
            if (live_fragment != null && live_fragment.isVisible()) {
                live_fragment.refresh();
            }

            LivesFragment lives_fragment = (LivesFragment) getSupportFragmentManager().findFragmentByTag("lives");
            if (lives_fragment != null && lives_fragment.isVisible()) {
                lives_fragment.refresh();
            }

            HomeFragment home_fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("home");
            if (home_fragment != null && home_fragment.isVisible()) {
                // Detaching and reattaching in a single transaction makes the home fragment tear
                // down and rebuild its view, which reloads it.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.detach(home_fragment);
                ft.attach(home_fragment);
                ft.commit();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned first because later steps, such as property reading and preference access, go
        // through the static context.
        context = this;

        // Any uncaught exception on any thread is routed to DefaultExceptionHandler from this
        // point on.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Each launch resets the stored notification counter to 0; apply writes it in the
        // background without blocking onCreate.
        SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("NOTIF_COUNT", 0);
        editor.apply();

        /* Test Connexion */
        if (!Tools.AppStatus.getInstance(this).isOnline()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Fermeture de l\'application");
            alertDialog.setMessage("Une connexion internet est nécessaire pour le fonctionnement de l\'application. Celle-ci va être fermée.");
            alertDialog.setCancelable(false);

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Fermer",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });

            alertDialog.show();
        } else {
            // The package info supplies both the installed versionName and the package name sent
            // as the "application" query parameter.
            PackageManager manager = getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            final String versionName = info.versionName;

            // A LinkedHashMap keeps the parameters in insertion order: application first, then
            // plateform.
            HashMap<String, String> queryParams = new LinkedHashMap<>();
            queryParams.put("application", info.packageName);
            queryParams.put("plateform", "android");

            APIServices apiservice = MyAPI.init(this, Versionning.class, "basic");

            Call<MyResponse<Versionning>> dataCall = apiservice.getVersion(queryParams);

            // The listener given to APICallback ends the whole process with System.exit(0) when it
            // is clicked.
            dataCall.enqueue(new APICallback<MyResponse<Versionning>>(MainActivityMenu.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            }) {
                @Override
                public void onSuccess(MyResponse<Versionning> data) {
                    final Versionning version = data.getData();

                    Tools.Version actual_version = new Tools.Version(versionName);
                    Tools.Version min_version = new Tools.Version(version.getMin_version());
                    Tools.Version current_version = new Tools.Version(version.getCurrent_version());

                    /* save current version */
                    MainActivityMenu.currentVersion = version;

                    // Blocking case: when Tools.Version ranks the installed version below the
                    // server minimum, the only button opens the update URL and finishes the
                    // activity. Otherwise a version below current_version gets an optional dialog.
                    // An equal or newer version shows nothing.
                    if (actual_version.compareTo(min_version) == -1) {
                        /* afficher dialog de mise à jour */
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivityMenu.this).create();
                        alertDialog.setTitle("Mise à jour de l\'application");
                        alertDialog.setMessage("Une nouvelle version de l\'application est disponible. Merci de procéder à la mise à jour pour pouvoir utiliser l\'application.");
                        alertDialog.setCancelable(false);

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Mettre à jour",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(version.getUrl_update()));
                                        MainActivityMenu.this.startActivity(browserIntent);
                                        MainActivityMenu.this.finish();

                                    }
                                });

                        alertDialog.show();
                    } else if (actual_version.compareTo(current_version) == -1) {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivityMenu.this);

                        alertDialogBuilder.setTitle("Mise à jour de l\'application");
                        alertDialogBuilder
                                .setMessage("Une nouvelle version de l\'application est disponible. Vous pouvez procéder à la mise à jour de l\'application.")
                                .setCancelable(false)
                                .setPositiveButton("Mettre à jour",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int which) {
                                        // if this button is clicked
                                        dialog.dismiss();
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(version.getUrl_update()));
                                        MainActivityMenu.this.startActivity(browserIntent);
                                        MainActivityMenu.this.finish();

                                    }
                                })
                                .setNegativeButton("Continuer",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int which) {
                                        // if this button is clicked
                                        dialog.dismiss();

                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();

                        alertDialog.show();

                    }
                }
            });

        }

        // This runs on both branches, online or not, and before the version reply arrives, since
        // enqueue returns at once.
        setContentView(R.layout.main_activity_menu);

        // Modifier les infos de la barre de notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            float[] hsv = new float[3];
            Color.colorToHSV(ContextCompat.getColor(this, R.color.colorPrimary), hsv);
            // Scaling the HSV value by 0.7 darkens the primary colour for the status bar; for
            // example, a value of 1.0 becomes 0.7 while hue and saturation stay the same.
            hsv[2] *= 0.7f; // value component
            int color = Color.HSVToColor(hsv);
            window.setStatusBarColor(color);
        }

        // A static dialog left over from an earlier activity instance is replaced, so it is never
        // shown on a window that is gone.
        if (dialog == null || dialog.getOwnerActivity() != this) {
            dialog = Tools.createProgressDialog(this);
            dialog.setOwnerActivity(this);
        }
        // Any exception from show is printed and ignored so that startup carries on.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageButton menuHamburgerButton = (ImageButton) findViewById(R.id.menuHamburgerButton);
        menuHamburgerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // menu is assigned further down in onCreate, but the button can only be clicked
                // after onCreate has finished.
                menu.toggle(true);
            }
        });

        // Configure the SlidingMenu
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setBehindScrollScale((float) 1);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.left_menu);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        widthScreen = displaymetrics.widthPixels;

        // lecture du fichier properties pour récupérer les différents identifiants
        if (p == null) {
            AssetsPropertyReader assetsPropertyReader = new AssetsPropertyReader(context);
            p = assetsPropertyReader.getProperties("custom.properties");
        }
        // getProperty returns null for a missing key, and the parseInt calls on ID_Sport below
        // would then throw NumberFormatException.
        ID_Club = p.getProperty("IDClub");
        ID_Sport = p.getProperty("IDSport");

        // lecture des préférences partagées
        myPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // si l'utilisateur n'a pas encore rempli ses préférences de suivi de matchs
        Set<String> teamsSelected = myPrefs.getStringSet("teamsSelected", null);

        // A missing or empty team selection sends the user to parameters first; otherwise home is
        // shown.
        if (teamsSelected == null || teamsSelected.size() == 0) {
            loadFragment(new ParametersFragment(), "parameters");
        } else {
            loadFragment(new HomeFragment(), "home");
        }

        // Sport 1 shows the rugby pictogram and sport 2 the football one; any other value keeps
        // the layout's default image.
        if (Integer.parseInt(ID_Sport) == 1) {
            ((ImageView) menu.findViewById(R.id.picto_item_menu_1)).setImageResource(R.drawable.ic_picto_rugby);
        } else if (Integer.parseInt(ID_Sport) == 2) {
            ((ImageView) menu.findViewById(R.id.picto_item_menu_1)).setImageResource(R.drawable.ic_picto_foot);
        }

        LinearLayout matchsButton = (LinearLayout) findViewById(R.id.item_menu_1);
        // Matches, lives, history and community all check the team selection at click time, so
        // changes saved since startup are seen. Parameters and about open without that check. Each
        // handler closes the menu after loading.
        matchsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Set<String> teams = myPrefs.getStringSet("teamsSelected", null);
                if (teams == null || teams.size() == 0) {
                    loadFragment(new ParametersFragment(), "parameters");
                } else {
                    loadFragment(new HomeFragment(), "home");
                }

                menu.toggle(true);
            }
        });

        LinearLayout livesButton = (LinearLayout) findViewById(R.id.item_menu_2);
        livesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Set<String> teams = myPrefs.getStringSet("teamsSelected", null);
                if (teams == null || teams.size() == 0) {
                    loadFragment(new ParametersFragment(), "parameters");
                } else {
                    loadFragment(new LivesFragment(), "lives");
                }

                menu.toggle(true);
            }
        });

        LinearLayout historyButton = (LinearLayout) findViewById(R.id.item_menu_3);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Set<String> teams = myPrefs.getStringSet("teamsSelected", null);
                if (teams == null || teams.size() == 0) {
                    loadFragment(new ParametersFragment(), "parameters");
                } else {
                    loadFragment(new HistoryFragment(), "history");
                }

                menu.toggle(true);
            }
        });

        LinearLayout parametersButton = (LinearLayout) findViewById(R.id.item_menu_5);
        parametersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment(new ParametersFragment(), "parameters");
                menu.toggle(true);
            }
        });

        LinearLayout communityButton = (LinearLayout) findViewById(R.id.item_menu_4);
        communityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Set<String> teams = myPrefs.getStringSet("teamsSelected", null);
                if (teams == null || teams.size() == 0) {
                    loadFragment(new ParametersFragment(), "parameters");
                } else {
                    loadFragment(new CommunityFragment(), "community");
                }

                menu.toggle(true);
            }
        });

        LinearLayout aboutButton = (LinearLayout) findViewById(R.id.item_menu_6);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment(new AboutFragment(), "about");
                menu.toggle(true);
            }
        });

        // Enregistrer la notification
        if (checkPlayServices()) {
            // Start IntentService to register this application.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }


        // On regarde s'il y a des données supplémentaires
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String action = b.getString("action");
            if (action != null) {
                if (action.equals("goToFragmentNews")) {
                    int idNotif = Integer.parseInt(b.getString("id_notification"));

                    CommunityFragmentDetails newsDetails = new CommunityFragmentDetails();

                    News n = new News();
                    n.setIDNews(idNotif);

                    newsDetails.setNews(n);

                    loadFragment(newsDetails, "community_details");
                } else if (action.equals("goToFragmentLive")) {
                    String id_match = b.getString("id_match");

                    loadFragment(LiveFragment.newInstance("" + id_match, 2), "live");

                }
            }
        }

        // Topics are subscribed again on every launch from the current preferences.
        subscribe_notifications();

        // The progress dialog is dismissed before onCreate returns, without waiting for the
        // version request.
        dialog.dismiss();

    }

    /**
     * Returns early if either set has never been stored. Each chosen category adds one topic per
     * team; for example, team "12" with notify_score gives "notifications-12-score". notify_info
     * also adds the club-wide "-info" topic plus a "-team" topic for each team. The method only
     * subscribes and removes no topics.
     */
    private void subscribe_notifications() {

        myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> teamsSelected = myPrefs.getStringSet("teamsSelected", null);
        Set<String> notificationsSelected = myPrefs.getStringSet("notificationsSelected", null);

        if (notificationsSelected == null || teamsSelected == null) {
            return;
        }

        if (notificationsSelected.contains("notify_startend")) {
            for (String id : teamsSelected) {
                FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + id + "-startend");
            }
        }

        if (notificationsSelected.contains("notify_score")) {
            for (String id : teamsSelected) {
                FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + id + "-score");
            }
        }

        if (notificationsSelected.contains("notify_other")) {
            for (String id : teamsSelected) {
                FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + id + "-other");
            }
        }

        if (notificationsSelected.contains("notify_info")) {
            FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + ID_Club + "-info");

            for (String id : teamsSelected) {
                FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + id + "-team");
            }
        }

    }

    /**
     * Returns true only on SUCCESS. A resolvable problem shows Google's error dialog and returns
     * false. Anything else logs, finishes the activity and returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i("RENBERIA", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


    /**
     * A null fragment is ignored and leaves the history untouched. The replace uses backName as
     * the tag, which the receiver and onBackPressed later rely on. commit runs asynchronously, but
     * the history fields are updated at once.
     */
    @Override
    public void loadFragment(Fragment f, String backName) {
        if (f != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, f, backName).commit();
            backFragment = currentFragment;
            currentFragment = f;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers for broadcasts whose action is "unique_name", only while the activity is in
        // the foreground; onPause must unregister exactly once to match.
        context.registerReceiver(mMessageReceiver, new IntentFilter("unique_name"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        context.unregisterReceiver(mMessageReceiver);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning false means no navigation item is treated as selected.
        return false;
    }

    @Override
    public void onBackPressed() {

        // Checks run in order: an open menu is closed first, then the current fragment's type
        // decides. In a live view an expanded image closes before the previous fragment is
        // reloaded under its own tag. Home, and parameters with no earlier fragment, fall through
        // to the default back behaviour. News details return to a new community list, and every
        // other case goes home.
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        } else if (currentFragment instanceof LiveFragment) {
            LiveFragment liveFragment = ((LiveFragment) currentFragment);
            if (liveFragment.isImageExpanded()) {
                liveFragment.closeImageExpanded();
            } else {
                loadFragment(backFragment, backFragment.getTag());
            }

        } else if (currentFragment instanceof HomeFragment) {
            super.onBackPressed();
        } else if (currentFragment instanceof ParametersFragment && backFragment == null) {
            super.onBackPressed();
        } else if (currentFragment instanceof CommunityFragmentDetails ) {
            CommunityFragmentDetails fragmentDetails = ((CommunityFragmentDetails) currentFragment);

            if (fragmentDetails.isImageExpanded()) {
                fragmentDetails.closeExpandedImage();
            } else {
                loadFragment(new CommunityFragment(), "comunity");
            }
        } else {
            loadFragment(new HomeFragment(), "home");
        }
    }

    /**
     * Returns the activity that most recently ran onCreate, or null if none has.
     */
    public static Context getContext() {
        return context;
    }

}
