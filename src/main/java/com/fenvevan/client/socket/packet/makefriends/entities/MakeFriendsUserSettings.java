/*
 * Holds a user's id and visibility value as sent and received in make-friends settings messages.
 * It starts with "" and 0, is filled by parse from a decoded response, and writes the same two
 * keys back in onEncode.
 */
package com.fenvevan.client.socket.packet.makefriends.entities;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.JsonFactory;

public class MakeFriendsUserSettings extends JsonFactory
{

  private String userId;
  private int    visibility;


  /**
   * Default Constructor
   */
  public MakeFriendsUserSettings()
  {
    super();
    this.userId = "";
    this.visibility = 0;
  }


  public MakeFriendsUserSettings(String userId, int visibility)
  {
    super();
    this.userId = userId;
    this.visibility = visibility;
  }


  /**
   * @return the userId
   */
  public String getUserId()
  {
    return userId;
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
    super.onEncode(json);
    json.put("userId", this.userId);
    json.put("visibility", this.visibility);
  }


  public void parse(JSONObject json)
  {
    try
    {
      // The try is shared by both reads. If "userId" fails, both fields keep their previous
      // values. If only "visibility" fails, userId is already updated while visibility keeps its
      // old value. No error reaches the caller either way.
      this.userId = json.getString("userId");
      this.visibility = json.getInt("visibility");
    }
    catch (JSONException e)
    {
    }
  }

}
