/*
 * Shows the club's latest news in a grid, filtered by the teams the user picked. When the view is
 * created it reads the club id from the custom.properties asset and joins the team ids stored in
 * the default shared preferences with commas. It then sends an asynchronous request for up to
 * NB_NEWS items while a loader overlay is visible. On success the grid gets a NewsAdapter and the
 * loader is hidden. Tapping an item opens CommunityFragmentDetails for that News through the host
 * activity.
 */
package net.renberia.appsport.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.renberia.appsport.APIServices;
import net.renberia.appsport.AssetsPropertyReader;
import net.renberia.appsport.MyAPI;
import net.renberia.appsport.MyResponse;
import net.renberia.appsport.R;
import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.adapters.NewsAdapter;
import net.renberia.appsport.interfaces.FragmentInteractionInterface;
import net.renberia.appsport.models.News;
import net.renberia.appsport.services.APICallback;

import retrofit2.Call;

public class CommunityFragment extends Fragment {

    private NewsAdapter mAdapterNews;
    /**
     * Read from assets only once per fragment instance and reused when the view is recreated.
     */
    private Properties properties;

    private FrameLayout loader;
    public String ID_Club;
    private GridView listeNews;

    /**
     * Maximum number of news items requested per load; public, static and mutable, so other code
     * can change it for later loads.
     */
    public static int NB_NEWS = 30;


    private FragmentInteractionInterface mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(properties==null)
        {
            AssetsPropertyReader assetsPropertyReader = new AssetsPropertyReader(MainActivityMenu.getContext());
            properties = assetsPropertyReader.getProperties("custom.properties");
        }
        // IDClub must be a decimal integer, because it goes through Integer.parseInt before the
        // request is sent.
        ID_Club = properties.getProperty("IDClub");

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An empty set is the default, so with no saved preference the team filter is sent as an
        // empty string.
        Set<String> teamsSelected = myPrefs.getStringSet("teamsSelected", new HashSet<String>());

        String myTeams = "";
        // Iteration order of the stored set is not fixed. For example, {"12","15"} may give
        // "12,15," or "15,12,", and the trailing comma is then cut.
        for (String team : teamsSelected) {
            myTeams += team;
            myTeams += ",";
        }
        // Drop the trailing comma, if any team was selected
        if (!myTeams.isEmpty()) {
            myTeams = myTeams.substring(0, myTeams.length()-1);
        }

        View v = inflater.inflate(R.layout.fragment_community, container, false);

        loader = (FrameLayout)v.findViewById(R.id.loader);
        // The loader covers the grid until the request either succeeds or fails.
        loader.setVisibility(View.VISIBLE);

        APIServices apiservice = MyAPI.init(getActivity(), News.class, "basic");


        // Asks the API for the club's notifications, at most NB_NEWS of them, restricted to the
        // comma-separated team list.
        Call<MyResponse<List<News>>> call = apiservice.getListNotifications(Integer.parseInt(ID_Club), NB_NEWS, myTeams);
        call.enqueue(new APICallback<MyResponse<List<News>>>(MainActivityMenu.getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<News>> data) {

                List<News> list_news = data.getData();

                mAdapterNews = new NewsAdapter(MainActivityMenu.getContext(), R.layout.item_news_image, list_news);
                loader.setVisibility(View.GONE);
                // listeNews is assigned further down in this method. With Retrofit on Android,
                // enqueue delivers the callback later on the main thread, after this method has
                // returned, so the field is set by then.
                listeNews.setAdapter(mAdapterNews);


            }

            @Override
            public void onFail(boolean fromServer) {
                // The loader is hidden before the base class handles the failure, so it does not
                // stay on screen over an empty grid.
                loader.setVisibility(View.GONE);
                super.onFail(fromServer);
            }
        });

        listeNews = (GridView)v.findViewById(R.id.news_list);
        listeNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CommunityFragmentDetails f = new CommunityFragmentDetails();
                // The News is taken from the adapter at the tapped position and handed to the
                // detail fragment before that fragment is shown under the tag "news".
                f.setNews((News)listeNews.getAdapter().getItem(i));
                mainActivity.loadFragment(f, "news");
            }
        });
        // Closes the dialog shared through MainActivityMenu once the view is built, without
        // waiting for the news request to finish.
        MainActivityMenu.dialog.dismiss();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mainActivity is set only for hosts that implement the interface; the item click listener
        // depends on it.
        if (context instanceof FragmentInteractionInterface) {
            mainActivity = (FragmentInteractionInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }
}
