/*
 * Read-only match record as decoded from the server's JSON, with teams, clubs, logos, scores,
 * date, type, duration, followers and events. Nothing here computes from the fields. Each getter
 * returns its field as stored, and the events getter hands out the array itself, so a caller that
 * changes it changes the match.
 */
package net.renberia.appsport.models;

import java.util.Date;

/**
 * Match tel que renvoyé par le serveur (champs JSON du même nom).
 * IDStatusMatch : 1 à venir, 2 en cours, 3 terminé. Les évènements sont du plus récent au plus ancien.
 */
public class Match {
    private int IDMatch;
    /**
     * Kept as a raw int; nothing here limits it to the three documented codes.
     */
    private int IDStatusMatch;
    private int IDTeam2;
    private int myTeamManager;
    private String team1;
    private String team2;
    private String clubTeam1;
    private String clubTeam2;
    private String logoClubTeam1;
    private String logoClubTeam2;
    private int scoreTeam1;
    private int scoreTeam2;
    private int tab_score_team_1;
    private int tab_score_team_2;
    private Date date;
    private String typeOfMatch;
    private int duration;
    private int followers;
    /**
     * Newest first: with four events, events[0] is the latest one and events[3] the earliest.
     */
    private Event[] events;

    public int getIDMatch() { return IDMatch; }
    public int getIDStatusMatch() { return IDStatusMatch; }
    public int getIDTeam2() { return IDTeam2; }
    public int getMyTeamManager() { return myTeamManager; }
    public String getTeam1() { return team1; }
    public String getTeam2() { return team2; }
    public String getClubTeam1() { return clubTeam1; }
    public String getClubTeam2() { return clubTeam2; }
    public String getLogoClubTeam1() { return logoClubTeam1; }
    public String getLogoClubTeam2() { return logoClubTeam2; }
    public int getScoreTeam1() { return scoreTeam1; }
    public int getScoreTeam2() { return scoreTeam2; }
    public int getTab_score_team_1() { return tab_score_team_1; }
    public int getTab_score_team_2() { return tab_score_team_2; }
    public Date getDate() { return date; }
    public String getTypeOfMatch() { return typeOfMatch; }
    public int getDuration() { return duration; }
    public int getFollowers() { return followers; }
    public Event[] getEvents() { return events; }
}
