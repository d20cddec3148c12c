/*
 * Shows a list of finished matches for the teams saved in the shared preferences, and opens a
 * match's live screen when a row is tapped. onCreateView inflates the layout and hands it to
 * reload, which reads the saved team ids, shows the loader and starts an asynchronous history
 * request. When the answer arrives, loadDatainRecycler attaches a new adapter, sizes the list to
 * its rows and wires the row taps. Row taps reach the host stored in onAttach.
 */
package net.renberia.appsport.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.renberia.appsport.APIServices;
import net.renberia.appsport.MyAPI;
import net.renberia.appsport.MyResponse;
import net.renberia.appsport.R;
import net.renberia.appsport.RecyclerItemClickListener;
import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.adapters.HomeAdapter;
import net.renberia.appsport.adapters.HomeHistoryAdapter;
import net.renberia.appsport.interfaces.FragmentInteractionInterface;
import net.renberia.appsport.models.Match;
import net.renberia.appsport.services.APICallback;

import retrofit2.Call;

public class HistoryFragment extends Fragment {
    private RecyclerView historyRecyclerView;
    public HomeHistoryAdapter mAdapterHistory;

    /**
     * Host that loads the next screen. It is set in onAttach only when the host implements
     * FragmentInteractionInterface, and reset to null in onDetach.
     */
    private FragmentInteractionInterface mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void reload(View v) {
        APIServices apiservice = MyAPI.init(getActivity(), Match.class, "basic");
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An absent key yields an empty set, which ends up as an empty team string below.
        Set<String> teamsSelected = myPrefs.getStringSet("teamsSelected",  new HashSet<String>());

        String myTeams = "";
        // Joins the ids with commas in whatever order the set iterates, which a Set does not
        // guarantee. For example, {"4","7"} may give "4,7," here and "4,7" after the trim below.
        for(String team : teamsSelected) {
            myTeams += team;
            myTeams += ",";
        }
        // Only a non-empty string has a trailing comma to drop; an empty set leaves the string
        // empty.
        if (myTeams.length() > 0) {
            myTeams = myTeams.substring(0, myTeams.length() - 1);
        }

        historyRecyclerView = (RecyclerView) v.findViewById(R.id.matchs_history);

        // The loader stays visible until either the dialog listener below or onSuccess hides it.
        v.findViewById(R.id.loader).setVisibility(View.VISIBLE);

        Call<MyResponse<List<Match>>> call = apiservice.getMatchsHistory(myTeams);
        // The listener handed to APICallback only hides the loader when it is invoked.
        call.enqueue(new APICallback<MyResponse<List<Match>>>(getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                v.findViewById(R.id.loader).setVisibility(View.GONE);
            }
        }){
            @Override
            public void onSuccess(MyResponse<List<Match>> data) {
                // The screen may have been left before the answer came.
                if (!isAdded()) {
                    return;
                }
                List<Match> list_matchs_history = data.getData();

                // A new adapter is built on every answer and replaces the one held in
                // mAdapterHistory.
                mAdapterHistory = new HomeHistoryAdapter(list_matchs_history);
                loadDatainRecycler(historyRecyclerView, mAdapterHistory);

                v.findViewById(R.id.loader).setVisibility(View.GONE);
            }
        });

        // These lines run right after enqueue and before the asynchronous answer, so the layout
        // manager is already in place when onSuccess attaches the adapter.
        historyRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManagerHistory = new LinearLayoutManager(getActivity());
        historyRecyclerView.setLayoutManager(mLayoutManagerHistory);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_history, container, false);
        reload(v);
        return v;
    }

    /**
     * Attaches the adapter, turns nested scrolling off and sets the list's height to 110 dp times
     * the row count, converted to pixels. For example, 3 rows give 330 dp, which is 990 px at a
     * density of 3.
     */
    private void loadDatainRecycler(RecyclerView recyclerView, final HomeAdapter mAdapter) {
        recyclerView.setAdapter(mAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAdapter.getItemCount() * 110, this.getResources().getDisplayMetrics());
        recyclerView.setLayoutParams(params);

        // Each call adds one more touch listener to the list. A tap reads the match at that
        // position from the adapter's data and asks the host to show it as a LiveFragment tagged
        // "live", passing the match id as a string and the match's status.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity().getApplicationContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Match tmp_match = mAdapter.getmDataset().get(position);

                LiveFragment liveFragment = LiveFragment.newInstance(""+tmp_match.getIDMatch(), tmp_match.getIDStatusMatch());
                mainActivity.loadFragment(liveFragment, "live");
            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentInteractionInterface) {
            mainActivity = (FragmentInteractionInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    /**
     * Every getContext() in this class, including the one handed to APICallback in reload, returns
     * MainActivityMenu's static context instead of the fragment's own.
     */
    @Override
    public Context getContext() {
        return MainActivityMenu.getContext();
    }
}
