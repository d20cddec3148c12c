/*
 * Backs a two-group settings list in which group 0 holds teams and group 1 holds notification
 * kinds, each child drawn as a Switch. Flipping a switch sets the model's followed flag, rewrites
 * the matching string set in the default SharedPreferences ("teamsSelected" or
 * "notificationsSelected"), and subscribes or unsubscribes Firebase Cloud Messaging topics named
 * "notifications-<id>-<suffix>". The topics form the cross product of chosen teams and chosen
 * kinds. A team toggle therefore walks the stored kinds, and a kind toggle walks the cached team
 * ids. Each new team set is also passed to ParametersFragment.refresh.
 */
package net.renberia.appsport.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.renberia.appsport.AssetsPropertyReader;
import net.renberia.appsport.R;
import net.renberia.appsport.fragments.ParametersFragment;
import net.renberia.appsport.models.Notification;
import net.renberia.appsport.models.Team;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Log tag for every subscribe and unsubscribe trace below.
     */
    private static final String TAG = "ExpandableListAdapter";
    private Context _context;
    private List<String> _listDataHeader; // header titles
    private List<Team> _listDataChildTeams;
    private List<Notification> _listDataChildNotifications;
    private SharedPreferences myPrefs;
    /**
     * Team ids as strings, last persisted team set; subscribe_topic, unsubscribe_topic and the
     * info variants iterate it, so it must be current before a notification toggle.
     */
    private Set<String> teamsSelected;
    /**
     * Kind keys such as "notify_score"; the per-team topic methods read preferences directly
     * rather than this cache.
     */
    private Set<String> notificationsSelected;

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 List<Team> listChildDataTeams,
                                 List<Notification> listChildDataNotifications) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChildTeams = listChildDataTeams;
        this._listDataChildNotifications = listChildDataNotifications;
        myPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
        // A null default means both caches stay null until the first toggle when nothing was ever
        // saved; the topic loops check for null before iterating.
        teamsSelected = myPrefs.getStringSet("teamsSelected", null);
        notificationsSelected = myPrefs.getStringSet("notificationsSelected", null);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups are matched by index, not by header text: 0 is teams, 1 is notifications, and any
        // further header reports no children, so the header list must keep that order.
        return groupPosition == 0 ? this._listDataChildTeams.size() :
                (groupPosition == 1 ? this._listDataChildNotifications.size() : 0);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Same index mapping as getChildrenCount; a group beyond 1 yields null.
        return groupPosition == 0 ? this._listDataChildTeams.get(childPosition) :
                (groupPosition == 1 ? this._listDataChildNotifications.get(childPosition) : null);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in each group, so they repeat across groups, which is consistent
        // with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // getting the title for the group
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false lets the layout's params apply while the
            // adapter, not the list, attaches the view.
            convertView = inflater.inflate(R.layout.list_group, parent, false);
        }
        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, null);
        }
        // Children of any group other than 0 or 1 return the inflated view without setting up its
        // switch.
        if(groupPosition == 0) {
            Switch item = convertView.findViewById(R.id.lblListItem);
            final Team tmp_team = (Team) getChild(groupPosition, childPosition);
            item.setText(tmp_team.getName());
            // A recycled view still carries the previous row's listener, and setChecked would fire
            // it, toggling another team's preferences and topics; clearing it first avoids that.
            item.setOnCheckedChangeListener(null);
            item.setChecked(tmp_team.getisFollowed());
            item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Updating the model keeps the switch in the right state when this row is
                    // rebound after scrolling.
                    tmp_team.setisFollowed(isChecked);
                    updateTeamParameters(tmp_team.getIDTeam(), isChecked);
                }
            });
        } else if(groupPosition == 1) {
            Switch item = convertView.findViewById(R.id.lblListItem);
            final Notification tmp_notif = (Notification) getChild(groupPosition, childPosition);
            item.setText(tmp_notif.getName());
            item.setOnCheckedChangeListener(null);
            item.setChecked(tmp_notif.getisFollowed());
            item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    tmp_notif.setisFollowed(isChecked);
                    updateNotificationParameters(tmp_notif.getId(), isChecked);
                }
            });
        }
        return convertView;
    }

    /**
     * Adds or removes one team id, changes its topics, then persists. Example: stored {"3","7"}
     * with team 5 switched on becomes {"3","5","7"} and subscribes notifications-5-<suffix> for
     * each stored kind.
     */
    private void updateTeamParameters(int ID_Team, boolean add) {
        SharedPreferences.Editor editor = myPrefs.edit();
        // The stored set is copied into a new HashSet because the instance returned by
        // getStringSet must not be modified in place.
        Set<String> teamsupdate = new HashSet<>(myPrefs.getStringSet("teamsSelected", new HashSet<>()));
        if(add) {
            teamsupdate.add(String.valueOf(ID_Team));
            subscribe_topics_for_team(ID_Team);
        } else {
            teamsupdate.remove(String.valueOf(ID_Team));
            unsubscribe_topics_for_team(ID_Team);
        }
        teamsSelected = teamsupdate;
        editor.putStringSet("teamsSelected", teamsupdate);
        // commit writes synchronously, so the preference is saved before the fragment is
        // refreshed.
        editor.commit();
        ParametersFragment.refresh(teamsSelected);
    }

    /**
     * Subscribes one team to the topic of each notification kind already chosen. "notify_info"
     * maps to the "-team" suffix and the others map to their own names. Example: kinds
     * {"notify_score","notify_info"} with team 12 give notifications-12-score and
     * notifications-12-team.
     */
    private void subscribe_topics_for_team(int ID_team) {
        // The empty-set default means a team switched on with no kinds stored gets no topics.
        Set<String> notificationsSelected = new HashSet<>(myPrefs.getStringSet("notificationsSelected", new HashSet<>()));
        if(notificationsSelected != null && notificationsSelected.size() > 0) {
            if (notificationsSelected.contains("notify_startend")) {
                FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + ID_team + "-startend");
                Log.d(TAG, "Subscribe to topic: notifications-"+ ID_team + "-startend");
            }
            if (notificationsSelected.contains("notify_score")) {
                FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + ID_team + "-score");
                Log.d(TAG, "Subscribe to topic: notifications-"+ ID_team + "-score");
            }
            if (notificationsSelected.contains("notify_other")) {
                FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + ID_team + "-other");
                Log.d(TAG, "Subscribe to topic: notifications-"+ ID_team + "-other");
            }
            if (notificationsSelected.contains("notify_info")) {
                FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + ID_team + "-team");
                Log.d(TAG, "Subscribe to topic: notifications-"+ ID_team + "-team");
            }
        }
    }
    /**
     * Mirror of subscribe_topics_for_team with the same kind-to-suffix mapping, used when a team
     * is switched off.
     */
    private void unsubscribe_topics_for_team(int ID_team) {
        Set<String> notificationsSelected = new HashSet<>(myPrefs.getStringSet("notificationsSelected", new HashSet<>()));
        if(notificationsSelected != null && notificationsSelected.size() > 0) {
            if (notificationsSelected.contains("notify_startend")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("notifications-" + ID_team + "-startend");
                Log.d(TAG, "Unsubscribe from topic: notifications-"+ ID_team + "-startend");
            }
            if (notificationsSelected.contains("notify_score")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("notifications-" + ID_team + "-score");
                Log.d(TAG, "Unsubscribe from topic: notifications-"+ ID_team + "-score");
            }
            if (notificationsSelected.contains("notify_other")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("notifications-" + ID_team + "-other");
                Log.d(TAG, "Unsubscribe from topic: notifications-"+ ID_team + "-other");
            }
            if (notificationsSelected.contains("notify_info")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("notifications-" + ID_team + "-team");
                Log.d(TAG, "Unsubscribe from topic: notifications-"+ ID_team + "-team");
            }
        }
    }

    /**
     * Subscribes each cached team to one kind. Example: teams {"4","9"} and "score" give
     * notifications-4-score and notifications-9-score.
     */
    private void subscribe_topic(String topic) {
        if(teamsSelected != null && teamsSelected.size() > 0) {
            String id;
            Iterator<String> iter = teamsSelected.iterator();
            while (iter.hasNext()) {
                id = iter.next();
                FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + id + "-" + topic);
                Log.d(TAG, "Subscribe to topic: notifications-"+ id + "-" + topic);
            }
        }
    }
    /**
     * Mirror of subscribe_topic for the cached teams.
     */
    private void unsubscribe_topic(String topic) {
        if(teamsSelected != null && teamsSelected.size() > 0) {
            String id;
            Iterator<String> iter = teamsSelected.iterator();
            while (iter.hasNext()) {
                id = iter.next();
                FirebaseMessaging.getInstance().unsubscribeFromTopic("notifications-" + id + "-" + topic);
                Log.d(TAG, "Unsubscribe from topic: notifications-" + id + "-" + topic);
            }
        }
    }

    /**
     * Info kind has two parts: a club-wide topic keyed by IDClub from the assets file
     * custom.properties, plus one "-team" topic per cached team, matching the suffix
     * subscribe_topics_for_team uses for "notify_info".
     */
    private void subscribe_topic_info() {
        if(_context != null) {
            String ID_Club;
            String id;
            AssetsPropertyReader assetsPropertyReader = new AssetsPropertyReader(_context);
            Properties p = assetsPropertyReader.getProperties("custom.properties");
            ID_Club = p.getProperty("IDClub");
            FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + ID_Club + "-info");
            Log.d(TAG, "Subscribe to topic: notifications-"+ ID_Club + "-info");
            if(teamsSelected != null && teamsSelected.size() > 0) {
                Iterator<String> iter = teamsSelected.iterator();
                while (iter.hasNext()) {
                    id = iter.next();
                    FirebaseMessaging.getInstance().subscribeToTopic("notifications-" + id + "-team");
                    Log.d(TAG, "Subscribe to topic: notifications-"+ id + "-team");
                }
            }
        }
    }
    /**
     * Undoes both parts of subscribe_topic_info.
     */
    private void unsubscribe_topic_info() {
        if(_context != null) {
            String ID_Club;
            String id;
            AssetsPropertyReader assetsPropertyReader = new AssetsPropertyReader(_context);
            Properties p = assetsPropertyReader.getProperties("custom.properties");
            ID_Club = p.getProperty("IDClub");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("notifications-" + ID_Club + "-info");
            Log.d(TAG, "Unsubscribe from topic: notifications-"+ ID_Club + "-info");
            if(teamsSelected != null && teamsSelected.size() > 0) {
                Iterator<String> iter = teamsSelected.iterator();
                while (iter.hasNext()) {
                    id = iter.next();
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("notifications-" + id + "-team");
                    Log.d(TAG, "Unsubscribe from topic: notifications-"+ id + "-team");
                }
            }
        }
    }

    /**
     * Maps notification id 0 to startend, 1 to score, 2 to other and 3 to info, updating both the
     * stored keys and the topics; any other id leaves the set unchanged, but it is still written
     * back.
     */
    private void updateNotificationParameters(int notification, boolean add) {
        SharedPreferences.Editor editor = myPrefs.edit();
        Set<String> notificationsupdate = new HashSet<>(myPrefs.getStringSet("notificationsSelected", new HashSet<>()));
        if(add) {
            switch (notification) {
                case 0:
                    notificationsupdate.add("notify_startend");
                    subscribe_topic("startend");
                    break;
                case 1:
                    notificationsupdate.add("notify_score");
                    subscribe_topic("score");
                    break;
                case 2:
                    notificationsupdate.add("notify_other");
                    subscribe_topic("other");
                    break;
                case 3:
                    notificationsupdate.add("notify_info");
                    subscribe_topic_info();
                    break;
            }
        } else {
            switch (notification) {
                case 0:
                    notificationsupdate.remove("notify_startend");
                    unsubscribe_topic("startend");
                    break;
                case 1:
                    notificationsupdate.remove("notify_score");
                    unsubscribe_topic("score");
                    break;
                case 2:
                    notificationsupdate.remove("notify_other");
                    unsubscribe_topic("other");
                    break;
                case 3:
                    notificationsupdate.remove("notify_info");
                    unsubscribe_topic_info();
                    break;
            }
        }
        // Only the cache is refreshed here; the per-team topic methods re-read preferences, so the
        // commit below is what they see.
        notificationsSelected = notificationsupdate;
        editor.putStringSet("notificationsSelected", notificationsupdate);
        editor.commit();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports selectable, though toggling is handled by each switch's listener.
        return true;
    }
}
