/*
 * Read-only sponsor record decoded from JSON by field name; the two flags are read through
 * isDefaut and showAdd, which return them unchanged.
 */
package net.renberia.appsport.models;

/**
 * Sponsor actif du club (champs JSON du même nom).
 */
public class Sponsor {
    private int IDSponsors;
    private String pathImage;
    private String url;
    private boolean defaut;
    private boolean showAdd;

    public int getIDSponsors() { return IDSponsors; }
    public String getPathImage() { return pathImage; }
    public String getUrl() { return url; }
    public boolean isDefaut() { return defaut; }
    public boolean showAdd() { return showAdd; }
}
