/*
 * Lists the matches now live for the teams the user follows and keeps redrawing that list.
 * onCreateView inflates the layout and calls reload. reload reads the followed team ids from the
 * default shared preferences, joins them into one comma-separated string and asks the API for live
 * matches. On success it puts them in a HomeLiveAdapter, sizes the RecyclerView to fit every row,
 * and starts a one-second redraw loop on timerHandler, which onDestroyView stops. refresh asks
 * again and hands the new list to the adapter already in place.
 */
package net.renberia.appsport.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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
import net.renberia.appsport.adapters.HomeLiveAdapter;
import net.renberia.appsport.interfaces.FragmentInteractionInterface;
import net.renberia.appsport.models.Match;
import net.renberia.appsport.services.APICallback;

import retrofit2.Call;

public class LivesFragment extends Fragment {

    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach; the
     * empty-list dialog and the row click both switch screens through it.
     */
    private FragmentInteractionInterface mainActivity;
    /**
     * A new adapter is made on each successful reload; refresh() feeds data into this one, so a
     * reload must have succeeded before refresh is called.
     */
    public HomeLiveAdapter mAdapterLive;
    private RecyclerView liveRecyclerView;
    private boolean isFirstRefresh=true;
    private View loader;
    private SharedPreferences myPrefs;
    private Set<String> teamsSelected;
    /**
     * Bound to the looper of the thread that creates the fragment. Only the redraw loop uses it,
     * so clearing all its callbacks stops that loop and nothing else.
     */
    private final Handler timerHandler = new Handler();

    public LivesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Every load starts here: loader shown, team string built, request queued, and list view set
     * up. The adapter and the redraw loop are created only when the answer arrives.
     */
    private void reload(final View view){

        APIServices apiservice = MyAPI.init(getActivity(), Match.class, "basic");


        // The loader stays up until the request ends; onSuccess and onFail both hide it.
        loader.setVisibility(View.VISIBLE);
        myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With nothing ever saved this is an empty set, so the team string below stays empty.
        teamsSelected = myPrefs.getStringSet("teamsSelected", new HashSet<String>() );

        String myTeams = "";
        for (String team : teamsSelected) {
            myTeams += team;
            myTeams+=",";
        }
        // Drops the trailing comma, e.g. {"12","34"} gives "12,34," then "12,34" (order follows
        // the set's iteration). With no selected team the string stays empty.
        if (myTeams.length() > 0) {
            myTeams = myTeams.substring(0, myTeams.length() - 1);
        }


        // The joined string goes to the API as it is, an empty string included.
        Call<MyResponse<List<Match>>> call = apiservice.getMatchsLives(myTeams);

        call.enqueue(new APICallback<MyResponse<List<Match>>>(this.getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<Match>> data) {
                // The screen may have been left before the answer came.
                if (!isAdded()) {
                    return;
                }
                List<Match> list_matchs_live = data.getData();

                // An empty answer still builds an empty adapter and starts the loop; the dialog
                // only moves to the home screen once OK is pressed.
                if(list_matchs_live.size() == 0)
                    showAlert();

                mAdapterLive = new HomeLiveAdapter(list_matchs_live);
                try {
                    loadDatainRecycler(liveRecyclerView, mAdapterLive);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Redraws the live list every second, in place of the loop of an earlier load
                timerHandler.removeCallbacksAndMessages(null);
                // Reposts itself after each run, so it goes on until the handler's callbacks are
                // cleared here or in onDestroyView.
                Runnable timerRunnable = new Runnable() {
                    public void run() {
                        mAdapterLive.notifyDataSetChanged();
                        timerHandler.postDelayed(this, 1000);
                    }
                };
                timerHandler.postDelayed(timerRunnable, 1000);

                loader.setVisibility(View.GONE);
            }
            // Hides the loader, then leaves the rest of the failure handling to APICallback.
            public void onFail(boolean fromServer) {
                loader.setVisibility(View.GONE);
                super.onFail(fromServer);
            }
        });



        // onSuccess uses this view and its layout manager, so both must be set before the answer
        // is handled.
        liveRecyclerView = (RecyclerView) view.findViewById(R.id.matchs_live);
        liveRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManagerLive = new LinearLayoutManager(getActivity());

        liveRecyclerView.setLayoutManager(mLayoutManagerLive);
    }


    /**
     * Not cancelable, so only OK closes it, and OK always loads a new HomeFragment tagged "home".
     */
    private void showAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Actuellement, il n'y a aucun match en cours.")
                .setTitle("Live")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                mainActivity.loadFragment(new HomeFragment(), "home");
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lives, container, false);

        loader = view.findViewById(R.id.loader);

        reload(view);

        return view;
    }

    /**
     * Gives the list a fixed height of 110 dp per row, converted to pixels. For example, 3 rows
     * give 330 dp, or 660 px at a density of 2. With nested scrolling off, the list shows every
     * row at once and the outer layout does the scrolling.
     */
    private void loadDatainRecycler(RecyclerView recyclerView, final HomeAdapter mAdapter) {

        recyclerView.setAdapter(mAdapter);

        recyclerView.setNestedScrollingEnabled(false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int size_elem= 110;
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mAdapter.getItemCount() * size_elem,
                getResources().getDisplayMetrics());

        params.height = height;
        recyclerView.setLayoutParams(params);


        // A click opens LiveFragment for the match at that position, passing its id as a string
        // and its status as read. Long clicks do nothing.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity().getApplicationContext(), recyclerView ,new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        Match tmp_match = mAdapter.getmDataset().get(position);
                        mainActivity.loadFragment(LiveFragment.newInstance("" + tmp_match.getIDMatch(), tmp_match.getIDStatusMatch()), "live");
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {
                    }
                })
        );
    }


    /**
     * Sends the same request as reload but leaves the loader and the list layout alone, and swaps
     * only the adapter's data. It does not check isAdded and does not show the empty-list dialog.
     */
    public void refresh() {

        APIServices apiservice = MyAPI.init(getActivity(), Match.class, "basic");

        myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        teamsSelected = myPrefs.getStringSet("teamsSelected", new HashSet<String>() );

        String myTeams = "";
        for (String team : teamsSelected) {
            myTeams += team;
            myTeams+=",";
        }
        if (myTeams.length() > 0) {
            myTeams = myTeams.substring(0, myTeams.length() - 1);
        }

        Call<MyResponse<List<Match>>> call = apiservice.getMatchsLives(myTeams);

        call.enqueue(new APICallback<MyResponse<List<Match>>>(this.getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<Match>> data) {
                List<Match> list_matchs_live = data.getData();

                mAdapterLive.refresh(list_matchs_live);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list that goes stops being redrawn.
        timerHandler.removeCallbacksAndMessages(null);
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
     * Every this.getContext() in this class comes here, so the API callbacks get
     * MainActivityMenu's context and not the fragment host's.
     */
    @Override
    public Context getContext(){
        return MainActivityMenu.getContext();
    }
}
