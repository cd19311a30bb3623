/*
 * Integer type codes that tag each make-friends packet; constructors pass them to the
 * MakeFriendsPacket parent. Each request uses an odd value and its response the next even one. For
 * example, SET_SETTINGS_REQUEST is 0x0B and SET_SETTINGS_RESPONSE is 0x0C.
 */
package com.fenvevan.client.socket.packet.makefriends.types;

public interface MakeFriendsPacketType
{
  public static final int ENTER_MAKE_FRIENDS_REQUEST          = 0x01;
  public static final int ENTER_MAKE_FRIENDS_RESPONSE         = 0x02;
  public static final int EXIT_MAKE_FRIENDS_REQUEST           = 0x03;
  public static final int EXIT_MAKE_FRIENDS_RESPONSE          = 0x04;
  public static final int GET_PROFILE_REQUEST                 = 0x05;
  public static final int GET_PROFILE_RESPONSE                = 0x06;
  public static final int SET_PROFILE_REQUEST                 = 0x07;
  public static final int SET_PROFILE_RESPONSE                = 0x08;
  public static final int GET_SETTINGS_REQUEST                = 0x09;
  public static final int GET_SETTINGS_RESPONSE               = 0x0A;
  public static final int SET_SETTINGS_REQUEST                = 0x0B;
  public static final int SET_SETTINGS_RESPONSE               = 0x0C;
  public static final int GET_INFO_REQUEST                    = 0x0D;
  public static final int GET_INFO_RESPONSE                   = 0x0E;
  public static final int GET_PROFILE_BATCH_REQUEST           = 0x0F;
  public static final int GET_PROFILE_BATCH_RESPONSE          = 0x10;
  public static final int GET_RULES_REQUEST                   = 0x11;
  public static final int GET_RULES_RESPONSE                  = 0x12;
  /**
   * The values jump from 0x12 to 0x19, leaving 0x13 through 0x18 unassigned here, so a new
   * constant must not reuse a value already listed.
   */
  public static final int GET_FILTERS_REQUEST                 = 0x19;
  public static final int GET_FILTERS_RESPONSE                = 0x1A;
  /**
   * The two event types have no paired response codes.
   */
  public static final int PROFILE_VIEWED_EVENT                = 0x1B;
  public static final int FRIEND_INVITED_EVENT                = 0x1C;
}
