/*
 * Settings screen with two accordion groups: the club's teams to follow and the kinds of
 * notification. Choices are stored in the default shared preferences under "teamsSelected" and
 * "notificationsSelected". onCreate reads both sets and, on first run when no notification set
 * exists, writes defaults and subscribes to Firebase Messaging topics. onCreateView builds the
 * group lists, fetching the team list from the API, and sets up a next button that is only usable
 * once a team is followed. The static refresh lets other code update that button from a set it
 * passes in, through the view kept in rootView.
 */
package net.renberia.appsport.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.renberia.appsport.APIServices;
import net.renberia.appsport.AssetsPropertyReader;
import net.renberia.appsport.MyAPI;
import net.renberia.appsport.MyResponse;
import net.renberia.appsport.R;
import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.adapters.ExpandableListAdapter;
import net.renberia.appsport.interfaces.FragmentInteractionInterface;
import net.renberia.appsport.models.Notification;
import net.renberia.appsport.models.Team;
import net.renberia.appsport.services.APICallback;

import retrofit2.Call;

public class ParametersFragment extends Fragment {

    private ExpandableListView expListView;
    private List<String> listDataHeader;
    private List<Team> listDataChildTeam;
    private List<Notification> listDataChildNotification;
    private FragmentInteractionInterface mainActivity;
    private SharedPreferences myPrefs;
    private FrameLayout loader;
    private Set<String> teamsSelected;
    private Set<String> notificationsSelected;
    /**
     * Static, so it holds the view of the latest onCreateView; refresh needs onCreateView to have
     * run at least once.
     */
    private static View rootView;

    public ParametersFragment() {
        // Required public constructor
        listDataChildTeam = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // teamsSelected may stay null here. It is read again in onCreateView and in the click
        // handler, since it can change later.
        myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        teamsSelected = myPrefs.getStringSet("teamsSelected", null);
        notificationsSelected = myPrefs.getStringSet("notificationsSelected", null);

        // A missing notification set marks a first run. Once initParameters has written defaults,
        // later creations skip this.
        if(notificationsSelected == null) {
            initParameters();
        }
    }

    /**
     * Writes the default notification choices and then subscribes to the matching topics.
     */
    private void initParameters() {
        SharedPreferences.Editor editor = this.myPrefs.edit();

        // Copied into a new set because the set returned by getStringSet must not be modified. On
        // first run this starts empty.
        Set<String> notificationsInit = new HashSet<>(myPrefs.getStringSet("notificationsSelected", new HashSet<String>() ));

        notificationsInit.add("notify_startend");
        notificationsInit.add("notify_score");
        // The default set leaves out "notify_other", so the "other match events" row starts
        // unchecked.
        notificationsInit.add("notify_info");

        notificationsSelected = notificationsInit;
        editor.putStringSet("notificationsSelected", notificationsInit);

        // apply writes in the background; notificationsSelected already holds the same set, so
        // this fragment does not wait on the write.
        editor.apply();

        subscribe_topic_info();
    }

    /**
     * Does nothing without a context. Otherwise it subscribes to the club's info topic and to one
     * topic per followed team. For example, club "5" with teams {"12","40"} gives
     * "notifications-5-info", "notifications-12-team" and "notifications-40-team".
     */
    private void subscribe_topic_info() {
        if(this.getContext() != null) {
            String ID_Club = (new AssetsPropertyReader(this.getContext())).getProperties("custom.properties").getProperty("IDClub");

            FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + ID_Club + "-info");

            if(teamsSelected != null && teamsSelected.size()>0){
                Iterator<String> iterator = teamsSelected.iterator();
                while (iterator.hasNext()) {
                    String id = iterator.next();
                    FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + id + "-team");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_parameters, container, false);

        // get the listview
        expListView = (ExpandableListView) rootView.findViewById(R.id.AccordeonParams);
        loader = (FrameLayout) rootView.findViewById(R.id.loader);

        // preparing list data
        prepareListData();

        final ExpandableListAdapter listAdapter = new ExpandableListAdapter(this.getContext(), listDataHeader, listDataChildTeam, listDataChildNotification);

        // setting list adapter
        expListView.setAdapter(listAdapter);

        // Keeps at most one group open. Expanding group 1 while group 0 is open collapses 0, and
        // expanding the group already recorded collapses nothing. previousItem starts at -1 before
        // any expand.
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            int previousItem = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if(groupPosition != previousItem )
                    expListView.collapseGroup( previousItem );
                previousItem = groupPosition;
            }
        });

        final Button nextButton = (Button) rootView.findViewById(R.id.btnNext);

        teamsSelected = myPrefs.getStringSet("teamsSelected", null);

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Read again on each click, so choices made after the view was built are taken
                // into account.
                teamsSelected = myPrefs.getStringSet("teamsSelected", null);

                // With at least one team followed, a non-cancelable dialog appears whose only
                // button loads HomeFragment. With none, the click does nothing.
                if(teamsSelected.size() > 0){

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage("A tout moment vous pouvez modifier ces paramétrages en revenant sur cette page depuis le menu.")
                            .setTitle("Paramétrages")
                            .setCancelable(false)
                            .setPositiveButton("Fermer",
                                    new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int id) {
                                            mainActivity.loadFragment(new HomeFragment(), "home");
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // With no team followed, the button shows but is disabled and half transparent; refresh
        // turns it back on.
        if(teamsSelected == null || teamsSelected.size() == 0) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setEnabled(false);
            nextButton.setAlpha(.5f);
        }

        return rootView;
    }

    /**
     * Disables and dims the button on a null or empty set and restores it otherwise, using the
     * button from the last view built.
     */
    public static void refresh(Set<String> teamsSelected) {
        Button nextButton = (Button) rootView.findViewById(R.id.btnNext);

        if(teamsSelected == null || teamsSelected.size() == 0) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setEnabled(false);
            nextButton.setAlpha(.5f);
        }
        else {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1.0f);
        }
    }
    
    /*
     * Preparing the list data
     */
    private void prepareListData() {
        // Group order matters: index 0 is the team header and index 1 the notification header,
        // which the expandGroup(0) call below relies on.
        listDataHeader = new ArrayList<>();
        listDataChildNotification = new ArrayList<>();

        loader.setVisibility(View.VISIBLE);

        // Adding header data
        listDataHeader.add("Equipes à suivre");
        listDataHeader.add("Notifications");

        // The club id comes from the "IDClub" entry in custom.properties and must parse as an int
        // for the team request.
        String ID_Club = (new AssetsPropertyReader(this.getContext())).getProperties("custom.properties").getProperty("IDClub");
        APIServices apiservice = MyAPI.init(getActivity(), Team.class, "basic");
        Call<MyResponse<List<Team>>> call = apiservice.getListTeamsClub(Integer.parseInt(ID_Club));

        call.enqueue(new APICallback<MyResponse<List<Team>>>(this.getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<Team>> data) {
                List<Team> list_all_teams = data.getData();
                // The list outlives the view, so a recreated view starts it afresh.
                listDataChildTeam.clear();
                for (Team item: list_all_teams) {
                    // A team is marked followed when its id, as a string, is in the stored set.
                    // Nothing is marked when that set is null.
                    item.setisFollowed((teamsSelected != null && teamsSelected.contains(String.valueOf(item.getIDTeam()))));
                    listDataChildTeam.add(item);
                }
                // Opens the team group once its rows are in, unless no list view exists.
                if (expListView != null)
                    expListView.expandGroup(0, true);
                loader.setVisibility(View.GONE);
            }

            public void onFail(boolean fromServer) {
                loader.setVisibility(View.GONE);
                super.onFail(fromServer);
            }
        });

        // Adding child data
        listDataChildNotification.add(new Notification(0, "Début / Fin de match",(notificationsSelected.size() > 0 && notificationsSelected.contains("notify_startend")) ) );
        listDataChildNotification.add(new Notification(1, "Evolution du score",(notificationsSelected.size() > 0 && notificationsSelected.contains("notify_score")) ) );
        listDataChildNotification.add(new Notification(2, "Autres évènements de match",(notificationsSelected.size() > 0 && notificationsSelected.contains("notify_other")) ) );
        listDataChildNotification.add(new Notification(3, "Informations communauté",(notificationsSelected.size() > 0 && notificationsSelected.contains("notify_info")) ) );
    }

    /**
     * The host is kept only when it implements the interface; the dialog button goes through it,
     * and it is cleared in onDetach.
     */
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
     * this.getContext() throughout the class, including the subscription check and the property
     * reads, returns MainActivityMenu's context.
     */
    @Override
    public Context getContext(){
        return MainActivityMenu.getContext();
    }
}
