/*
 * Binds upcoming-match cards in a RecyclerView, showing both teams, clubs, logos, the kick-off
 * date in French, the match type and a countdown. The countdown shows "J - n" when a day or more
 * remains and "-00:00:00" once kick-off has passed. Otherwise a Runnable posted on one shared
 * Handler updates it every second. The list mDataset comes from HomeAdapter and is swapped through
 * refresh. The context is taken from MainActivityMenu.getContext() in onCreateViewHolder, so
 * binding depends on a holder having been created first.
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

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.renberia.appsport.AssetsPropertyReader;
import net.renberia.appsport.R;
import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.models.Match;
import net.renberia.appsport.services.Tools;

public class HomeComingAdapter  extends HomeAdapter
{
    /**
     * Set on each onCreateViewHolder and used during binding for assets, drawables and Picasso.
     */
    private Context context;
    /**
     * Created with the adapter on the constructing thread's looper; all cards share it, so each
     * card's runnable is removed one by one through its holder.
     */
    private final Handler timerHandler = new Handler();

    public HomeComingAdapter(List<Match> myDataset) {
        super(myDataset);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = MainActivityMenu.getContext();
        // create a new view
        View v = LayoutInflater.from(context).inflate(R.layout.item_home_coming, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder generic_holder, int position) {
        final ViewHolder holder = (ViewHolder) generic_holder;
        // A recycled card stops the countdown of the match it showed before.
        timerHandler.removeCallbacks(holder.timerRunnable);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
        sdf.setTimeZone(new SimpleTimeZone(2, "UTC"));
        Date dateMatch = mDataset.get(position).getDate();
        try {
            // Round-trips the date through the formatter's zone; on ParseException the raw model
            // date is kept.
            dateMatch = sdf.parse(sdf.format(mDataset.get(position).getDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date now = new Date();
        try {
            // Converts device-local now into UTC with Tools.convertDate so both sides of the
            // subtraction share one frame; on failure the local time is kept.
            now = Tools.convertDate(now, TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long interval = dateMatch.getTime() - now.getTime();
        // toDays truncates, so 1 day 5 hours shows "J - 1", while 23 h 59 min falls through to the
        // live timer.
        if(TimeUnit.MILLISECONDS.toDays(interval)>=1) {
            holder.text_decompte_match.setText("J - " + TimeUnit.MILLISECONDS.toDays(interval));
        } else {
            // toSeconds also truncates, so under one second left counts as started.
            if(TimeUnit.MILLISECONDS.toSeconds(interval)<=0) {
                holder.text_decompte_match.setText("-00:00:00");
            } else {
                // The runnable re-posts itself every 1000 ms on the binding thread's looper to
                // keep the countdown live, until kick-off.
                final Date finalDateMatch = dateMatch;
                Runnable timerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Date now = null;
                        try {
                            now = Tools.convertDate(new Date(), TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Recomputed each tick from the captured kick-off time, so the display
                        // tracks real elapsed time rather than counting ticks.
                        long interval = finalDateMatch.getTime() - now.getTime();
                        if(TimeUnit.MILLISECONDS.toSeconds(interval)<=0) {
                            holder.text_decompte_match.setText("-00:00:00");
                            return;
                        }
                        DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.FRENCH);
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // Formatting the remaining milliseconds as a UTC time of day prints the
                        // duration; it holds because this branch only runs under one day. Example:
                        // 5,025,000 ms gives "01:23:45".
                        String formatted = df.format(interval);
                        holder.text_decompte_match.setText("-" + formatted);
                        // Reposts only while time remains, so the chain stops by itself at
                        // kick-off.
                        timerHandler.postDelayed(this, 1000);
                    }
                };
                // Kept on the holder so the next bind of this card can cancel it.
                holder.timerRunnable = timerRunnable;
                // A zero delay shows the first value as soon as the current message finishes.
                timerHandler.postDelayed(timerRunnable, 0);
            }
        }

        AssetsPropertyReader assetsPropertyReader = new AssetsPropertyReader(context);
        Properties p = assetsPropertyReader.getProperties("custom.properties");
        // IDSport picks the placeholder logo: 1 and 2 map to the two defaults, and other values
        // leave the logos the recycled view already had. The placeholder shows until Picasso
        // finishes, or stays when no URL is given.
        int sportId = Integer.parseInt(p.getProperty("IDSport"));
        if(sportId == 1){
            holder.logo_club_team_1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo_default));
            holder.logo_club_team_2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo_default));
        } else if(sportId == 2){
            holder.logo_club_team_1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo_default_foot));
            holder.logo_club_team_2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo_default_foot));
        }


        if(mDataset.get(position).getLogoClubTeam1() != null) {
            Picasso.with(context).load(mDataset.get(position).getLogoClubTeam1()).into(holder.logo_club_team_1);
        }
        if(mDataset.get(position).getLogoClubTeam2() != null) {
            Picasso.with(context).load(mDataset.get(position).getLogoClubTeam2()).into(holder.logo_club_team_2);
        }

        Date the_date_match = null;
        try {
            // The display date goes the other way, from UTC into the device zone.
            the_date_match = Tools.convertDate(mDataset.get(position).getDate(), TimeZone.getTimeZone("UTC").getID(), TimeZone.getDefault().getID());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The pattern prints French weekday and month names, with the time written like "15h30".
        SimpleDateFormat format = new SimpleDateFormat("'Le' EEEE d MMMM yyyy '-' HH'h'mm", Locale.FRENCH);
        holder.text_date_jour_match.setText(format.format(the_date_match));
        if(mDataset.get(position).getTeam1() != null) {
            // Null team names show as empty text rather than the string "null".
            holder.text_name_team_1.setText("" + mDataset.get(position).getTeam1());
        } else {
            holder.text_name_team_1.setText("");
        }

        if(mDataset.get(position).getTeam2() != null) {
            holder.text_name_team_2.setText("" + mDataset.get(position).getTeam2());
        } else {
            holder.text_name_team_2.setText("");
        }

        // Club names are cut to two lines with a trailing ellipsis.
        holder.text_club_team_1.setEllipsize(TextUtils.TruncateAt.END);
        holder.text_club_team_1.setMaxLines(2);
        holder.text_club_team_1.setText("" + mDataset.get(position).getClubTeam1());

        holder.text_club_team_2.setEllipsize(TextUtils.TruncateAt.END);
        holder.text_club_team_2.setMaxLines(2);
        holder.text_club_team_2.setText("" + mDataset.get(position).getClubTeam2());

        // The match type holds up to two parts separated by "|", shown on two lines; later parts
        // are dropped. Example: "Cup|Round 5" shows two lines, "|Round 5" shows only "Round 5",
        // and an empty string shows nothing.
        String[] typeMatchDay = mDataset.get(position).getTypeOfMatch().split("\\|");
        String typeOfMatch = "";
        if(typeMatchDay.length > 0 && typeMatchDay[0].length() > 0) {
            typeOfMatch += typeMatchDay[0];
        }
        if(typeMatchDay.length > 1) {
            if(typeOfMatch.length() > 0) {
                typeOfMatch += "\n";
            }
            typeOfMatch += typeMatchDay[1];
        }
        holder.text_type_of_match.setText(typeOfMatch);
    }

    public void refresh(List<Match> data) {
        // Replaces the list and rebinds every visible card; a running timer is cancelled only when
        // its card is rebound.
        mDataset = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView logo_club_team_1;
        public TextView text_name_team_1;
        public TextView text_club_team_1;
        public ImageView logo_club_team_2;
        public TextView text_name_team_2;
        public TextView text_club_team_2;
        TextView text_decompte_match;
        TextView text_date_jour_match;
        public TextView text_type_of_match;
        /**
         * Runnable currently ticking for this card; null until the card first gets a live
         * countdown.
         */
        Runnable timerRunnable;

        ViewHolder(View v)
        {
            super(v);
            logo_club_team_1 = (ImageView) v.findViewById(R.id.logo_club_team_1);
            text_name_team_1 = (TextView) v.findViewById(R.id.text_name_team_1);
            text_club_team_1 = (TextView) v.findViewById(R.id.text_club_team_1);
            logo_club_team_2 = (ImageView) v.findViewById(R.id.logo_club_team_2);
            text_name_team_2 = (TextView) v.findViewById(R.id.text_name_team_2);
            text_club_team_2 = (TextView) v.findViewById(R.id.text_club_team_2);
            text_decompte_match = (TextView) v.findViewById(R.id.text_decompte_match);
            text_date_jour_match = (TextView) v.findViewById(R.id.text_date_jour_match);
            text_type_of_match = (TextView) v.findViewById(R.id.text_type_of_match);
        }
    }
}
