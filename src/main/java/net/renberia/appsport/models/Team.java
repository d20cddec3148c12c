/*
 * Team decoded from JSON. isFollowed is transient, so serializers that honour that keyword skip
 * it; it starts false and only setisFollowed changes it.
 */
package net.renberia.appsport.models;

/**
 * Equipe du club ; isFollowed n'existe que dans l'appli.
 */
public class Team {
    private int IDTeam;
    private String name;
    private transient boolean isFollowed;

    public int getIDTeam() { return IDTeam; }
    public String getName() { return name; }
    public boolean getisFollowed() { return isFollowed; }
    public void setisFollowed(boolean isFollowed) { this.isFollowed = isFollowed; }
}
