/*
 * Version numbers arrive as strings and the getters return them unchanged; ordering them needs
 * parsing, such as Tools.Version's part-by-part comparison.
 */
package net.renberia.appsport.models;

/**
 * Versions de l'application connues du serveur.
 */
public class Versionning {
    private String min_version;
    private String current_version;
    private String url_update;

    public String getMin_version() { return min_version; }
    public String getCurrent_version() { return current_version; }
    public String getUrl_update() { return url_update; }
}
