/*
 * An ArrayAdapter that shows a list of News items, one row per item, in the layout resource it is
 * given. getView reuses convertView when it is passed in, keeping the row's looked-up views in a
 * NewsHolder stored as the view's tag. Each bind fills team, title and a French date, then picks
 * one of three image cases: a remote image loaded by Picasso with a progress view, a local "not
 * found" drawable for an empty or "not_found" path, or a placeholder on a background colour that
 * cycles by position.
 */
package net.renberia.appsport.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import net.renberia.appsport.R;
import net.renberia.appsport.models.News;

/**
 * Adapteur pour ArrayAdapter
 */
public class NewsAdapter extends ArrayAdapter<News> {

    /**
     * The same list passed to the superclass, which getCount, getItem and getView read directly.
     */
    private List<News> mDataset;
    private int resource;
    private LayoutInflater inflater;
    // Couleurs pour les ecussons des news
    private static final String[] COLORS = {"#16a085", "#c0392b", "#2980b9", "#472d52", "#34495e", "#7f8c8d"};

    public NewsAdapter(@NonNull Context context,
                       @LayoutRes int resource,
                       @NonNull List<News> objects) {
        super(context, resource, objects);
        mDataset = objects;
        this.resource = resource;
        // The cast requires an Activity context, and any other Context throws ClassCastException.
        inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public int getCount() {
        return mDataset.size();
    }

    @Nullable
    @Override
    public News getItem(int position) {
        return mDataset.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View v = convertView;
        NewsHolder holder;
        final News current = mDataset.get(position);
        // A new row is inflated and its views are looked up only when there is no view to reuse.
        // Otherwise the holder comes back from the tag.
        if (v == null) {
            v = inflater.inflate(resource, parent, false);
            holder = new NewsHolder();
            holder.title = (TextView) v.findViewById(R.id.text_title_news);
            holder.team = (TextView) v.findViewById(R.id.text_team_news);
            holder.date = (TextView) v.findViewById(R.id.text_title_date);
            holder.image = (SmartImageView) v.findViewById(R.id.image_news);
            holder.shadow = v.findViewById(R.id.shadow);
            holder.loader = v.findViewById(R.id.loader);
            v.setTag(holder);
        } else {
            holder = (NewsHolder) v.getTag();
        }

        holder.team.setText(current.getTeamName());
        holder.title.setText(current.getTitle());
        // dd is a two-digit day, MMMM the full French month name, and yyyy the four-digit year.
        SimpleDateFormat formatDate = new SimpleDateFormat("dd MMMM yyyy", Locale.FRENCH);
        holder.date.setText(formatDate.format(current.getDate()));
        // A reused row drops the image request, loader and colour of the item it showed before.
        Picasso.with(getContext()).cancelRequest(holder.image);
        holder.loader.setVisibility(View.GONE);
        holder.image.setBackgroundColor(Color.TRANSPARENT);
        if (current.hasImage()) {
            // A path that is empty or "not_found" (in any letter case) shows the local drawable
            // with no network request.
            if (current.getPathImage().equalsIgnoreCase("") || current.getPathImage().equalsIgnoreCase("not_found")) {
                holder.image.setImageResource(R.drawable.not_found);
            } else {
                // The loader stays visible until Picasso calls back, and both onSuccess and
                // onError hide it. If the load fails, error() shows the not_found drawable.
                holder.loader.setVisibility(View.VISIBLE);
                // A final copy, so the anonymous Callback can reach this row's loader.
                final NewsHolder holder1 = holder;
                Picasso.with(getContext()).load(current.getPathImage()).error(R.drawable.not_found).into(holder.image, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder1.loader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        holder1.loader.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            holder.image.setImageResource(R.drawable.none);
            // The background colour cycles through COLORS by position. For example, position 7
            // gives 7 % 6 = 1, which is "#c0392b".
            holder.image.setBackgroundColor(Color.parseColor(COLORS[position % COLORS.length]));
        }


        return v;
    }

    /**
     * Views of one row, looked up once when it is inflated and reached later through the view tag.
     */
    private static class NewsHolder {
        TextView title;
        TextView team;
        TextView date;
        SmartImageView image;
        View shadow;
        View loader;
    }
}
