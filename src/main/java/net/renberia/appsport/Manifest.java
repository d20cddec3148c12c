/*
 * Holds one custom permission name as a string constant.
 */
package net.renberia.appsport;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "net.renberia.villacoublay.permission.C2D_MESSAGE";
  }
}
