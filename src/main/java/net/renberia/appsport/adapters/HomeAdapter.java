package net.renberia.appsport.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.List;

import net.renberia.appsport.models.Match;

/**
 * Base des adapteurs de matchs de l'accueil (live, à venir, historique)
 */
public abstract class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected List<Match> mDataset;

    public HomeAdapter(List<Match> myDataset) {
        mDataset = myDataset;
    }

    public List<Match> getmDataset() {
        return mDataset;
    }
}
