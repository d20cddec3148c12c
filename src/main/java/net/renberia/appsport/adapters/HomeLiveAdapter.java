/*
 * A RecyclerView adapter for rows of matches in progress, binding the same scores, names, logos
 * and type label as the history rows plus a running match clock. Each bind subscribes to a
 * Firebase Cloud Messaging topic for that match and posts a per-row Runnable on one shared
 * Handler, which reposts itself every second. On each tick, getTimePassed walks the match's
 * events, resets and sets the adapter-wide phase flags, and returns the elapsed seconds. The
 * Runnable then reads those flags straight away to either freeze the clock at a phase boundary or
 * show running minutes and seconds. Because the flags are shared fields, they only describe the
 * match whose tick has just called getTimePassed.
 */
package net.renberia.appsport.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import net.renberia.appsport.AssetsPropertyReader;
import net.renberia.appsport.R;
import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.models.Event;
import net.renberia.appsport.models.Match;
import net.renberia.appsport.services.Tools;

public class HomeLiveAdapter extends HomeAdapter {

    /**
     * Assigned in onCreateViewHolder and used by the binds that follow.
     */
    private Context context;
    //Attribute to check match Event
    private boolean halfBool = false;
    /**
     * These flags, together with halfBool above, are cleared and set by getTimePassed and read by
     * the timer Runnable in the same tick. Every row's tick overwrites them.
     */
    private boolean repriseHalf = false;
    private boolean prolongation = false;
    private boolean repriseProl = false;
    private boolean fin = false;
    private boolean finTempsRel = false;
    private boolean halfProlog = false;
    /**
     * Built when the adapter is constructed, so it posts to that thread's Looper. All row clocks
     * share it, which lets a rebind remove one row's callback by its Runnable instance.
     */
    private final Handler timerHandler = new Handler();

    public HomeLiveAdapter(List<Match> myDataset) {
        super(myDataset);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        context = MainActivityMenu.getContext();
        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_home_live, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder generic_holder,
                                 final int position) {

        final ViewHolder holder = (ViewHolder) generic_holder;
        // A rebound row may show another match: the clock of its previous bind stops.
        timerHandler.removeCallbacks(holder.timerRunnable);

        //Pour etre informe lorsqu'un event du match se produit
        subscribe_topic_refresh(mDataset.get(position).getIDMatch());

        // Appending "" makes a String, so the text overload of setText is called.
        holder.text_score_team_1.setText(mDataset.get(position).getScoreTeam1() + "");
        holder.text_score_team_2.setText(mDataset.get(position).getScoreTeam2() + "");

        //check to get sport ID
        int sport = Integer.parseInt(new AssetsPropertyReader(context).getProperties("custom.properties").getProperty("IDSport"));
        // The IDSport property is re-read and parsed on every bind. ID 1 and ID 2 choose the
        // default logo drawable.
        if (sport == 1) {
            holder.logo_club_team_1.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.logo_default));
            holder.logo_club_team_2.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.logo_default));
        //if soccer
        } else if (sport == 2) {
            holder.logo_club_team_1.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.logo_default_foot));
            holder.logo_club_team_2.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.logo_default_foot));
        }
        //if the team has a logo upload
        if (mDataset.get(position).getLogoClubTeam1() != null) {
            // The default logo stays while Picasso loads, or when the logo is null.
            Picasso.with(context)
                    .load(mDataset.get(position).getLogoClubTeam1())
                    .into(holder.logo_club_team_1);
        }
        if (mDataset.get(position).getLogoClubTeam2() != null) {
            Picasso.with(context)
                    .load(mDataset.get(position).getLogoClubTeam2())
                    .into(holder.logo_club_team_2);
        }

        if (mDataset.get(position).getTeam1() != null) {
            holder.text_name_team_1.setText(mDataset.get(position).getTeam1() + "");
        }

        if (mDataset.get(position).getTeam2() != null) {
            holder.text_name_team_2.setText(mDataset.get(position).getTeam2() + "");
        }

        //Handling the overflowing small text
        holder.text_club_team_1.setEllipsize(TextUtils.TruncateAt.END);
        holder.text_club_team_1.setMaxLines(2);
        holder.text_club_team_1.setText(mDataset.get(position).getClubTeam1() + "");
        holder.text_club_team_2.setEllipsize(TextUtils.TruncateAt.END);
        holder.text_club_team_2.setMaxLines(2);
        holder.text_club_team_2.setText(mDataset.get(position).getClubTeam2() + "");

        // The label is built as in the history rows. "A|B" shows A and B on two lines, and an
        // empty first part leaves only B.
        String[] typeMatchDay = mDataset.get(position).getTypeOfMatch().split("\\|");
        String typeOfMatch = "";
        if (typeMatchDay.length > 0) {
            if (typeMatchDay[0].length() > 0){
                typeOfMatch += typeMatchDay[0];
            }
        }
        if (typeMatchDay.length > 1) {
            if (typeOfMatch.length() > 0){
                typeOfMatch += "\n";
            }
            typeOfMatch += typeMatchDay[1];
        }
        holder.text_type_of_match.setText(typeOfMatch);



        // Define the code block to be executed, on the match bound now
        final Match match = mDataset.get(position);
        // Each run recomputes the phase and elapsed time from the captured match, shows either a
        // frozen or a running value, then reposts itself, so it loops until removed from
        // timerHandler.
        Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {

                TextView text_timer_match = holder.text_timer_match;
                // The elapsed seconds become milliseconds and are formatted as a UTC time of day,
                // so no zone offset is added. For example, 3725 s gives 3725000 ms, which formats
                // as "01:02:05".
                DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.FRENCH);
                // getTimePassed must run before the flag checks below, because it clears and sets
                // the flags they test.
                long interval = 1000 * getTimePassed(match);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedDate = df.format(interval);
                // For a 90-minute match, miTemps is 45, so the half-time branch above shows
                // "45:00".
                int miTemps = match.getDuration() / 2;
                int dureeProlong = 15;
                /**
                 * Fin match si il n'y a pas de prolongation,
                 * Le match recommence après prolongations et il doit attendre la fin
                 * Fin match après prolongation
                 */
                //Si le match passe à la mi temps
                if (halfBool && !prolongation && !repriseHalf) {
                    //il doit attendre que le match reprene
                    text_timer_match.setText(miTemps + ":00");
                } else if (fin && !prolongation) {
                    // At the end with no extra time started, the clock is frozen at the full
                    // duration, for example "90:00".
                    text_timer_match.setText(match.getDuration() + ":00");
                } else if (prolongation && !repriseProl && halfProlog) {
                    // At half-time of extra time, before it restarts, the clock shows the duration
                    // plus 15, for example "105:00".
                    text_timer_match.setText((match.getDuration()+ dureeProlong) + ":00");
                } else if (finTempsRel && !prolongation) {
                    // At the end of regular time with no extra time, the clock freezes at the full
                    // duration.
                    text_timer_match.setText(match.getDuration() + ":00");
                } else if (prolongation && fin) {
                    // At the end of extra time, the clock shows the duration plus 30, for example
                    // "120:00".
                    text_timer_match.setText((match.getDuration() + 30) + ":00");
                } else {
                    // For the running clock, hours are folded into minutes and seconds are
                    // zero-padded, so "01:02:05" shows as "62:05".
                    StringTokenizer tk = new StringTokenizer(formattedDate, ":");
                    int currentHour = Integer.parseInt(tk.nextToken());
                    int currentMinute = Integer.parseInt(tk.nextToken());
                    int sec = Integer.parseInt(tk.nextToken());
                    text_timer_match.setText((currentHour * 60 + currentMinute) + ":" + ((sec < 10) ? ("0" + sec) : (sec)));
                }

                // Reposting the same instance keeps the clock ticking. Only removeCallbacks with
                // this instance stops it.
                timerHandler.postDelayed(this, 1000);
            }
        };

        // Kept on the holder so the next bind of this row can remove it. A delay of 0 runs it on
        // the Handler's next turn.
        holder.timerRunnable = timerRunnable;
        timerHandler.postDelayed(timerRunnable, 0);
    }

    /**
     * First clears all seven phase flags. It then goes through the events from the last index down
     * to the first, and each recognised key may set flags, debut (the start of the current period)
     * and addTime (the minutes played before it). The result is (now - debut + addTime) / 1000 in
     * seconds. For example, with a 90-minute duration, a REPRISE at T after a MI_TEMPS, and now at
     * T plus 10 minutes, the result is 55 minutes, which is 3300 s.
     */
    private long getTimePassed(Match match) {
        halfProlog = false;
        finTempsRel = false;
        fin = false;
        repriseProl = false;
        prolongation = false;
        repriseHalf = false;
        halfBool = false;
        int miTemps = match.getDuration() / 2;
        int dureeProlong = 15;
        Date the_date_now = null;
        long now = 0;
        long debut = 0;
        long addTime = 0;


        try {
            // The device time goes through convertDate from the default zone to UTC. On
            // ParseException, now stays 0.
            the_date_now = Tools.convertDate(new Date(), TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID());
            now = the_date_now.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //Desc or asc ? Début de match peut etre incorrect si je parcours le tableau a l'envers
        Event e;
        // Because the loop runs downward, a REPRISE only counts as the second-half restart when
        // its MI_TEMPS sits at a higher index. When a key appears more than once, the lowest index
        // is handled last and sets debut.
        for(int i = match.getEvents().length - 1;i >= 0;i--){
            e = match.getEvents()[i];
            // The converted date is kept here, so the event's own date is not shifted again on
            // each tick.
            Date date = e.getDate();
            try {
                // On ParseException, date keeps the event's raw date.
                date = Tools.convertDate(e.getDate(), TimeZone.getTimeZone("UTC").getID(), TimeZone.getDefault().getID());
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
            // Kick-off leaves addTime at 0, so the first half counts from zero.
            if (e.getKeyName().equals("DEBUT_DE_MATCH")) {
                debut = date.getTime();
            } else if (e.getKeyName().equals("MI_TEMPS") && !prolongation) {
                halfBool = true;
            } else if (halfBool && e.getKeyName().equals("REPRISE") && !prolongation) {
                repriseHalf = true;
                debut = date.getTime();
                // The second half starts counting at half the duration, for example 45 × 60000 =
                // 2,700,000 ms.
                addTime = 60 * 1000 * miTemps;
            } else if (e.getKeyName().equals("DEBUT_DES_PROLONGATIONS")) {
                prolongation = true;
                debut = date.getTime();
                // Extra time starts after the whole regular duration, for example 90 minutes,
                // which is 5,400,000 ms.
                addTime = match.getDuration() * 60 * 1000;
            } else if (e.getKeyName().equals("FIN_DU_TEMPS_REGLEMENTAIRE")) {
                finTempsRel = true;
            } else if (prolongation && e.getKeyName().equals("MI_TEMPS") && !repriseProl) {
                halfProlog = true;
            } else if (prolongation && e.getKeyName().equals("REPRISE") && halfBool && !repriseProl) {
                repriseProl = true;
                debut = date.getTime();
                // The second half of extra time starts at the duration plus 15 minutes, for
                // example 105 minutes, which is 6,300,000 ms.
                addTime = (match.getDuration() + dureeProlong) * 60 * 1000;
            } else if (e.getKeyName().equals("FIN_DE_MATCH") || e.getKeyName().equals("FIN_DES_PROLONGATIONS")) {
                fin = true;
            }
        }


        // The integer division truncates the milliseconds to whole seconds.
        long duree = now - debut;
        return ((duree + addTime) / 1000);
    }

    private void subscribe_topic_refresh(int ID_Match) {
        // Topic name is "match-<ID>-refresh". This runs on every bind, so the same match is
        // subscribed again each time its row is rebound.
        FirebaseMessaging.getInstance().subscribeToTopic("match-" + ID_Match + "-refresh");
    }

    /**
     * The new list replaces the old one as is, and every visible row is rebound, which also
     * restarts their clocks.
     */
    public void refresh(List<Match> data) {
        mDataset = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    // Provide a static reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    private static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView text_score_team_1, text_name_team_1, text_club_team_1,
                text_score_team_2, text_name_team_2, text_club_team_2,
                text_timer_match, text_type_of_match;
        public ImageView logo_club_team_1, logo_club_team_2;
        /**
         * The Runnable posted by the latest bind of this row, which the next bind removes from
         * timerHandler.
         */
        Runnable timerRunnable;

        ViewHolder(View v) {
            super(v);
            text_score_team_1 = (TextView) v.findViewById(R.id.text_score_team_1);
            logo_club_team_1 = (ImageView) v.findViewById(R.id.logo_club_team_1);
            text_name_team_1 = (TextView) v.findViewById(R.id.text_name_team_1);
            text_club_team_1 = (TextView) v.findViewById(R.id.text_club_team_1);

            text_score_team_2 = (TextView) v.findViewById(R.id.text_score_team_2);
            logo_club_team_2 = (ImageView) v.findViewById(R.id.logo_club_team_2);
            text_name_team_2 = (TextView) v.findViewById(R.id.text_name_team_2);
            text_club_team_2 = (TextView) v.findViewById(R.id.text_club_team_2);

            text_timer_match = (TextView) v.findViewById(R.id.text_timer_match);

            text_type_of_match = (TextView) v.findViewById(R.id.text_type_of_match);

        }
    }
}
