/*
 * Carries the three user counters of the make-friends feature between JSON and Java fields.
 * onEncode and parse use the same three keys, so an encoded object parses back to equal values.
 * There is no explicit constructor, so every counter starts at 0 until parse or a setter runs.
 */
package com.fenvevan.client.socket.packet.makefriends.entities;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.JsonFactory;

public class MakeFriendsInfo extends JsonFactory
{
  private int totalRegistered;
  private int totalVisible;
  private int totalOnline;


  /**
   * @return the totalOnline
   */

  public int getTotalOnline()
  {
    return totalOnline;
  }


  /**
   * @return the totalRegistered
   */

  public int getTotalRegistered()
  {
    return totalRegistered;
  }


  /**
   * @return the totalVisible
   */

  public int getTotalVisible()
  {
    return totalVisible;
  }


  @Override
  protected void onEncode(JSONObject json) throws JSONException
  {
    super.onEncode(json);
    json.put("totalRegistered", this.totalRegistered);
    json.put("totalVisible", this.totalVisible);
    json.put("totalOnline", this.totalOnline);
  }


  public void parse(JSONObject json)
  {
    // All three reads use optInt inside a method that declares no exception. A message lacking one
    // of the counters still updates the other two.
    this.totalRegistered = json.optInt("totalRegistered");
    this.totalVisible = json.optInt("totalVisible");
    this.totalOnline = json.optInt("totalOnline");
  }


  /**
   * @param totalOnline the totalOnline to set
   */

  public void setTotalOnline(int totalOnline)
  {
    this.totalOnline = totalOnline;
  }


  /**
   * @param totalRegistered the totalRegistered to set
   */

  public void setTotalRegistered(int totalRegistered)
  {
    this.totalRegistered = totalRegistered;
  }


  /**
   * @param totalVisible the totalVisible to set
   */

  public void setTotalVisible(int totalVisible)
  {
    this.totalVisible = totalVisible;
  }

}
