/*
 * Builds the outgoing notice that a given user's profile was viewed. The constructor fixes the
 * packet type, and encoding adds only the target userId. Construction fails if there is no id.
 */
package com.fenvevan.client.socket.packet.makefriends.events;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.makefriends.MakeFriendsPacket;
import com.fenvevan.client.socket.packet.makefriends.types.MakeFriendsPacketType;
import com.fenvevan.client.utils.StringUtil;

public class ProfileViewedEvent extends MakeFriendsPacket
{
  private String userId;


  public ProfileViewedEvent(String userId)
      throws NullPointerException
  {
    super(MakeFriendsPacketType.PROFILE_VIEWED_EVENT);
    this.userId = userId;

    // Both null and the empty string are rejected with NullPointerException. As a result, any
    // instance that exists always encodes a non-empty userId.
    if (StringUtil.isNullOrEmpty(this.userId))
    {
      throw new NullPointerException();
    }
  }


  @Override
  protected void onEncode(JSONObject json) throws JSONException
  {
    super.onEncode(json);
    json.put("userId", this.userId);
  }
}
