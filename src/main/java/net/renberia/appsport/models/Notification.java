/*
 * Settings entry built in code from an id, a name and a follow flag; only the flag can change
 * later, through setisFollowed, while id and name stay as constructed.
 */
package net.renberia.appsport.models;

/**
 * Type de notification proposé dans les paramètres.
 */
public class Notification {
    private int id;
    private String name;
    private boolean isFollowed;

    public Notification(int id, String name, boolean isFollowed) {
        this.id = id;
        this.name = name;
        this.isFollowed = isFollowed;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public boolean getisFollowed() { return isFollowed; }
    public void setisFollowed(boolean isFollowed) { this.isFollowed = isFollowed; }
}
