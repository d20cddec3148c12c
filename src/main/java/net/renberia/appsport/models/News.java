/*
 * News item as decoded from JSON; only IDNews has a setter, so a caller can build a bare item
 * holding just an id, and that id is all the details screen needs to fetch the full item.
 */
package net.renberia.appsport.models;

import java.util.Date;

/**
 * Actualité du club (champs JSON du même nom).
 */
public class News {
    private int IDNews;
    private String teamName;
    private String title;
    private String content;
    private Date date;
    private boolean hasImage;
    private String pathImage;

    public int getIDNews() { return IDNews; }
    public void setIDNews(int IDNews) { this.IDNews = IDNews; }
    public String getTeamName() { return teamName; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public Date getDate() { return date; }
    public boolean hasImage() { return hasImage; }
    public String getPathImage() { return pathImage; }
}
