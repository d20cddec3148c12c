package net.renberia.appsport.models;

/**
 * Application du club, telle que renvoyée par clubs/{id}/apps.
 */
public class ApplicationInfo {
}
