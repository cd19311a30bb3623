/*
 * Decodes the reply to a settings change into a MakeFriendsUserSettings object. The common
 * response fields are decoded by the parent first, then the nested "settings" object is parsed.
 */
package com.fenvevan.client.socket.packet.makefriends;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.makefriends.entities.MakeFriendsUserSettings;
import com.fenvevan.client.socket.packet.makefriends.types.MakeFriendsPacketType;

public class SetMakeFriendsSettingsResponse extends MakeFriendsResponsePacket
{
  /**
   * Stays null until onDecode has run, so callers should read it only after decoding.
   */
  private MakeFriendsUserSettings settings = null;


  public SetMakeFriendsSettingsResponse()
  {
    super(MakeFriendsPacketType.SET_SETTINGS_RESPONSE);
  }


  /**
   * @return the settings
   */
  public MakeFriendsUserSettings getSettings()
  {
    return this.settings;
  }


  @Override
  public void onDecode(JSONObject json) throws JSONException
  {
    super.onDecode(json);

    // There is no catch here, so a JSONException from reading "settings" leaves onDecode and
    // settings stays as it was. A present but incomplete object is still accepted, because parse
    // swallows its own errors.
    JSONObject tokenObj = json.getJSONObject("settings");
    this.settings = new MakeFriendsUserSettings();
    this.settings.parse(tokenObj);
  }
}
