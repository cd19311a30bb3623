/*
 * Integer presence constants; any implementing class can use them without qualification.
 */
package com.fenvevan.datamodel.types;

public interface Presence
{
  public static final int OFFLINE = 0;
  public static final int ONLINE = 1;
  public static final int AWAY = 2;
  public static final int BUSY = 4;
}
