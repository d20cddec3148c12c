/*
 * A RecyclerView adapter that fills one item_home_history row per Match in mDataset, showing the
 * two scores, team and club names, club logos, the match date and a label for the match type.
 * onCreateViewHolder stores the activity context in a field, and onBindViewHolder uses it for
 * drawables, Picasso and the properties file, so binding relies on a holder having been created
 * first. For the logos, a default drawable is set first, chosen by the sport ID in
 * custom.properties, and Picasso then replaces it with the remote image when the match has one.
 * refresh swaps the whole list and redraws every row.
 */
package net.renberia.appsport.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.renberia.appsport.AssetsPropertyReader;
import net.renberia.appsport.R;
import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.models.Match;
import net.renberia.appsport.services.Tools;

public class HomeHistoryAdapter extends HomeAdapter {

    /**
     * Assigned in onCreateViewHolder and read by every later onBindViewHolder call.
     */
    private Context context;

    public HomeHistoryAdapter(List<Match> myDataset) {
        super(myDataset);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        context = MainActivityMenu.getContext();
        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_home_history, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder generic_holder,
                                 final int position) {

        final ViewHolder holder = (ViewHolder) generic_holder;

        // Appending "" turns the value into a String, so the text overload of setText is the one
        // called.
        holder.text_score_team_1.setText(mDataset.get(position).getScoreTeam1() + "");
        holder.text_score_team_2.setText(mDataset.get(position).getScoreTeam2() + "");

        //check to get sport ID
        int sport = Integer.parseInt(new AssetsPropertyReader(context).getProperties("custom.properties").getProperty("IDSport"));
        // The sport ID is parsed from the IDSport property on every bind, and Integer.parseInt
        // throws if it is absent or not numeric. ID 1 and ID 2 pick different default logos.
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
            // The default drawable set above stays visible while Picasso loads, and remains in
            // place when the logo is null.
            Picasso.with(context)
                    .load(mDataset.get(position).getLogoClubTeam1())
                    .into(holder.logo_club_team_1);
        }
        if (mDataset.get(position).getLogoClubTeam2() != null) {
            Picasso.with(context)
                    .load(mDataset.get(position).getLogoClubTeam2())
                    .into(holder.logo_club_team_2);
        }

        // When a name is null the TextView is cleared, so a reused row drops the previous name.
        if (mDataset.get(position).getTeam1() != null) {
            holder.text_name_team_1.setText(mDataset.get(position).getTeam1() + "");
        } else {
            holder.text_name_team_1.setText("");
        }

        if (mDataset.get(position).getTeam2() != null) {
            holder.text_name_team_2.setText(mDataset.get(position).getTeam2() + "");
        } else {
            holder.text_name_team_2.setText("");
        }

        //Handling the overflowing small text
        holder.text_club_team_1.setEllipsize(TextUtils.TruncateAt.END);
        // Club names are limited to two lines and end with an ellipsis when longer.
        holder.text_club_team_1.setMaxLines(2);
        holder.text_club_team_1.setText(mDataset.get(position).getClubTeam1() + "");
        holder.text_club_team_2.setEllipsize(TextUtils.TruncateAt.END);
        holder.text_club_team_2.setMaxLines(2);
        holder.text_club_team_2.setText(mDataset.get(position).getClubTeam2() + "");


        // Convert the match date from UTC to the local time zone
        Date the_date_match = null;

        try {
            // Tools.convertDate gets the match date with the UTC and device time zone IDs. On
            // ParseException the trace is printed and the_date_match stays null.
            the_date_match = Tools.convertDate(mDataset.get(position).getDate(), TimeZone.getTimeZone("UTC").getID(), TimeZone.getDefault().getID());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Quoted parts ('Le', '-', 'h') are copied literally, EEEE and MMMM give the full French
        // weekday and month names, and HH is the 24-hour clock, so 15:05 reads "15h05".
        SimpleDateFormat format_hour = new SimpleDateFormat("'Le' EEEE d MMMM yyyy '-' HH'h'mm", Locale.FRENCH);

        String date_of_match = format_hour.format(the_date_match);

        holder.text_date_jour_match.setText(date_of_match);

        // split takes a regex, so the pipe is escaped. For "A|B" the label is "A", a newline, then
        // "B". For "|B" the first part is empty, so it is just "B" with no newline. For "A" or
        // "A|" it is "A", because split drops trailing empty strings.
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

    }

    /**
     * The given list becomes the adapter's data as is, and notifyDataSetChanged makes RecyclerView
     * rebind every visible row.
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
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The view lookups are done once per inflated row, then reused on every bind of that row.
         */
        public TextView text_score_team_1, text_name_team_1, text_club_team_1,
                text_score_team_2, text_name_team_2, text_club_team_2,
                text_date_jour_match, text_type_of_match;
        public ImageView logo_club_team_1, logo_club_team_2;

        public ViewHolder(View v) {
            super(v);
            text_score_team_1 = (TextView) v.findViewById(R.id.text_score_team_1);
            logo_club_team_1 = (ImageView) v.findViewById(R.id.logo_club_team_1);
            text_name_team_1 = (TextView) v.findViewById(R.id.text_name_team_1);
            text_club_team_1 = (TextView) v.findViewById(R.id.text_club_team_1);

            text_score_team_2 = (TextView) v.findViewById(R.id.text_score_team_2);
            logo_club_team_2 = (ImageView) v.findViewById(R.id.logo_club_team_2);
            text_name_team_2 = (TextView) v.findViewById(R.id.text_name_team_2);
            text_club_team_2 = (TextView) v.findViewById(R.id.text_club_team_2);

            text_date_jour_match = (TextView) v.findViewById(R.id.text_date_jour_match);
            text_type_of_match = (TextView) v.findViewById(R.id.text_type_of_match);
        }
    }
}
