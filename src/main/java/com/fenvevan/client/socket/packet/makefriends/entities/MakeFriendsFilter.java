/*
 * Holds one search filter, an age range plus a gender string, that moves to and from JSON.
 * parseList turns the "filters" array of a server message into a Vector of these objects, each
 * filled by parse. onEncode writes the same three keys back out.
 */
package com.fenvevan.client.socket.packet.makefriends.entities;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.JsonFactory;

import java.util.Vector;

public class MakeFriendsFilter extends JsonFactory
{
  private int minAge;
  private int maxAge;
  private String gender;


  public MakeFriendsFilter()
  {
    // The default range 0 to 999 with an empty gender only lasts until parse or a setter replaces
    // it. parseList always calls parse right after this constructor.
    this(0, 999, "");
  }


  public MakeFriendsFilter(int minAge, int maxAge, String gender)
  {
    super();
    this.minAge = minAge;
    this.maxAge = maxAge;
    this.gender = gender;
  }


  /**
   * If reading the array or any element throws, the exception is swallowed and the loop stops. The
   * result then holds only the filters added before that point, and is empty but never null when
   * "filters" cannot be read.
   */
  public static final Vector parseList(JSONObject json)
  {
    Vector mfFilters = new Vector();

    try
    {
      JSONArray filterJsonArray = json.getJSONArray("filters");

      for (int i = 0; i < filterJsonArray.length(); i++)
      {
        MakeFriendsFilter filter = new MakeFriendsFilter();
        filter.parse(filterJsonArray.getJSONObject(i));
        mfFilters.addElement(filter);
      }
    }
    catch (JSONException e)
    {
    }

    return mfFilters;
  }


  /**
   * @return the gender
   */
  public String getGender()
  {
    return gender;
  }


  /**
   * @return the maxAge
   */
  public int getMaxAge()
  {
    return maxAge;
  }


  /**
   * @return the minAge
   */
  public int getMinAge()
  {
    return minAge;
  }


  @Override
  protected void onEncode(JSONObject json) throws JSONException
  {
    super.onEncode(json);
    json.put("minAge", this.minAge);
    json.put("maxAge", this.maxAge);
    // The gender field is written and read under the key "sex", not "gender". Both this method and
    // parse must keep that key in step with each other.
    json.put("sex", this.gender);
  }


  public void parse(JSONObject json)
  {
    // Every field is read with the opt accessors and parse declares no exception, so a missing key
    // still overwrites the field rather than leaving its earlier value.
    this.minAge = json.optInt("minAge");
    this.maxAge = json.optInt("maxAge");
    this.gender = json.optString("sex");
  }


  /**
   * @param gender the gender to set
   */

  public void setGender(String gender)
  {
    this.gender = gender;
  }


  /**
   * @param maxAge the maxAge to set
   */

  public void setMaxAge(int maxAge)
  {
    this.maxAge = maxAge;
  }


  /**
   * @param minAge the minAge to set
   */

  public void setMinAge(int minAge)
  {
    this.minAge = minAge;
  }

}
