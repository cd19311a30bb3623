/*
 * Builds the outgoing notice that a given user was invited as a friend. The constructor fixes the
 * packet type, and encoding adds only the target userId. Construction fails if there is no id.
 */
package com.fenvevan.client.socket.packet.makefriends.events;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.makefriends.MakeFriendsPacket;
import com.fenvevan.client.socket.packet.makefriends.types.MakeFriendsPacketType;
import com.fenvevan.client.utils.StringUtil;

public class FriendInvitedEvent extends MakeFriendsPacket
{
  private String userId;


  public FriendInvitedEvent(String userId)
      throws NullPointerException
  {
    super(MakeFriendsPacketType.FRIEND_INVITED_EVENT);
    this.userId = userId;

    // This check runs after super and after the assignment. A null or empty id therefore raises
    // NullPointerException, even for "", and no packet is returned.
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
