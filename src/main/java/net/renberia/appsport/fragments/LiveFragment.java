/*
 * Shows one match: a header with scores, logos, teams, date and type; the list of match events;
 * and a timeline bar with a cursor and an elapsed-time clock redrawn every second by a Handler.
 * onCreateView loads the match once and starts the clock. onResume calls refresh, which loads the
 * match again, updates the header and the extra-time and penalty views, and restarts the clock
 * when needed. getTimePassed reads the events to work out the elapsed seconds and sets the phase
 * flags that refreshTimer then reads. For status 2, the fragment follows the match and subscribes
 * to its refresh topic while started. It also offers a full-screen image viewer with fade
 * animations.
 */
package net.renberia.appsport.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import net.renberia.appsport.APIServices;
import net.renberia.appsport.AssetsPropertyReader;
import net.renberia.appsport.MyAPI;
import net.renberia.appsport.MyResponse;
import net.renberia.appsport.R;
import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.adapters.EventAdapter;
import net.renberia.appsport.interfaces.FragmentInteractionInterface;
import net.renberia.appsport.models.Event;
import net.renberia.appsport.models.Match;
import net.renberia.appsport.services.APICallback;
import net.renberia.appsport.services.Tools;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class LiveFragment extends Fragment {
    private static final String TAG = "LiveFragment";

    /**
     * Latest match received from the API. Both load paths replace it, and getTimePassed and
     * refreshTimer read it on every tick, so the clock may only start after a successful load.
     */
    private Match details_match;
    /**
     * Events of details_match. The code treats index 0 as the newest event: it compares that entry
     * with "MI_TEMPS" to tell whether play is paused at half time.
     */
    private Event[] list_events_match;

    // Containers
    private LinearLayout loader;
    /**
     * Full-screen viewer inside imageExpandedHolder. It is filled by showImageExpanded, and its
     * holder fades in and out.
     */
    private PhotoView imageExpanded;
    private FrameLayout imageExpandedHolder;

    // Recyclerview
    private RecyclerView eventRecyclerView;
    private EventAdapter mAdapterEvent;

    // Callbacks
    private FragmentInteractionInterface mainActivity;

    // Params
    private boolean isImageExpanded;
    /**
     * Status passed in newInstance. The value 2 enables following the match, the refresh topic
     * subscription and the repeating clock. Other values draw the clock once.
     */
    private int statusMatch;
    private DisplayMetrics metrics;
    /**
     * Loop flag for the clock runnables. A runnable reposts itself only while this is true, so
     * setting it to false ends the loop after the current tick.
     */
    private boolean timerRunning = true;
    private ImageButton imageExpandedClose;

    private String idMatch;
    /**
     * Runs the clock runnables on the thread that created the fragment. onDestroyView clears every
     * pending post.
     */
    Handler timerHandler = new Handler();

    /**
     * Phase flags rebuilt from scratch by each getTimePassed call. They mark half time,
     * second-half restart, extra time, extra-time half time, extra-time restart, end of regulation
     * time and end of match. refreshTimer depends on them for the bar and the clock text.
     */
    private boolean halfBool = false,
            repriseHalf = false,
            prolongation = false,
            repriseProl = false,
            fin = false,
            finTempsRel = false,
            halfProlog = false;
    /**
     * Default shared preferences. They hold the "followedMatchs" string set of match ids already
     * followed.
     */
    private SharedPreferences myPrefs;

    /**
     * The id travels as a String but is parsed with Integer.parseInt in several lifecycle methods,
     * so it must hold digits.
     */
    public static LiveFragment newInstance(String idMatch, int statusMatch) {
        LiveFragment fragment = new LiveFragment();
        Bundle args = new Bundle();
        args.putString("id_match", idMatch);
        args.putInt("status_match", statusMatch);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the display width in a static field of MainActivityMenu. refreshTimer uses it as
        // the full length of the timeline when placing the cursor. The cast needs the context
        // returned by the overridden getContext to be an Activity.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        MainActivityMenu.widthScreen = size.x;
        metrics = getContext().getResources().getDisplayMetrics();
        myPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        if (getArguments() != null) {
            idMatch = getArguments().getString("id_match");
            statusMatch = getArguments().getInt("status_match");
            // Reset to 0 in onDestroyView.
            // idMatch must be numeric, because parseInt throws otherwise.
            MainActivityMenu.idMatchOnScreen = Integer.parseInt(idMatch);

            // Only a status-2 match is followed automatically on opening.
            if(statusMatch == 2) {
                followMatch(idMatch);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscribe to refresh topic, again on each return to the screen
        if(statusMatch == 2) {
            subscribe_topic_refresh(Integer.parseInt(idMatch));
        }
    }

    /**
     * Unsubscribes on every stop, even when onStart subscribed nothing because the status was not
     * 2.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Unsubscribe to refresh topic
        unsubscribe_topic_refresh(Integer.parseInt(idMatch));
    }

    /**
     * Topic names follow "match-<id>-refresh", so match 42 uses "match-42-refresh".
     */
    private void subscribe_topic_refresh(int ID_Match) {
        FirebaseMessaging.getInstance().subscribeToTopic("match-"+ID_Match+"-refresh");
        Log.d(TAG, "Subscribe to topic: "+"match-"+ID_Match+"-refresh");
    }

    private void unsubscribe_topic_refresh(int ID_Match) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("match-"+ID_Match+"-refresh");
        Log.d(TAG, "Unsubscribe from topic: "+"match-"+ID_Match+"-refresh");
    }

    /**
     * Follows a match at most once per device. The id is added to the stored set, and the follow
     * request is sent only when the id was not already there. A repeated visit therefore sends
     * nothing.
     */
    private void followMatch(String ID_match) {
        SharedPreferences.Editor editor = myPrefs.edit();

        // The set is copied first, because the set returned by getStringSet must not be modified
        // in place.
        Set<String> followedMatchs = new HashSet<>(myPrefs.getStringSet("followedMatchs", new HashSet<String>()));
        if (!followedMatchs.contains(ID_match)) {
            followedMatchs.add(ID_match);
            editor.putStringSet("followedMatchs", followedMatchs);
            editor.apply();

            // The server answer is ignored: onSuccess is empty and the error listener is null.
            APIServices apiservice = MyAPI.init(getContext(), Match.class, "basic");
            Call<ResponseBody> call = apiservice.followMatch(Integer.parseInt(ID_match));
            call.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                @Override
                public void onSuccess(ResponseBody data) {}
            });
        }
    }

    /**
     * Inflates the view, wires the close button of the image viewer and sends the first getMatch
     * request. When the answer arrives, it fills the header, builds the event adapter and starts
     * the clock.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        try {
            // Shown and dismissed within this same method, around the inflation and the request
            // setup. A failure to show is only logged.
            MainActivityMenu.dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final View v = inflater.inflate(R.layout.fragment_live, container, false);
        loader = (LinearLayout) v.findViewById(R.id.loader);
        imageExpanded = (PhotoView) v.findViewById(R.id.image_expanded);
        imageExpandedHolder = (FrameLayout) v.findViewById(R.id.image_expanded_holder);
        imageExpandedClose = (ImageButton) v.findViewById(R.id.close_image);

        imageExpandedClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeImageExpanded();
            }
        });

        APIServices apiservice = MyAPI.init(getActivity(), Match.class, "basic");
        loader.setVisibility(View.VISIBLE);
        Call<MyResponse<Match>> call = apiservice.getMatch(Integer.parseInt(idMatch));

        // The runnable reposts itself every second only while timerRunning is true. Clearing it
        // stops the loop after its next tick.
        final Runnable timerRunnable = new Runnable()
        {
            @Override
            public void run() {
                refreshTimer(v);
                if(timerRunning) {
                    timerHandler.postDelayed(this, 1000);
                }
            }
        };

        // The listener given to APICallback only hides the loader, so a failed request does not
        // leave the spinner on screen.
        call.enqueue(new APICallback<MyResponse<Match>>(getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hide loader
                loader.setVisibility(View.GONE);
            }
        }) {
            @Override
            public void onSuccess(MyResponse<Match> data) {
                // The screen may have been left before the answer came: no clock for it.
                if (getView() == null) {
                    return;
                }
                details_match = data.getData();
                loadHeaderInfos(details_match);
                list_events_match = details_match.getEvents();

                // eventRecyclerView is assigned further down in onCreateView. This callback reads
                // it when the answer arrives.
                mAdapterEvent = new EventAdapter(details_match, eventRecyclerView, statusMatch, details_match.getIDTeam2(), details_match.getMyTeamManager(), LiveFragment.this);
                loadDatainRecycler(eventRecyclerView, mAdapterEvent);

                // Timer
                if(statusMatch==2) {
                    // If play is already paused at half time, the loop flag is cleared. The single
                    // post below then draws the paused state once without repeating.
                    if(list_events_match.length != 0 && list_events_match[0].getKeyName().equals("MI_TEMPS")) {
                        timerRunning = false;
                    }
                    timerHandler.postDelayed(timerRunnable, 1000);
                } else {
                    timerRunning = false;
                    // A match that is not live gets one drawing of its final timeline and clock,
                    // one second after loading.
                    timerHandler.postDelayed(timerRunnable, 1000);
                }

                // Hide loader
                loader.setVisibility(View.GONE);
            }
        });
        // The recycler view gets its layout manager here. The adapter is attached later by the
        // load callbacks through loadDatainRecycler.
        eventRecyclerView = (RecyclerView) v.findViewById(R.id.matchs_events);
        RecyclerView.LayoutManager mLayoutManagerEvent = new LinearLayoutManager(getActivity());
        eventRecyclerView.setLayoutManager(mLayoutManagerEvent);

        MainActivityMenu.dialog.dismiss();
        return v;
    }

    /**
     * Redraws the progress bar, the cursor position and the clock text from the elapsed seconds.
     * Phase flags then force fixed states: a full bar at the end, half a bar at a half-time pause,
     * and frozen clock texts.
     */
    private void refreshTimer(View v) {
        // Set progression
        int timer;
        // getTimePassed() runs here first because the flag checks below depend on the flags it
        // sets.
        getTimePassed();
        // The first call refreshes the flags. The value is recomputed below once the flags are
        // current.
        if (!prolongation) {
            // Regulation progress is a percentage of duration*60 seconds: 2700 s of a 90 min
            // match gives 50.
            timer = (int) (((double) (getTimePassed()) / (details_match.getDuration() * 60)) * 100);
        } else {
            // Extra time is measured against 1800 s, two halves of 15 minutes. For a 90 min match
            // at 6300 s: (6300 - 5400) / 1800 × 100 = 50.
            timer = (int) (((double) (getTimePassed()-(details_match.getDuration())*60) / 1800) * 100);
        }
        ((ProgressBar) v.findViewById(R.id.timeline)).setProgress(timer);
        //  évaluation de cette largeur (LayoutParam de la ligne)
        LinearLayout cursor = (LinearLayout) v.findViewById(R.id.timeCursor);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cursor.getLayoutParams();
        //ligne
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, metrics);
        // The cursor's left margin is the played fraction of the screen width minus 4 dp. For
        // example, 1080 px at 50 with 4 dp = 12 px gives 540 - 12 = 528.
        int newWidth = (int)((MainActivityMenu.widthScreen*(timer/(double)100))-px);

        // Caps the margin at the full width when the elapsed time runs past the planned duration,
        // as in added time.
        if (newWidth > (MainActivityMenu.widthScreen - px)) {
            newWidth = (MainActivityMenu.widthScreen - px);
        }

        // An ended match, or regulation time ended without extra time, pins the cursor and the bar
        // to the end.
        if (!fin && !(finTempsRel && !prolongation)) {
            // Match status 3 from the server also pins the bar to 100, whatever the events say.
            if (!(details_match.getIDStatusMatch() == 3)) {
                // During a half-time pause, in regulation or in extra time, the cursor and the bar
                // stay at the midpoint until a restart event is seen.
                if((halfBool && !repriseHalf) || (halfProlog && !repriseProl)) {
                    newWidth = MainActivityMenu.widthScreen / 2 - px;
                    ((ProgressBar) v.findViewById(R.id.timeline)).setProgress(50);
                } else if (repriseProl) {
                    ((ProgressBar) v.findViewById(R.id.timeline)).setProgress(timer);
                }
            } else {
                newWidth = MainActivityMenu.widthScreen - px;
                ((ProgressBar) v.findViewById(R.id.timeline)).setProgress(100);
            }
        } else {
            newWidth = MainActivityMenu.widthScreen - px;
            ((ProgressBar) v.findViewById(R.id.timeline)).setProgress(100);
        }
        params.leftMargin = newWidth;
        cursor.setLayoutParams(params);

        TextView text_date_hour_match = (TextView) v.findViewById(R.id.text_date_jour_match);
        // The elapsed milliseconds are formatted as a UTC time of day, so the value reads as a
        // plain duration with no time-zone offset.
        DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.FRENCH);
        long interval = getTimePassed() * 1000;
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedTime = df.format(interval);

        int mi_temps = details_match.getDuration()/2;
        int duree_prolong = 15;

        // Paused or ended phases show a fixed clock. For a 90 min match these are 45:00 at half
        // time, 90:00 at the end of regulation, 105:00 at the extra-time break and 120:00 at the
        // end of extra time.
        if(halfBool && !prolongation && !repriseHalf){
            text_date_hour_match.setText(mi_temps+":00");
        }else if(fin && !prolongation) {
            text_date_hour_match.setText(details_match.getDuration() + ":00");
        }else if(prolongation && !repriseProl && halfProlog) {
            text_date_hour_match.setText(details_match.getDuration() + duree_prolong + ":00");
        }else if(finTempsRel && !prolongation){
            text_date_hour_match.setText(details_match.getDuration() + ":00");
        }else if(prolongation && fin){
            text_date_hour_match.setText(details_match.getDuration()+30+":00");
        }else{
            // Otherwise hours are folded into minutes. For example, 3725 s formats as "01:02:05"
            // and is shown as 62:05.
            StringTokenizer tokenizer = new StringTokenizer(formattedTime,":");
            int hour = Integer.parseInt(tokenizer.nextToken());
            int min = Integer.parseInt(tokenizer.nextToken());
            int sec = Integer.parseInt(tokenizer.nextToken());

            //Set the date
            text_date_hour_match.setText((hour*60+min)+":"+(sec < 10 ? "0"+sec : sec));
        }
    }

    /**
     * Runs each time the fragment resumes, including the first time after onCreateView. The match
     * is then requested a second time, alongside the first request.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Fills the header from a match. It does nothing when the view no longer exists, so late
     * answers do not touch a destroyed layout.
     */
    private void loadHeaderInfos(Match the_match) {
        View v = getView();
        if(v != null) {
            // Set the score of teams
            TextView text_score_team_1 = (TextView) v.findViewById(R.id.text_score_team_1);
            text_score_team_1.setText(String.valueOf(the_match.getScoreTeam1()));
            TextView text_score_team_2 = (TextView) v.findViewById(R.id.text_score_team_2);
            text_score_team_2.setText(String.valueOf(the_match.getScoreTeam2()));

            ImageView logo_club_team_2= (ImageView) v.findViewById(R.id.logo_club_team_2);

            // load properties
            AssetsPropertyReader assetsPropertyReader = new AssetsPropertyReader(getContext());
            Properties p = assetsPropertyReader.getProperties("custom.properties");

            // The sport id comes from the custom.properties asset. Id 1 and id 2 pick a default
            // logo. Any other id leaves the layout's own images, which Picasso may then replace.
            int sportId = Integer.parseInt(p.getProperty("IDSport"));

            /* Set a default club logo */
            ImageView logo_club_team_1= (ImageView) v.findViewById(R.id.logo_club_team_1);

            if(sportId == 1) {
                logo_club_team_1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_default));
                logo_club_team_2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_default));
            } else if(sportId == 2) {
                logo_club_team_1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_default_foot));
                logo_club_team_2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_default_foot));
            }

            /* Load URL images */
            // Load image of team 1
            if (the_match.getLogoClubTeam1()!=null && !the_match.getLogoClubTeam1().equals("")) {
                // A remote logo is requested only for a non-empty URL. Otherwise the default logo
                // set above stays in place.
                Picasso.with(getContext())
                        .load(the_match.getLogoClubTeam1())
                        .into(logo_club_team_1);
            }
            // Load image of team 2
            if (the_match.getLogoClubTeam2()!=null && !the_match.getLogoClubTeam2().equals("")) {
                Picasso.with(getContext())
                        .load(the_match.getLogoClubTeam2())
                        .into(logo_club_team_2);
            }

            // Set the name of team
            TextView text_name_team_1 = (TextView) v.findViewById(R.id.text_name_team_1);
            if (the_match.getTeam1()!=null) {
                text_name_team_1.setText(the_match.getTeam1());
            } else {
                text_name_team_1.setText("");
            }
            TextView text_name_team_2 = (TextView) v.findViewById(R.id.text_name_team_2);
            if (the_match.getTeam2()!=null) {
                text_name_team_2.setText(the_match.getTeam2());
            } else {
                text_name_team_2.setText("");
            }
            // Set the date of the match
            TextView text_date_hour_match = (TextView) v.findViewById(R.id.text_date_jour_match);

            // The match date is converted from UTC to the Europe/Paris zone. If parsing fails,
            // the_date_match stays null and is still passed to format.
            Date the_date_match = null;
            try {
                the_date_match = Tools.convertDate(the_match.getDate(),"UTC", "Europe/Paris");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // French long form, such as "Le samedi 5 mai 2018 - 20h30".
            SimpleDateFormat format_hour = new SimpleDateFormat("'Le' EEEE d MMMM yyyy '-' HH'h'mm", Locale.FRENCH);

            String date_of_match = format_hour.format(the_date_match);
            text_date_hour_match.setText(date_of_match);

            TextView text_club_team_1 = (TextView) v.findViewById(R.id.text_club_team_1);
            text_club_team_1.setEllipsize(TextUtils.TruncateAt.END);
            text_club_team_1.setMaxLines(2);
            text_club_team_1.setText(the_match.getClubTeam1());

            // Set the club of team 2
            TextView text_club_team_2 = (TextView) v.findViewById(R.id.text_club_team_2);
            text_club_team_2.setEllipsize(TextUtils.TruncateAt.END);
            text_club_team_2.setMaxLines(2);
            text_club_team_2.setText(the_match.getClubTeam2());

            // Set the Number of followers of the match
            TextView text_followers = (TextView) v.findViewById(R.id.text_followers);
            text_followers.setText(the_match.getFollowers()+" e-supporters");

            // Set the type of the match
            String[] typeMatchDay = the_match.getTypeOfMatch().split("\\|");

            // The match type is stored as "kind|day". "Championnat|J5" gives "Championnat - J5",
            // "|J5" gives "J5", "Coupe" gives "Coupe" and an empty string gives "".
            String typeOfMatch = "";
            if(typeMatchDay.length > 0 && typeMatchDay[0].length() > 0) {
                typeOfMatch += typeMatchDay[0];
            }
            if(typeMatchDay.length > 1) {
                if(typeOfMatch.length() > 0) {
                    typeOfMatch += " - ";
                }
                typeOfMatch += typeMatchDay[1];
            }

            TextView text_type_of_match = (TextView) v.findViewById(R.id.text_type_of_match);
            text_type_of_match.setText(typeOfMatch);
        }
    }

    /**
     * Reloads the match. It derives the extra-time and penalty header state from the events,
     * refreshes the header, shows the end-of-match alert, rebuilds the event list and keeps the
     * clock in step.
     */
    public void refresh() {
        APIServices apiservice = MyAPI.init(getActivity(), Match.class, "basic");
        Call<MyResponse<Match>> call = apiservice.getMatch(Integer.parseInt(idMatch));
        loader.setVisibility(View.VISIBLE);
        call.enqueue(new APICallback<MyResponse<Match>>(getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hide loader
                loader.setVisibility(View.GONE);
            }
        }) {
            @Override
            public void onSuccess(MyResponse<Match> data) {
                // The screen may have been left before the answer came.
                if (getView() == null) {
                    return;
                }
                Match match = data.getData();
                // Check if match has started the prolongation
                boolean prolongation = false;
                boolean tirAubut = false;
                // A "DEBUT_DES_TIRS_AU_BUT" event hides the extra-time label even when
                // "DEBUT_DES_PROLONGATIONS" is present. Only the penalty block is then shown.
                for(Event event: match.getEvents()) {
                    if(event.getKeyName().equals("DEBUT_DES_PROLONGATIONS")) {
                        prolongation = true;
                    } else if (event.getKeyName().equals("DEBUT_DES_TIRS_AU_BUT")) {
                        tirAubut = true;
                    }
                }

                // If the match is in prolongation then show the prolongation header
                getView().findViewById(R.id.text_prolongation).setVisibility(prolongation && !tirAubut ? View.VISIBLE : View.GONE);
                getView().findViewById(R.id.tabTab).setVisibility(tirAubut ? View.VISIBLE : View.GONE);

                details_match = match;
                loadHeaderInfos(details_match);

                //si au tir au but, on affiche le score en tirs au but
                if (tirAubut) {
                    // The penalty score is split around the two labels as "( a" and "b )", so the
                    // layout shows "( 3 … 4 )".
                    getView().findViewById(R.id.tabTab).setVisibility(View.VISIBLE);
                    TextView tir_score_1 = (TextView) getView().findViewById(R.id.tir_score_1);
                    tir_score_1.setText("( " + details_match.getTab_score_team_1());
                    TextView tir_score_2 = (TextView) getView().findViewById(R.id.tir_score_2);
                    tir_score_2.setText(details_match.getTab_score_team_2() + " )");
                }

                // Ends a live view once the server reports status 3. The alert cannot be
                // cancelled, and its button leaves for the home screen.
                if (statusMatch == 2 && details_match.getIDStatusMatch() == 3) {
                    showAlert();
                }

                list_events_match = details_match.getEvents();
                // The adapter is rebuilt only after the first load in onCreateView has created
                // one.
                if (mAdapterEvent != null) {
                    mAdapterEvent = new EventAdapter(details_match, eventRecyclerView, statusMatch, details_match.getIDTeam2(), details_match.getMyTeamManager(), LiveFragment.this);
                    loadDatainRecycler(eventRecyclerView, mAdapterEvent);
                }

                final View v = getView();

                if(statusMatch==2) {
                    // Restarts the repeating clock when it was stopped and play is no longer at
                    // half time. This covers a match that resumed after the pause. A running
                    // clock, or one paused at half time, just gets one immediate redraw.
                    if (!timerRunning && !list_events_match[0].getKeyName().equals("MI_TEMPS")) {
                        timerRunning = true;
                        final Runnable timerRunnable = new Runnable()
                        {
                            @Override
                            public void run() {
                                refreshTimer(v);
                                if(timerRunning) {
                                    timerHandler.postDelayed(this, 1000);
                                }
                            }
                        };
                        timerHandler.postDelayed(timerRunnable, 1000);
                    }else{
                        refreshTimer(v);
                    }
                }

                // Hide loader
                loader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Its only action navigates through the activity interface set in onAttach. It therefore needs
     * the fragment to be attached when OK is pressed.
     */
    private void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Merci pour votre participation et à bientôt pour une nouvelle rencontre")
                .setTitle("Fin de Match")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mainActivity.loadFragment(new HomeFragment(), "home");
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Replaces any adapter already attached, so each reload rebuilds the whole event list.
     */
    private void loadDatainRecycler(RecyclerView recyclerView, EventAdapter mAdapter) {
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * The host must implement FragmentInteractionInterface, otherwise attaching fails at once. The
     * reference is dropped in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionInterface) {
            mainActivity = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentInteractionInterface");
        }
    }

    /**
     * Also removes the pending clock posts, so no runnable redraws the old view. timerRunning
     * keeps its value, which refresh reads later.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The clock of the view that goes stops with it.
        timerHandler.removeCallbacksAndMessages(null);
        MainActivityMenu.idMatchOnScreen = 0;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    /**
     * Returns the seconds played as (now - start of the current segment + minutes played before
     * that segment) / 1000. Events are walked from the last index down to 0, so entries nearer
     * index 0 override older ones. A 90 min match restarted 10 minutes ago gives (600000 + 45 ×
     * 60000) / 1000 = 3300 s, shown as 55:00.
     */
    private long getTimePassed() {
        // init booleans
        halfProlog = false;
        finTempsRel = false;
        fin = false;
        repriseProl = false;
        prolongation = false;
        repriseHalf = false;
        halfBool = false;

        // variables
        int mi_temps = details_match.getDuration()/2;
        int duree_prolong = 15;
        long now=0;
        try {
            // The current time is converted from the device zone to UTC. If that conversion
            // throws, now stays 0.
            now = Tools.convertDate(new Date(),TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long debut=0;
        long addTime=0;

        // On lit la liste à l 'envers pour avoir le dernier evenement (Temps additionnel)
        for (int i=details_match.getEvents().length-1; i>=0; i--) {
            // Each event date is converted from UTC to the device zone in a local variable. If
            // conversion fails, the raw event date is used.
            Event e = details_match.getEvents()[i];
            // Converted here, not in the event, which would be shifted again on each call.
            Date date = e.getDate();
            try {
                date = Tools.convertDate(e.getDate(),TimeZone.getTimeZone("UTC").getID(), TimeZone.getDefault().getID());
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            if (e.getKeyName().equals("DEBUT_DE_MATCH")) {
                debut = date.getTime();
            }else if(e.getKeyName().equals("MI_TEMPS") && !prolongation){
                halfBool=true;
            }else if(halfBool && e.getKeyName().equals("REPRISE") && !prolongation){
                repriseHalf=true;
                debut = date.getTime();
                // The second half starts counting at half the duration, so 45 minutes already
                // played for a 90 min match.
                addTime = 1000*60*mi_temps;
            }else if(e.getKeyName().equals("DEBUT_DES_PROLONGATIONS")) {
                prolongation=true;
                debut = date.getTime();
                // Extra time starts counting from the full regulation duration.
                addTime = 1000*60*details_match.getDuration();
            }else if(e.getKeyName().equals("FIN_DU_TEMPS_REGLEMENTAIRE")) {
                finTempsRel=true;
            }else if(prolongation && e.getKeyName().equals("MI_TEMPS") && !repriseProl) {
                halfProlog = true;
            }else if(prolongation && e.getKeyName().equals("REPRISE") && halfBool && !repriseProl) {
                repriseProl=true;
                debut = date.getTime();
                addTime =1000*60*(details_match.getDuration()+duree_prolong);
            }else if(e.getKeyName().equals("FIN_DE_MATCH") || e.getKeyName().equals("FIN_DES_PROLONGATIONS")) {
                fin = true;
            }
        }
        // With no start event, debut stays 0 and the result is the current time counted from the
        // epoch.
        long duree = now - debut;
        duree += addTime;
        Log.e("debut", "" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(debut)));
        Log.e("now", "" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(now)));
        return duree/1000;
    }

    /**
     * Ignores a null bitmap and calls made while the image is already marked open. The flag is set
     * only when the 500 ms fade-in ends.
     */
    public void showImageExpanded(Bitmap bitmap) {
        if(!isImageExpanded && bitmap != null) {
            imageExpanded.setImageBitmap(bitmap);

            imageExpandedHolder.setVisibility(View.VISIBLE);
            imageExpandedHolder.animate().setDuration(500).alpha(1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    isImageExpanded = true;
                    imageExpandedHolder.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Works only once the fade-in has finished. The holder is hidden after the 500 ms fade-out,
     * and only then is the flag cleared.
     */
    public void closeImageExpanded() {
        if(isImageExpanded) {
            imageExpandedHolder.animate().setDuration(500).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    isImageExpanded = false;
                    imageExpandedHolder.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Lets the host check whether the viewer is open, for example to close it instead of leaving
     * the screen.
     */
    public boolean isImageExpanded() {
        return isImageExpanded;
    }

    /**
     * Every getContext call in this class returns MainActivityMenu's context rather than the
     * fragment's host. That context is used for inflation-free work such as preferences, Picasso,
     * the API and dialogs.
     */
    @Override
    public Context getContext() {
        return MainActivityMenu.getContext();
    }

    /**
     * Both helpers need the view created, because loader is set in onCreateView.
     */
    public void showLoader() { loader.setVisibility(View.VISIBLE); }

    public void hideLoader() { loader.setVisibility(View.GONE); }
}
