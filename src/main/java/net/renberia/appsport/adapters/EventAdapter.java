/*
 * Fills the live-match event feed of a RecyclerView with one row per Event, using a right-hand
 * layout for events of the second team and a left-hand layout for all other events.
 * onCreateViewHolder loads the context, the default preferences and the four sets of event IDs the
 * user already reacted to, and onBindViewHolder relies on those fields when it fills a row and
 * attaches its click listeners. The like, applause, insult and share groups act only while
 * statusMatch is 2, the live state; otherwise they show an alert. Each reaction updates the row
 * and the matching preference set, then enqueues a call built by MyAPI; sharing also uploads a
 * JPEG of the row and hands a link to Tools.shareImage. The adapter-wide indexes indexSelected,
 * indexApplaused and indexInsulted hold -1 when no panel of their kind is open.
 */
package net.renberia.appsport.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

import net.renberia.appsport.APIServices;
import net.renberia.appsport.AssetsPropertyReader;
import net.renberia.appsport.MyAPI;
import net.renberia.appsport.R;
import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.fragments.LiveFragment;
import net.renberia.appsport.models.ApplicationInfo;
import net.renberia.appsport.models.Event;
import net.renberia.appsport.models.Match;
import net.renberia.appsport.services.APICallback;
import net.renberia.appsport.services.Tools;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Adapter to fill the event meetings list.
 */
public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType and used by onCreateViewHolder to choose the left or
     * the right row layout; the applause and insult panels also use them to pick their slide
     * direction.
     */
    private static final int LEFT_TYPE = 1;
    private static final int RIGHT_TYPE = 2;
    /**
     * Events shown, one row per element in array order; set by the constructor from the match and
     * replaced by refresh.
     */
    private Event[] mDataset;
    /**
     * Team ID whose events go on the right-hand layout; every other team ID, including 0, goes on
     * the left.
     */
    private int ID_Team_2;
    private Match match;
    private RecyclerView eventsRecyclerView;
    /**
     * Match status fixed when the adapter is built; 2 enables the reactions, and any other value
     * makes onCreateViewHolder clear the share record of this match.
     */
    private int statusMatch;
    /**
     * Adapter position of the row whose like/dislike panel was last opened, or -1 when none;
     * shared by every row's like listener.
     */
    private int indexSelected = -1;
    /**
     * Position of the row with a running applause window, or -1; while it is set no other row can
     * start one, and the delayed runnable resets it after 7 seconds.
     */
    private int indexApplaused = -1;
    private int indexInsulted = -1;
    /**
     * Cached copies of the preference string sets, holding event IDs written as decimal strings;
     * reloaded each time a holder is created and replaced by the save methods after each write.
     */
    private Set<String> eventsLiked;
    private Set<String> eventsUnliked;
    private Set<String> eventsApplaused;
    private Set<String> eventsInsulted;
    /**
     * Both are assigned in onCreateViewHolder, not in the constructor, so every method that uses
     * them relies on at least one holder having been created first.
     */
    private SharedPreferences myPrefs;
    private Context context;
    /**
     * Team ID compared with each event's team to choose the picto background color for rows whose
     * background_color flag is 1.
     */
    private int My_Team_Manager; //my team
    /**
     * Maximum number of distinct events the user may share for one match; share compares it with
     * the size of the stored set for that match.
     */
    public static int NB_SHARE_MATCH = 3;
    /**
     * Fragment that shows and hides the loader during a share and displays the enlarged image of
     * an event.
     */
    private LiveFragment liveFragment;

    /**
     * Drawables for the floating insult icons; the picto tap handler picks one of the six at
     * random.
     */
    public static final int[] PICTOS_INSULT = new int[]{R.drawable.sweet_words_red_01, R.drawable.sweet_words_red_02, R.drawable.sweet_words_red_03, R.drawable.sweet_words_red_04, R.drawable.sweet_words_red_05, R.drawable.sweet_words_red_06};

    /**
     * Takes the event array from the match itself, so the match and the dataset start out in step
     * until refresh replaces the array.
     */
    public EventAdapter(Match match, RecyclerView eventsRecyclerView, int statusMatch, int ID_Team_2, int My_Team_Manager, LiveFragment fragment) {
        this.match = match;
        this.mDataset = match.getEvents();
        this.ID_Team_2 = ID_Team_2;
        this.My_Team_Manager = My_Team_Manager;
        this.eventsRecyclerView = eventsRecyclerView;
        this.statusMatch = statusMatch;
        this.liveFragment = fragment;
    }

    /**
     * Chooses the layout by team: an event whose team equals ID_Team_2 gets RIGHT_TYPE, anything
     * else LEFT_TYPE.
     */
    @Override
    public int getItemViewType(int position) {
        Event tmp_event = mDataset[position];
        //team 2 = RIGHT side
        return (tmp_event.getIDTeam() == ID_Team_2) ? RIGHT_TYPE : LEFT_TYPE;
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    /**
     * Swaps in a new array and rebinds every row; the open-panel indexes keep their values across
     * the swap.
     */
    public void refresh(Event[] data) {
        mDataset = data;
        notifyDataSetChanged();
    }

    /**
     * Besides inflating the row, this method refreshes the shared context, preferences and
     * reaction sets, so a new holder always starts from the latest stored reactions.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = MainActivityMenu.getContext();
        myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Load the events already reacted to
        eventsLiked = myPrefs.getStringSet("eventsLiked", new HashSet<String>());
        eventsUnliked = myPrefs.getStringSet("eventsUnliked", new HashSet<String>());
        eventsApplaused = myPrefs.getStringSet("eventsApplaused", new HashSet<String>());
        eventsInsulted = myPrefs.getStringSet("eventsInsulted", new HashSet<String>());
        View v;
        if (viewType == RIGHT_TYPE) {
            v = LayoutInflater.from(context)
                    .inflate(R.layout.item_live_event_right, parent, false);
        } else {
            v = LayoutInflater.from(context)
                    .inflate(R.layout.item_live_event_left, parent, false);
        }
        // not live: clean the share record of this match
        if (statusMatch != 2) {
            // The share record key is "match_" followed by the match ID; removing it once the
            // match is no longer live resets the per-match share count kept by share.
            Set<String> shared = myPrefs.getStringSet("match_" + match.getIDMatch(), null);
            if (shared != null) { // clean it
                myPrefs.edit().remove("match_" + match.getIDMatch()).apply();
            }
        }
        return new ViewHolder(v);
    }

    /**
     * Fills one row and attaches fresh listeners on every bind, since holders are recycled; the
     * listeners capture this event, this holder and this position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder generic_holder, int position) {
        final Event event = mDataset[position];
        final ViewHolder holder = (ViewHolder) generic_holder;
        // Panels are hidden and the row shown at the start because a recycled holder may still
        // carry a panel that was open for another event.
        holder.like_dislike.setVisibility(View.GONE);
        holder.applause.setVisibility(View.GONE);
        holder.row.setVisibility(View.VISIBLE);

        // Load image
        if (mDataset[position].getHasImage()) {
            holder.imageHolder.setVisibility(View.VISIBLE);
            // The path "not_found" shows the local placeholder without any network request.
            if (mDataset[position].getPathImage().equalsIgnoreCase("not_found")) {
                holder.image_event.setImageResource(R.drawable.not_found);
            } else {
                // The loader stays visible until Picasso reports success or failure in the
                // callback below.
                holder.imageLoader.setVisibility(View.VISIBLE);

                // Any failed load falls back to the same not_found drawable used above.
                RequestCreator request = Picasso.with(context)
                        .load(mDataset[position].getPathImage())
                        .error(R.drawable.not_found);

                //no cache for images from a live
                if (match.getIDStatusMatch() == 2) {
                    // For a live match (status 2) Picasso neither reads nor writes its memory
                    // cache, so a replaced image at the same path is fetched again on each bind.
                    request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
                }

                // The zoom listener is only set once the image has loaded, so tapping an image
                // that never loaded does nothing here.
                request.into(holder.image_event, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.imageLoader.setVisibility(View.GONE);
                        holder.image_event.setVisibility(View.VISIBLE);
                        holder.image_event.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The bitmap is taken from the drawable currently shown in the
                                // ImageView, not downloaded again, and is passed to the fragment
                                // for the enlarged view.
                                Bitmap bitmap = ((BitmapDrawable) holder.image_event.getDrawable()).getBitmap();
                                zoomImage(bitmap);
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // On error only the loader is hidden; the image view keeps the error
                        // drawable set on the request.
                        holder.imageLoader.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            holder.imageHolder.setVisibility(View.GONE);
        }

        // Like
        holder.group_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside the live state every tap only shows the alert; inside it, a tap either
                // closes the open panel or tries to open one on this row.
                if (statusMatch == 2) {
                    if (indexSelected != -1) {
                        // indexSelected marks the single row whose like/dislike panel is open. Any
                        // tap on a like group while one is open closes that one instead of opening
                        // a new one. A row scrolled off screen has no holder here, and is rebound
                        // closed.
                        RecyclerView.ViewHolder holder_old = eventsRecyclerView.findViewHolderForAdapterPosition(indexSelected);
                        if (holder_old != null) {
                            View v_old = holder_old.itemView;
                            LinearLayout like_old = (LinearLayout) v_old.findViewById(R.id.like_dislike);
                            LinearLayout row_old = (LinearLayout) v_old.findViewById(R.id.row);
                            FrameLayout img_old = (FrameLayout) v_old.findViewById(R.id.imageHolder);
                            like_old.setVisibility(View.GONE);
                            row_old.setVisibility(View.VISIBLE);
                            if (mDataset[indexSelected].getHasImage()) {
                                img_old.setVisibility(View.VISIBLE);
                            }
                        } else {
                            notifyItemChanged(indexSelected);
                        }
                        indexSelected = -1;
                    } else {
                        // The panel opens only if the event is in neither the liked nor the
                        // unliked set, so each event can get at most one of the two reactions from
                        // this device.
                        if (eventsLiked != null && !eventsLiked.contains(String.valueOf(event.getIDEvent())) && eventsUnliked != null && !eventsUnliked.contains(String.valueOf(event.getIDEvent()))) {
                            // The panel is given the combined height of the text row and, when
                            // present, the image, so the row keeps its size while the panel
                            // replaces both.
                            int height = holder.row.getHeight();
                            if (event.getHasImage()) {
                                height += holder.image_event.getHeight();
                            }
                            holder.row.setVisibility(View.GONE);
                            holder.imageHolder.setVisibility(View.GONE);
                            LinearLayout.LayoutParams params_bis = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            params_bis.height = height;
                            holder.like_dislike.setLayoutParams(params_bis);
                            holder.like_dislike.setVisibility(View.VISIBLE);
                        }
                        // The position is recorded even when the event was already reacted to and
                        // nothing opened, so the next tap on any like group goes through the
                        // closing branch.
                        indexSelected = position;
                    }
                } else { // normal display
                    showAlertNonLive();
                }
            }
        });

        // share
        holder.group_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (statusMatch == 2) {
                    // The picto background view is passed to share, which captures it as the image
                    // uploaded with the share.
                    share(event, holder.background_picto);
                } else {
                    showAlertNonLive();
                }
            }
        });

        // applause
        holder.group_applause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (statusMatch == 2) {
                    // Applause starts only if the event is not yet applauded in the cached set,
                    // has not been insulted according to the stored preferences, and no other
                    // applause window is running.
                    if (eventsApplaused != null && !eventsApplaused.contains(String.valueOf(event.getIDEvent())) && !hasAlreadyInsulted(event.getIDEvent()) && indexApplaused == -1) {
                        indexApplaused = position;
                        // Width and height are copied from the row so the applause panel fills
                        // exactly the space of the row and its image.
                        int height = holder.row.getHeight();
                        if (event.getHasImage()) {
                            height += holder.image_event.getHeight();
                        }
                        int width = holder.row.getWidth();
                        LinearLayout.LayoutParams params_bis = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params_bis.height = height;
                        params_bis.width = width;
                        holder.applause.setLayoutParams(params_bis);
                        holder.imageHolder.setVisibility(View.GONE);
                        //applause
                        if (holder.getItemViewType() == RIGHT_TYPE) {
                            // Right-hand rows slide the row out to the right and the panel in from
                            // the left; the runnable below runs the reverse slide when the window
                            // ends.
                            leftToright(holder.row, holder.applause, width);
                            // After 7000 ms, the same duration as the progress bar, the window
                            // closes: the index is freed, a non-zero tap count is saved and sent,
                            // and the row slides back.
                            holder.applause.postDelayed(new Runnable() {
                                public void run() {
                                    indexApplaused = -1;
                                    String clap_counter = holder.text_counter_clap.getText().toString();
                                    // A count of zero sends nothing and leaves the event unmarked,
                                    // so the user can open the applause window again later.
                                    if (Integer.parseInt(clap_counter) > 0) { // new
                                        saveEventsApplause(event.getIDEvent());
                                        closeApplause(clap_counter, event);
                                        // The shown total adds the taps to the count the event had
                                        // when loaded; with 12 stored applause and 5 taps the
                                        // counter reads 17.
                                        int counter = event.getApplause() + Integer.parseInt(clap_counter);
                                        holder.text_applause_counter.setText("" + counter);
                                        holder.picto_applause.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.applause_green));
                                    }
                                    // The width is read again because the row may have been
                                    // measured differently by the time the window ends.
                                    int width = holder.row.getWidth();
                                    rightToleft(holder.applause, holder.row, width);
                                    if (event.getHasImage()) {
                                        holder.imageHolder.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, 7000L);
                        } else {
                            // Left-hand rows use the mirrored slides: out to the left, panel in
                            // from the right, and back the other way when the window closes.
                            rightToleft(holder.row, holder.applause, width);
                            holder.applause.postDelayed(new Runnable() {
                                public void run() {
                                    indexApplaused = -1;
                                    String clap_counter = holder.text_counter_clap.getText().toString();
                                    if (Integer.parseInt(clap_counter) > 0) { // new
                                        saveEventsApplause(event.getIDEvent());
                                        closeApplause(clap_counter, event);
                                        int counter = event.getApplause() + Integer.parseInt(clap_counter);
                                        holder.text_applause_counter.setText("" + counter);
                                        holder.picto_applause.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.applause_green));
                                    }
                                    int width = holder.row.getWidth();
                                    leftToright(holder.applause, holder.row, width);
                                    if (event.getHasImage()) {
                                        holder.imageHolder.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, 7000L);
                        }
                        // The WebView background is made transparent before the local looping
                        // asset loads.
                        holder.loop_gif.setBackgroundColor(Color.TRANSPARENT);
                        holder.loop_gif.loadUrl("file:///android_asset/loop_applause.html");
                        // The tap counter must start at "0" before any tap, because the tap
                        // handler parses this text as an integer.
                        holder.text_counter_clap.setText("0");
                        // progressbar
                        ProgressBarAnimation anim = new ProgressBarAnimation(holder.progress_applause, 0, 100);
                        // The progress bar fills from 0 to 100 over the same 7000 ms as the
                        // delayed close, showing how much of the window remains.
                        anim.setDuration(7000L);
                        holder.progress_applause.startAnimation(anim);
                        // display icons
                        holder.picto_clap.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each tap adds one to the on-screen counter, which is the only
                                // place the count is kept until the window closes and reads it
                                // back.
                                int counter = Integer.parseInt(holder.text_counter_clap.getText().toString());
                                counter++;
                                holder.text_counter_clap.setText(String.valueOf(counter));
                                RelativeLayout.LayoutParams imParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // Converts 20 dp to pixels for the floating icon; on a screen with
                                // density 2.0 this gives 40 pixels.
                                float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
                                imParams.width = (int) pixels;
                                imParams.height = (int) pixels;
                                imParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                // green icon
                                ImageView imGreen = new ImageView(context);
                                imGreen.setImageResource(R.drawable.applause_dark_green);
                                holder.clap_part.addView(imGreen, imParams);
                                // The parameters are read back after addView and cast to the
                                // FrameLayout type of clap_part, so the gravity here centers the
                                // icon inside that frame.
                                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) imGreen.getLayoutParams();
                                p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                                imGreen.setLayoutParams(p);
                                // Each tap adds one more icon view to clap_part and starts its own
                                // rise-and-fade animation.
                                clap(imGreen);
                            }
                        });
                    }
                } else { // normal display
                    showAlertNonLive();
                }
            }
        });

        // insult
        holder.group_insult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (statusMatch == 2) {
                    // Mirrors the applause rule: the insult window opens only for an event not yet
                    // insulted, not already applauded per the preferences, and with no other
                    // insult window running.
                    if (eventsInsulted != null && !eventsInsulted.contains(String.valueOf(event.getIDEvent())) && !hasAlreadyApplause(event.getIDEvent()) && indexInsulted == -1) {
                        indexInsulted = position;
                        int height = holder.row.getHeight();
                        if (event.getHasImage()) {
                            height += holder.image_event.getHeight();
                        }
                        int width = holder.row.getWidth();
                        LinearLayout.LayoutParams params_bis = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params_bis.height = height;
                        params_bis.width = width;
                        holder.sweet_words.setLayoutParams(params_bis);
                        holder.imageHolder.setVisibility(View.GONE);
                        //insult
                        if (holder.getItemViewType() == RIGHT_TYPE) {
                            // Right-hand rows slide the row out to the right and the insult panel
                            // in from the left, and the runnable reverses this after 7000 ms.
                            leftToright(holder.row, holder.sweet_words, width);
                            holder.sweet_words.postDelayed(new Runnable() {
                                public void run() {
                                    indexInsulted = -1;
                                    String insult_counter = holder.text_counter_insult.getText().toString();
                                    // A zero count sends nothing, so the event stays unmarked and
                                    // the window can be opened again.
                                    if (Integer.parseInt(insult_counter) > 0) { // new
                                        saveEventsInsults(event.getIDEvent());
                                        closeInsult(insult_counter, event);
                                        // The shown total is the loaded sweet-words count plus the
                                        // taps; 3 stored and 4 taps show 7.
                                        int counter = event.getSweetWords() + Integer.parseInt(insult_counter);
                                        holder.text_insult_counter.setText("" + counter);
                                        holder.picto_sweet_words.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sweet_words_red));
                                    }
                                    int width = holder.row.getWidth();
                                    rightToleft(holder.sweet_words, holder.row, width);
                                    if (event.getHasImage()) {
                                        holder.imageHolder.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, 7000L);
                        } else {
                            // Left-hand rows use the mirrored slide directions for opening and
                            // closing the insult panel.
                            rightToleft(holder.row, holder.sweet_words, width);
                            holder.sweet_words.postDelayed(new Runnable() {
                                public void run() {
                                    indexInsulted = -1;
                                    String insult_counter = holder.text_counter_insult.getText().toString();
                                    if (Integer.parseInt(insult_counter) > 0) { // new
                                        saveEventsInsults(event.getIDEvent());
                                        closeInsult(insult_counter, event);
                                        int counter = event.getSweetWords() + Integer.parseInt(insult_counter);
                                        holder.text_insult_counter.setText("" + counter);
                                        holder.picto_sweet_words.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sweet_words_red));
                                    }
                                    int width = holder.row.getWidth();
                                    leftToright(holder.sweet_words, holder.row, width);
                                    if (event.getHasImage()) {
                                        holder.imageHolder.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, 7000L);
                        }
                        // Clearing the WebView background lets the row colors show through the
                        // looping asset page.
                        holder.loop_gif_insult.setBackgroundColor(Color.TRANSPARENT);
                        holder.loop_gif_insult.loadUrl("file:///android_asset/loop_insult.html");
                        // Reset to "0" so the tap handler can parse the counter from the first
                        // tap.
                        holder.text_counter_insult.setText("0");
                        // progressbar
                        ProgressBarAnimation anim = new ProgressBarAnimation(holder.progress_insult, 0, 100);
                        // Same 7000 ms as the delayed close, so the bar reaches 100 when the
                        // window ends.
                        anim.setDuration(7000L);
                        holder.progress_insult.startAnimation(anim);
                        // display icons
                        holder.picto_insult.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each tap increments the on-screen insult count, which the
                                // delayed runnable later reads back and sends.
                                int counter = Integer.parseInt(holder.text_counter_insult.getText().toString());
                                counter++;
                                holder.text_counter_insult.setText(String.valueOf(counter));
                                RelativeLayout.LayoutParams imParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
                                imParams.width = (int) pixels;
                                imParams.height = (int) pixels;
                                imParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                //random picto
                                int randomPicto = PICTOS_INSULT[(int) (Math.random() * 20 % PICTOS_INSULT.length)];
                                // pictos
                                ImageView imPicto = new ImageView(context);
                                // randomPicto comes from Math.random() * 20, a value in [0, 20),
                                // taken modulo the six entries and cast to int, so the index is
                                // always 0 to 5.
                                imPicto.setImageResource(randomPicto);
                                holder.clap_part_insult.addView(imPicto, imParams);
                                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) imPicto.getLayoutParams();
                                p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                                imPicto.setLayoutParams(p);
                                // The new count is passed along so that successive taps follow
                                // different horizontal paths.
                                insult(imPicto, counter);
                            }
                        });
                    }
                } else { // normal display
                    showAlertNonLive();
                }
            }
        });

        // pictos
        int IDSport = Integer.parseInt(new AssetsPropertyReader(context).getProperties("custom.properties").getProperty("IDSport"));
        // The sport ID is read from custom.properties on every bind and joined to the event key to
        // name the picto drawable.
        if (mDataset[position].getKeyName() != null) {
            // The drawable name is the lower-cased key name, an underscore and the sport ID; key
            // "GOAL" with sport 3 looks up a drawable named goal_3.
            int resourceId = context.getResources().getIdentifier(mDataset[position].getKeyName().toLowerCase() + "_" + IDSport, "drawable", context.getPackageName());
            holder.picto_event.setImageResource(resourceId);
        }

        // display for INFO
        if ("INFORMATION".equals(event.getKeyName()) && event.getIDTeam() == 0) {
            // Information rows without a team use the information picto on white backgrounds,
            // overriding the picto set just above.
            holder.text_time_event.setTextColor(ContextCompat.getColor(context, R.color.colorTextTime));
            holder.picto_event.setImageResource(R.drawable.information_1);
            holder.background_picto.setBackgroundResource(android.R.color.white);
            holder.background_comment.setBackgroundResource(android.R.color.white);
        } else {
            // display for user manager only
            if (mDataset[position].getBackground_color() == 1) {
                // Rows flagged with background_color 1 color the picto green for the manager's
                // team and in the not-like color for any other positive team ID; with team 0 or
                // less no picto color is set.
                holder.background_comment.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                if (mDataset[position].getIDTeam() == My_Team_Manager) {
                    holder.background_picto.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGreenText));
                    holder.text_time_event.setTextColor(ContextCompat.getColor(context, R.color.white));
                } else if (mDataset[position].getIDTeam() != My_Team_Manager && mDataset[position].getIDTeam() > 0) {
                    holder.background_picto.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTextNotLike));
                    holder.text_time_event.setTextColor(ContextCompat.getColor(context, R.color.white));
                }
            } else if (mDataset[position].getInfo_temps() == 1) { // Mi-Temps
                // Rows with info_temps 1 use the half-time color on both backgrounds.
                holder.background_picto.setBackgroundColor(ContextCompat.getColor(context, R.color.colorMiTemps));
                holder.background_comment.setBackgroundColor(ContextCompat.getColor(context, R.color.colorMiTemps));
                holder.text_time_event.setTextColor(ContextCompat.getColor(context, R.color.colorTextTime));
            } else {
                // Every other row resets both backgrounds to white, which also clears colors left
                // by a previous bind of this recycled holder.
                holder.background_picto.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                holder.text_time_event.setTextColor(ContextCompat.getColor(context, R.color.colorTextTime));
                holder.background_comment.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }
        }


        holder.text_time_event.setText(event.getChrono());

        // The star is shown only for highlighted events and hidden otherwise, so recycled rows
        // never keep a stale star.
        holder.star.setVisibility(event.isHighlighted() ? View.VISIBLE : View.GONE);

        String eventName = mDataset[position].getName();
        // The player is appended only when present and non-empty, giving "Name : Player";
        // otherwise the event name is shown alone.
        if (mDataset[position].getPlayer() != null && !mDataset[position].getPlayer().equals("")) {
            eventName = eventName + " : " + mDataset[position].getPlayer();
        }
        holder.text_name_event.setText(eventName);
        holder.text_comment_event.setText(mDataset[position].getComment());
        // All four counters show the values loaded with the event; the reaction handlers later
        // raise them on screen without changing the event.
        holder.text_like_counter.setText("" + mDataset[position].getLikeCounter());
        holder.text_not_like_counter.setText("" + mDataset[position].getNotLikeCounter());
        holder.text_applause_counter.setText("" + mDataset[position].getApplause());
        holder.text_insult_counter.setText("" + mDataset[position].getSweetWords());
        // Check if already liked
        if (eventsLiked != null && eventsLiked.contains(String.valueOf(event.getIDEvent()))) {
            // An event already in the liked set gets the user icon and no new like listener in
            // this bind.
            holder.picto_like.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.encourager_user));
        } else {
            holder.picto_like.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.encourager));
            // The like button inside the panel is wired only for events not yet liked; it does not
            // check the match status because the panel only opens while live.
            holder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ID is stored locally first, so the icon and the next panel check reflect
                    // the like even if the server call fails.
                    saveEventsLike(event.getIDEvent());
                    jump(holder.picto_like);
                    holder.picto_like.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.encourager_user));
                    holder.like_dislike.setVisibility(View.GONE);
                    holder.row.setVisibility(View.VISIBLE);
                    if (event.getHasImage()) {
                        holder.imageHolder.setVisibility(View.VISIBLE);
                    }
                    // The displayed count is the loaded count plus one, e.g. 4 becomes 5; the
                    // Event object itself keeps 4.
                    int counter = event.getLikeCounter() + 1;
                    holder.text_like_counter.setText("" + counter);
                    // When offline a dialog is shown, but the call below is still enqueued.
                    if (!Tools.AppStatus.getInstance(context).isOnline()) {
                        Tools.showDialog(context);
                    }

                    // The success handler is empty, so the result of the like call is not used by
                    // this adapter.
                    APIServices apiservice = MyAPI.init(context, Event.class, "basic");
                    Call<ResponseBody> call = apiservice.likeEvents(event.getIDEvent());
                    call.enqueue(new APICallback<ResponseBody>(context, null) {
                        public void onSuccess(ResponseBody data) {
                        }
                    });
                    // Clearing the index here means the next tap on a like group opens a panel
                    // instead of closing one.
                    indexSelected = -1;
                }
            });
        }
        // Check if not already disliked
        if (eventsUnliked != null && eventsUnliked.contains(String.valueOf(event.getIDEvent()))) {
            // An event already in the unliked set gets the user whistle icon and no new dislike
            // listener.
            holder.picto_dislike.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.siffler_user));
        } else {
            holder.picto_dislike.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.siffler));
            // Same order as the like handler: store the ID, animate, update icon and counter, then
            // send the call and clear the open-panel index.
            holder.dislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveEventsUnlike(event.getIDEvent());
                    scale(holder.picto_dislike);
                    holder.picto_dislike.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.siffler_user));
                    holder.like_dislike.setVisibility(View.GONE);
                    holder.row.setVisibility(View.VISIBLE);
                    if (event.getHasImage()) {
                        holder.imageHolder.setVisibility(View.VISIBLE);
                    }
                    // Shows the loaded not-like count plus one.
                    int counter = event.getNotLikeCounter() + 1;
                    holder.text_not_like_counter.setText("" + counter);
                    if (!Tools.AppStatus.getInstance(context).isOnline()) {
                        Tools.showDialog(context);
                    }
                    APIServices apiservice = MyAPI.init(context, Event.class, "basic");
                    Call<ResponseBody> call = apiservice.notlikeEvents(event.getIDEvent());
                    call.enqueue(new APICallback<ResponseBody>(context, null) {
                        public void onSuccess(ResponseBody data) {
                        }
                    });
                    indexSelected = -1;
                }
            });
        }

        // Check if already applaused
        if (eventsApplaused != null && eventsApplaused.contains(String.valueOf(event.getIDEvent()))) {
            // Green marks an event already in the cached applause set, grey one that can still be
            // applauded.
            holder.picto_applause.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.applause_green));
        } else {
            holder.picto_applause.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.applause_grey));
        }

        // Check if already insulted
        if (eventsInsulted != null && eventsInsulted.contains(String.valueOf(event.getIDEvent()))) {
            // Red marks an event already insulted, grey one that can still receive insults.
            holder.picto_sweet_words.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sweet_words_red));
        } else {
            holder.picto_sweet_words.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sweet_words_grey));
        }
    }

    /**
     * Display alert
     */
    private void showAlertNonLive() {
        // Uses the context loaded in onCreateViewHolder; the neutral button has no listener, so
        // tapping it just dismisses the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Match terminé");
        builder.setMessage("Vous ne pouvez effectuer cette action que lors d’un match en cours.");
        builder.setNeutralButton("Ok", null);
        builder.create().show();
    }


    /**
     * Left to right slide animation
     *
     * @param disappear
     * @param appear
     * @param width
     */
    private void leftToright(LinearLayout disappear, LinearLayout appear, int width) {
        // The leaving view moves from its place to width pixels right while the arriving view
        // moves from width pixels left into place, both over 500 ms.
        TranslateAnimation animate = new TranslateAnimation(0, width, 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(false);
        disappear.startAnimation(animate);
        // Visibility changes right after the animations start; with fill-after off, each view ends
        // at its own position once the animation finishes.
        disappear.setVisibility(View.GONE);
        TranslateAnimation animate2 = new TranslateAnimation(-width, 0, 0, 0);
        animate2.setDuration(500);
        animate2.setFillAfter(false);
        appear.startAnimation(animate2);
        appear.setVisibility(View.VISIBLE);
    }

    /**
     * Right to left slide animation
     *
     * @param disappear
     * @param appear
     * @param width
     */
    private void rightToleft(LinearLayout disappear, LinearLayout appear, int width) {
        // Mirror of leftToright: the leaving view moves width pixels left, the arriving one comes
        // in from width pixels right, both over 500 ms.
        TranslateAnimation animate = new TranslateAnimation(0, -width, 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(false);
        disappear.startAnimation(animate);
        disappear.setVisibility(View.GONE);
        TranslateAnimation animate2 = new TranslateAnimation(width, 0, 0, 0);
        animate2.setDuration(500);
        animate2.setFillAfter(false);
        appear.startAnimation(animate2);
        appear.setVisibility(View.VISIBLE);
    }

    /**
     * Like jump animation
     *
     * @param image
     */
    private void jump(ImageView image) {
        // Lifts the like icon 50 pixels and drops it back over one second.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(image, "translationY", 0, -50, 0)

        );
        animatorSet.setDuration(1000);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.start();
    }

    /**
     * Dislike scale animation
     *
     * @param image
     */
    private void scale(ImageView image) {
        // Enlarges the dislike icon to 1.5 times and back while rocking it between -20 and 20
        // degrees twice, over one second.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(image, "scaleX", 1F, 1.5F, 1F),
                ObjectAnimator.ofFloat(image, "scaleY", 1F, 1.5F, 1F),
                ObjectAnimator.ofFloat(image, "rotation", -20, 0, 20, 0, -20, 0, 20, 0)
        );
        animatorSet.setDuration(1000);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.start();
    }

    /**
     * Applause clap animation
     *
     * @param image
     */
    private void clap(ImageView image) {
        // Sends one clap icon 320 pixels up while it grows and shrinks and fades to fully
        // transparent over one second.
        AnimatorSet animatorSet = new AnimatorSet();
        // rand is a random offset between -80 and 80 pixels; the icon drifts halfway there at
        // mid-flight and ends at rand.
        int rand = (int) (Math.random() * 80 * (Math.random() > 0.5 ? 1 : -1));
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(image, "translationY", 0, -80, -160, -240, -320),
                ObjectAnimator.ofFloat(image, "translationX", 0, rand / 2, rand),
                ObjectAnimator.ofFloat(image, "alpha", 1.0f, 0.75f, 0.5f, 0.25f, 0.0f),
                ObjectAnimator.ofFloat(image, "scaleX", 1F, 1.5F, 1F),
                ObjectAnimator.ofFloat(image, "scaleY", 1F, 1.5F, 1F)
        );
        animatorSet.setDuration(1000);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.start();
    }

    /**
     * Insult animation
     *
     * @param image
     * @param counter
     */
    private void insult(ImageView image, int counter) {
        // Like clap but over two seconds, with the horizontal path taken from xAxes by counter
        // modulo 4: count 1 drifts to -480, 2 to -180, 3 to 180 and 4 back to row 0, ending at
        // 480.
        AnimatorSet animatorSet = new AnimatorSet();
        float[][] xAxes = new float[][]{
                {0, 60, 120, 180, 240, 300, 360, 420, 480},
                {0, -60, -120, -180, -240, -300, -360, -420, -480},
                {0, -20, -40, -80, -100, -120, -140, -160, -180},
                {0, 20, 40, 80, 100, 120, 140, 160, 180},
        };
        // The icon rises 320 pixels in nine evenly spaced steps of 40, matching the nine points of
        // each horizontal path.
        ObjectAnimator topBottom = ObjectAnimator.ofFloat(image, "translationY", 0, -40, -80, -120, -160, -200, -240, -280, -320);
        // horizontal path chosen by the counter
        ObjectAnimator rightLeft = ObjectAnimator.ofFloat(image, "translationX", xAxes[counter % xAxes.length]);
        animatorSet.playTogether(topBottom, rightLeft,
                ObjectAnimator.ofFloat(image, "alpha", 1.0f, 0.75f, 0.5f, 0.25f, 0.0f),
                ObjectAnimator.ofFloat(image, "scaleX", 1F, 1.5F, 1F),
                ObjectAnimator.ofFloat(image, "scaleY", 1F, 1.5F, 1F)
        );
        animatorSet.setDuration(2000);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.start();
    }

    /**
     * Save the Event IDs like in pref.
     * We avoid people from liking the same event twice
     *
     * @param ID_event
     */
    private void saveEventsLike(int ID_event) {
        // Builds a new set from the stored one, because the set returned by getStringSet must not
        // be changed in place, then adds the ID and writes it back.
        SharedPreferences.Editor editor = myPrefs.edit();
        Set<String> eventsSelected = new HashSet<>(myPrefs.getStringSet("eventsLiked", new HashSet<String>()));
        eventsSelected.add(String.valueOf(ID_event));
        // Save to member val
        eventsLiked = eventsSelected;
        // apply writes asynchronously; the cached field is already updated above, so later binds
        // see the like without waiting for the write.
        editor.putStringSet("eventsLiked", eventsSelected);
        editor.apply();
    }

    /**
     * Save the Event IDs unlike in pref.
     * We avoid people from disliking the same event twice
     *
     * @param ID_event
     */
    private void saveEventsUnlike(int ID_event) {
        // Same copy, add and write sequence as saveEventsLike, on the "eventsUnliked" key and the
        // eventsUnliked field.
        SharedPreferences.Editor editor = myPrefs.edit();
        Set<String> eventsSelected = new HashSet<>(myPrefs.getStringSet("eventsUnliked", new HashSet<String>()));
        eventsSelected.add(String.valueOf(ID_event));
        // Save to member val
        eventsUnliked = eventsSelected;
        editor.putStringSet("eventsUnliked", eventsSelected);
        editor.apply();
    }

    /**
     * Applause counter
     *
     * @param counter
     * @param event
     */
    private void closeApplause(String counter, Event event) {
        // Sends the final tap count under the "applause" query parameter; the count is the counter
        // text as typed, already known to be greater than zero.
        HashMap<String, String> queryParams = new LinkedHashMap<String, String>();
        queryParams.put("applause", counter);

        // Offline only shows the dialog; the request is still enqueued.
        if (!Tools.AppStatus.getInstance(context).isOnline()) {
            Tools.showDialog(context);
        }
        APIServices apiservice = MyAPI.init(context, Event.class, "basic");
        Call<ResponseBody> call = apiservice.applauseEvents(event.getIDEvent(), queryParams);
        call.enqueue(new APICallback<ResponseBody>(context, null) {
            public void onSuccess(ResponseBody data) {

            }
        });
    }

    /**
     * Insult counter
     *
     * @param counter
     * @param event
     */
    private void closeInsult(String counter, Event event) {
        // Same as closeApplause, but sends the count under "sweet_words" through insultEvents.
        HashMap<String, String> queryParams = new LinkedHashMap<String, String>();
        queryParams.put("sweet_words", counter);
        if (!Tools.AppStatus.getInstance(context).isOnline()) {
            Tools.showDialog(context);
        }
        APIServices apiservice = MyAPI.init(context, Event.class, "basic");
        Call<ResponseBody> call = apiservice.insultEvents(event.getIDEvent(), queryParams);
        call.enqueue(new APICallback<ResponseBody>(context, null) {
            public void onSuccess(ResponseBody data) {
            }
        });
    }

    /**
     * Save the Event IDs for applause.
     * We avoid people from applauding the same event twice
     *
     * @param ID_event
     */
    private void saveEventsApplause(int ID_event) {
        // Copies the stored set, adds the ID and writes it back under "eventsApplaused", updating
        // the cached field used by the icon and by the applause condition.
        SharedPreferences.Editor editor = myPrefs.edit();
        Set<String> eventsSelected = new HashSet<>(myPrefs.getStringSet("eventsApplaused", new HashSet<String>()));
        eventsSelected.add(String.valueOf(ID_event));
        // Save to member val
        eventsApplaused = eventsSelected;
        editor.putStringSet("eventsApplaused", eventsSelected);
        editor.apply();
    }

    /**
     * Save the Event IDs for insults.
     * We avoid people from insulting the same event twice
     *
     * @param ID_event
     */
    private void saveEventsInsults(int ID_event) {
        // Same sequence for insults under "eventsInsulted"; hasAlreadyInsulted reads this key to
        // block applause on the same event.
        SharedPreferences.Editor editor = myPrefs.edit();
        Set<String> eventsSelected = new HashSet<>(myPrefs.getStringSet("eventsInsulted", new HashSet<String>()));
        eventsSelected.add(String.valueOf(ID_event));
        // Save to member val
        eventsInsulted = eventsSelected;
        editor.putStringSet("eventsInsulted", eventsSelected);
        editor.apply();
    }

    /**
     * If applause get true
     *
     * @param ID_Event
     * @return true if already applaused
     */
    private boolean hasAlreadyApplause(int ID_Event) {
        // Reads the stored preferences rather than the cached field, so it sees an applause saved
        // from any holder; an empty or missing set returns false.
        Set<String> eventsSelected = new HashSet<>(myPrefs.getStringSet("eventsApplaused", new HashSet<String>()));
        return !eventsSelected.isEmpty() && eventsSelected.contains(String.valueOf(ID_Event));
    }

    /**
     * If insult get true
     *
     * @param ID_Event
     * @return true if already insulted
     */
    private boolean hasAlreadyInsulted(int ID_Event) {
        // Same check on the stored "eventsInsulted" set; used to keep an event from getting
        // applause after an insult.
        Set<String> eventsSelected = new HashSet<>(myPrefs.getStringSet("eventsInsulted", new HashSet<String>()));
        return !eventsSelected.isEmpty() && eventsSelected.contains(String.valueOf(ID_Event));
    }

    /**
     * Share event with the other users
     *
     * @param event
     * @param view
     */
    private void share(final Event event, View view) {

        // The per-match record holds the event IDs already shared for this match; null means
        // nothing shared yet, or the record was cleared because the match was not live.
        Set<String> shared = myPrefs.getStringSet("match_" + match.getIDMatch(), null);

        // With NB_SHARE_MATCH 3 and events 10, 11 and 12 recorded, sharing 13 shows the limit
        // alert, while sharing 11 again goes ahead and leaves the set unchanged.
        if (shared != null && !shared.contains(String.valueOf(event.getIDEvent())) && shared.size() >= NB_SHARE_MATCH) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context)
                    .setTitle("Limite atteinte")
                    .setPositiveButton(R.string.ok_text, null).setMessage("Vous ne pouvez partager que " + NB_SHARE_MATCH + " évènnements par match.");
            alert.create().show();
        } else {

            // The first share of a match creates the record with this single ID.
            if (shared == null) {
                shared = new HashSet<>();
                shared.add(String.valueOf(event.getIDEvent()));

                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putStringSet("match_" + match.getIDMatch(), shared);
                editor.apply();

            } else if (shared != null && !shared.contains(String.valueOf(event.getIDEvent()))) {
                // Copied, because the set returned by getStringSet must not be modified in place.
                shared = new HashSet<>(shared);
                shared.add(String.valueOf(event.getIDEvent()));

                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putStringSet("match_" + match.getIDMatch(), shared);
                editor.apply();
            }

            // A missing IDClub or IDSport property makes Integer.parseInt throw before any request
            // is sent.
            AssetsPropertyReader assetsPropertyReader = new AssetsPropertyReader(context);
            Properties pClub = assetsPropertyReader.getProperties("custom.properties");
            Properties pGeneral = assetsPropertyReader.getProperties("config.properties");
            final int ID_Club = Integer.parseInt(pClub.getProperty("IDClub"));
            final int ID_Sport = Integer.parseInt(pClub.getProperty("IDSport"));
            final String urlShare = pGeneral.getProperty("URLPathShare");
            final APIServices apiservice = MyAPI.init(context, ApplicationInfo.class, "basic");
            // The loader is hidden only by the callbacks of the image upload below, not by the
            // first call.
            liveFragment.showLoader();

            // Two requests go out: this one reports the share of the event, and its result is
            // ignored.
            Call<ResponseBody> callShareEvent = apiservice.shareEvents(event.getIDEvent());
            callShareEvent.enqueue(new APICallback<ResponseBody>(context, null) {
                public void onSuccess(ResponseBody data) {
                }
            });


            // Captures the given view as a bitmap and compresses it as JPEG at quality 100 into
            // memory.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Bitmap image = Tools.getBitmapFromView(view);
            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            // The JPEG bytes are sent as the multipart form field "splashscreen" with file name
            // splashscreen.jpg.
            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("splashscreen", "splashscreen.jpg", RequestBody.create(MediaType.parse("image/jpeg"), stream.toByteArray()));

            APIServices api = MyAPI.init(context, Void.class, "basic");
            Call<ResponseBody> dataCall = api.shareEvent(ID_Club, event.getIDEvent(), imagePart);
            dataCall.enqueue(new APICallback<ResponseBody>(context, null) {

                // A failed upload hides the loader and shows a short toast; the share record
                // written above keeps the ID anyway.
                public void onFail(boolean fromServer) {
                    liveFragment.hideLoader();
                    Toast.makeText(context, "Erreur lors du partage", Toast.LENGTH_SHORT).show();
                }

                public void onSuccess(ResponseBody data) {
                    liveFragment.hideLoader();
                    // The link joins the configured share path with the club, sport and event IDs;
                    // club 7, sport 3 and event 42 give a query ending in
                    // ?type=event&club=7&sport=3&id=42.
                    String message = urlShare + "/?type=event&club=" + ID_Club + "&sport=" + ID_Sport + "&id=" + event.getIDEvent();
                    Tools.shareImage(null, context, message, "Partager cet évènnement de match");
                }
            });
        }


    }

    /**
     * Zoom given image
     *
     * @param bitmap
     */
    private void zoomImage(Bitmap bitmap) {
        // The enlarged display is delegated to the fragment that owns the list.
        liveFragment.showImageExpanded(bitmap);
    }

    /**
     * ViewHolder containing the layout elements.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views of one row, found once per inflated layout so binding does not search the tree
         * again; both the left and right layouts must contain every ID looked up below.
         */
        TextView text_name_event;
        TextView text_time_event;
        ImageView picto_event;
        TextView text_comment_event;
        RelativeLayout background_picto;
        RelativeLayout background_comment;
        TextView text_like_counter;
        TextView text_not_like_counter;
        TextView text_applause_counter;
        TextView text_insult_counter;
        LinearLayout imageLoader;
        ImageView image_event;
        FrameLayout imageHolder;
        public LinearLayout row;
        LinearLayout like_dislike;
        public LinearLayout applause;
        public LinearLayout sweet_words;
        public RelativeLayout like;
        RelativeLayout dislike;
        public ImageView picto_like;
        ImageView picto_dislike;
        ImageView picto_applause;
        ImageView picto_sweet_words;
        RelativeLayout group_like;
        RelativeLayout group_applause;
        RelativeLayout group_insult;
        ImageView picto_clap;
        WebView loop_gif;
        TextView text_counter_clap;
        public ProgressBar progress_applause;
        FrameLayout clap_part;
        View group_share;
        ImageView picto_share;
        ImageView picto_insult;
        WebView loop_gif_insult;
        TextView text_counter_insult;
        public ProgressBar progress_insult;
        FrameLayout clap_part_insult;
        View star;

        /**
         * Each field is filled by ID from the inflated row; the field names do not always match
         * their IDs, e.g. text_insult_counter reads R.id.text_sweet_words.
         */
        ViewHolder(View v) {
            super(v);
            text_name_event = (TextView) v.findViewById(R.id.text_name_event);
            text_time_event = (TextView) v.findViewById(R.id.text_time_event);
            picto_event = (ImageView) v.findViewById(R.id.picto_event);
            text_comment_event = (TextView) v.findViewById(R.id.text_comment_event);
            background_picto = (RelativeLayout) v.findViewById(R.id.background_picto);
            background_comment = (RelativeLayout) v.findViewById(R.id.background_comment);
            text_like_counter = (TextView) v.findViewById(R.id.text_like_counter);
            text_not_like_counter = (TextView) v.findViewById(R.id.text_not_like_counter);
            text_applause_counter = (TextView) v.findViewById(R.id.text_applause_counter);
            text_insult_counter = (TextView) v.findViewById(R.id.text_sweet_words);
            imageLoader = (LinearLayout) v.findViewById(R.id.imageLoader);
            image_event = (ImageView) v.findViewById(R.id.image);
            imageHolder = (FrameLayout) v.findViewById(R.id.imageHolder);
            row = (LinearLayout) v.findViewById(R.id.row);
            like_dislike = (LinearLayout) v.findViewById(R.id.like_dislike);
            applause = (LinearLayout) v.findViewById(R.id.applause);
            sweet_words = (LinearLayout) v.findViewById(R.id.sweet_words);
            like = (RelativeLayout) v.findViewById(R.id.like_part);
            dislike = (RelativeLayout) v.findViewById(R.id.dislike_part);
            picto_like = (ImageView) v.findViewById(R.id.picto_like);
            picto_dislike = (ImageView) v.findViewById(R.id.picto_not_like);
            picto_applause = (ImageView) v.findViewById(R.id.picto_applause);
            picto_sweet_words = (ImageView) v.findViewById(R.id.picto_sweet_words);
            group_like = (RelativeLayout) v.findViewById(R.id.group_like);
            group_applause = (RelativeLayout) v.findViewById(R.id.group_applause);
            group_insult = (RelativeLayout) v.findViewById(R.id.group_sweet_words);
            picto_clap = (ImageView) v.findViewById(R.id.picto_clap);
            loop_gif = (WebView) v.findViewById(R.id.loop_gif);
            text_counter_clap = (TextView) v.findViewById(R.id.text_counter_clap);
            progress_applause = (ProgressBar) v.findViewById(R.id.progress);
            clap_part = (FrameLayout) v.findViewById(R.id.clap_part); // clap
            group_share = v.findViewById(R.id.group_share);
            picto_share = (ImageView) v.findViewById(R.id.picto_share);
            // insult
            picto_insult = (ImageView) v.findViewById(R.id.picto_sweets_words);
            loop_gif_insult = (WebView) v.findViewById(R.id.loop_gif_sweets_words);
            text_counter_insult = (TextView) v.findViewById(R.id.text_counter_sweets_words);
            progress_insult = (ProgressBar) v.findViewById(R.id.progress_sweet_words);
            clap_part_insult = (FrameLayout) v.findViewById(R.id.sweets_words_part);
            star = v.findViewById(R.id.star);

        }
    }

    /**
     * ProgressBar animation
     */
    private class ProgressBarAnimation extends Animation {
        /**
         * The bar being driven and the start and end progress values of the animation.
         */
        private ProgressBar progressBar;
        private float from;
        private float to;

        /**
         * Only stores its arguments; the duration is set by the caller before the animation
         * starts.
         */
        ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Interpolates linearly between from and to; with 0 and 100, an interpolated time of
            // 0.5 sets the progress to 50, and the cast truncates toward zero.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }
    }

}
