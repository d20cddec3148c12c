/*
 * Read-only record of one match event as decoded from the server's JSON: the fields have no
 * initializers and no setters, so every value comes from the decoder and each getter returns its
 * field as stored.
 */
package net.renberia.appsport.models;

import java.util.Date;

/**
 * Evènement d'un match (champs JSON du même nom). keyName vaut par exemple "DEBUT_DE_MATCH" ou "MI_TEMPS".
 */
public class Event {
    private int IDEvent;
    private int IDTeam;
    private String keyName;
    private String name;
    private String player;
    private String comment;
    private String chrono;
    private Date date;
    private boolean hasImage;
    private String pathImage;
    private boolean highlighted;
    private int background_color;
    private int info_temps;
    /**
     * The four reaction counters are independent ints; nothing here ties them together or keeps
     * them non-negative.
     */
    private int likeCounter;
    private int notLikeCounter;
    private int applause;
    private int sweetWords;

    public int getIDEvent() { return IDEvent; }
    public int getIDTeam() { return IDTeam; }
    public String getKeyName() { return keyName; }
    public String getName() { return name; }
    public String getPlayer() { return player; }
    public String getComment() { return comment; }
    public String getChrono() { return chrono; }
    public Date getDate() { return date; }
    public boolean getHasImage() { return hasImage; }
    public String getPathImage() { return pathImage; }
    public boolean isHighlighted() { return highlighted; }
    public int getBackground_color() { return background_color; }
    public int getInfo_temps() { return info_temps; }
    public int getLikeCounter() { return likeCounter; }
    public int getNotLikeCounter() { return notLikeCounter; }
    public int getApplause() { return applause; }
    public int getSweetWords() { return sweetWords; }
}
