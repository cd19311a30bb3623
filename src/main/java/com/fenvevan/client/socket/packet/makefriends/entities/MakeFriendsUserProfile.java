/*
 * Represents one user's public profile: identity, text, age, country, images, sex and quarantine
 * status. parseList walks the "profiles" array of a server message, creates an empty profile for
 * each entry and fills it through parse. onEncode writes the same eleven keys that parse reads.
 * Most string fields default to "", while the image ids default to null.
 */
package com.fenvevan.client.socket.packet.makefriends.entities;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.JsonFactory;

import java.util.Vector;

public class MakeFriendsUserProfile extends JsonFactory
{

  private String userId;
  private String aboutMe;
  private int age;
  private String currentCountry;
  private boolean quarantined;
  private long quarantinedTill;
  private String quarantineReason;
  private String avatarId;
  private String fullName;
  private String coverImageId;
  private String sex;


  public MakeFriendsUserProfile()
  {
    super();
    this.userId = "";
    this.aboutMe = "";
    this.age = 0;
    this.currentCountry = "";
    this.quarantined = false;
    this.quarantinedTill = 0;
    this.quarantineReason = "";
    // Unlike the other strings, both image ids start as null, so code reading getAvatarId or
    // getCoverImageId must handle null on a fresh object.
    this.avatarId = null;
    this.fullName = "";
    this.coverImageId = null;
    this.sex = "";
  }


  public MakeFriendsUserProfile(String userId, String aboutMe, int age, String currentCountry, boolean quarantined,
      long quarantinedTill, String quarantineReason, String avatarId, String fullName, String coverImageId, String sex)
  {
    super();
    this.userId = userId;
    this.aboutMe = aboutMe;
    this.age = age;
    this.currentCountry = currentCountry;
    this.quarantined = quarantined;
    this.quarantinedTill = quarantinedTill;
    this.quarantineReason = quarantineReason;
    this.avatarId = avatarId;
    this.fullName = fullName;
    this.coverImageId = coverImageId;
    this.sex = sex;
  }


  /**
   * A JSONException from a missing "profiles" key or a bad element is swallowed and ends the loop.
   * For example, if element 2 of 5 cannot be read, the vector holds only elements 0 and 1. The
   * result is never null.
   */
  public static final Vector parseList(JSONObject json)
  {
    Vector vProfiles = new Vector();
    try
    {
      JSONArray arProfilesJsonArray = json.getJSONArray("profiles");
      for (int i = 0; i < arProfilesJsonArray.length(); i++)
      {
        MakeFriendsUserProfile oMakeFriendsUserProfile = new MakeFriendsUserProfile();
        JSONObject jsonMakeFriendsUserProfile = arProfilesJsonArray.getJSONObject(i);
        oMakeFriendsUserProfile.parse(jsonMakeFriendsUserProfile);
        vProfiles.addElement(oMakeFriendsUserProfile);
      }
    }
    catch (JSONException e)
    {
    }

    return vProfiles;
  }


  /**
   * @return the aboutMe
   */
  public String getAboutMe()
  {
    return aboutMe;
  }


  /**
   * @return the age
   */
  public int getAge()
  {
    return age;
  }


  /**
   * @return the avatarId
   */
  public String getAvatarId()
  {
    return avatarId;
  }


  public String getCoverImageId()
  {
    return coverImageId;
  }


  /**
   * @return the currentCountry
   */
  public String getCurrentCountry()
  {
    return currentCountry;
  }


  /**
   * @return the fullName
   */
  public String getFullName()
  {
    // A null name is replaced by "" and stored back in the field, so later calls skip this branch.
    // onEncode reads the field directly and sees the replacement only after this getter has run
    // once.
    if (fullName == null)
    {
      fullName = "";
    }
    return fullName;
  }


  /**
   * @return the quarantineReason
   */
  public String getQuarantineReason()
  {
    return quarantineReason;
  }


  /**
   * @return the quarantinedTill
   */
  public long getQuarantinedTill()
  {
    return quarantinedTill;
  }


  public String getSex()
  {
    return sex;
  }


  /**
   * @return the userId
   */
  public String getUserId()
  {
    return userId;
  }


  /**
   * @return the quarantined
   */
  public boolean isQuarantined()
  {
    return quarantined;
  }


  @Override
  protected void onEncode(JSONObject json) throws JSONException
  {
    super.onEncode(json);
    json.put("userId", this.userId);
    json.put("aboutMe", this.aboutMe);
    json.put("age", this.age);
    json.put("currentCountry", this.currentCountry);
    json.put("quarantined", this.quarantined);
    json.put("quarantinedTill", this.quarantinedTill);
    json.put("quarantineReason", this.quarantineReason);
    json.put("avatarId", this.avatarId);
    json.put("fullName", this.fullName);
    json.put("coverImageId", this.coverImageId);
    json.put("sex", this.sex);
  }


  /**
   * The required fields are read in order with the throwing get accessors, and one shared catch
   * swallows the first failure. For example, if "age" is missing, userId and aboutMe are already
   * updated but every later field keeps its previous value. Reordering these lines changes which
   * fields survive a partial message.
   */
  public void parse(JSONObject json)
  {
    try
    {
      this.userId = json.getString("userId");
      this.aboutMe = json.getString("aboutMe");
      this.age = json.getInt("age");
      this.currentCountry = json.getString("currentCountry");
      this.quarantined = json.getBoolean("quarantined");
      this.quarantinedTill = json.getLong("quarantinedTill");
      // quarantineReason and coverImageId use optString, so their absence alone does not abort the
      // parse.
      this.quarantineReason = json.optString("quarantineReason");
      this.avatarId = json.getString("avatarId");
      this.fullName = json.getString("fullName");
      this.coverImageId = json.optString("coverImageId");
      this.sex = json.getString("sex");
    }
    catch (JSONException e)
    {
    }
  }

}
