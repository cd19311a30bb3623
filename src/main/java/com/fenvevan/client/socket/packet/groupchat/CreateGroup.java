package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

/**
 * This class requests the server to create a new group chat.
 * 
 */
public class CreateGroup extends GroupChat {

	private static final int PACKET_TYPE = 1;
	private String name;
	private String topic;
	
	/**
	 * Creates a new {@link CreateGroup} instance.
	 */
	public CreateGroup(String userId, String name) {
		// The two-argument base constructor leaves groupId null, so the encoded packet carries no
		// GroupId.
		super(PACKET_TYPE, userId);
		this.name = name;
	}
	
	/**
	 * Creates a new {@link CreateGroup} instance.
	 */
	public CreateGroup(String userId, String name, String topic) {
		this(userId, name);
		this.topic = topic;
	}
	
	/**
	 * Returns the name of the group chat.
	 * @return the name of the group chat
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the topic of the group chat.
	 * @return the topic of the group chat
	 */
	public String getTopic() {
		return topic;
	}
   
	@Override
	public void onEncode(JSONObject json) throws JSONException {
		super.onEncode(json);
		// Both are optional; putOpt leaves out a null name or topic.
		json.putOpt("Name", name);
		json.putOpt("Topic", topic);
	}
	
	/**
	 * Should not be used.
	 */
    @Override
    public void setGroupId(String groupId) {
		// Always throws, so a CreateGroup built by the client never gets a group ID through this
		// setter.
		throw new RuntimeException("Not supported for CreateGroup");
    }

	/**
	 * Sets the new name of the group chat.
	 * @param name the new name of the group chat
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the topic of the group chat.
	 * @param topic the topic of the group chat
	 */
	public void setTopic(String topic) {
		this.topic = topic;
	}
}
