/*
 * Builds the outgoing packet that asks to change the user's visibility setting. The constructor
 * tags it with SET_SETTINGS_REQUEST, and encoding adds the single integer.
 */
package com.fenvevan.client.socket.packet.makefriends;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.makefriends.types.MakeFriendsPacketType;

public class SetMakeFriendsSettingsRequest extends MakeFriendsPacket
{
  private int visibility;


  /**
   * @param visibility
   */
  public SetMakeFriendsSettingsRequest(int visibility)
  {
    super(MakeFriendsPacketType.SET_SETTINGS_REQUEST);
    this.visibility = visibility;
  }


  /**
   * @return the visibility
   */
  public int getVisibility()
  {
    return visibility;
  }


  @Override
  protected void onEncode(JSONObject json) throws JSONException
  {
    // Parent fields are written first. Visibility is then stored under the key "visibility", the
    // same key MakeFriendsUserSettings uses when encoding and parsing.
    super.onEncode(json);
    json.put("visibility", this.visibility);
  }
}
