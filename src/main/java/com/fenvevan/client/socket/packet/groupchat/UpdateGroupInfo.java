/*
 * Request of packet type 8 to change a group's name, topic or avatar. The three constructors set
 * either the avatar file id, the name and topic, or all three, and any field left unset stays
 * null. Everything goes into a nested PropertiesToUpdate object, and putOpt drops null fields, so
 * only the chosen properties are sent.
 */
package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;

public class UpdateGroupInfo extends GroupChat {

    private static final int PACKET_TYPE = 8;

    private String name;
    private String temporaryAvatarFileId;
    private String topic;

    /**
     * Name and topic stay null here, so an encoded packet carries only TemporaryAvatarFileId.
     */
    public UpdateGroupInfo(String from, String groupId, String temporaryAvatarFileId) {
        super(PACKET_TYPE, from, groupId);
        this.temporaryAvatarFileId = temporaryAvatarFileId;
    }

    /**
     * The avatar id stays null here, so it is left out of PropertiesToUpdate when encoding.
     */
    public UpdateGroupInfo(String from, String groupId, String name, String topic) {
        super(PACKET_TYPE, from, groupId);
        this.name = name;
        this.topic = topic;
    }

    public UpdateGroupInfo(String from, String groupId, String name, String topic, String temporaryAvatarFileId) {
        super(PACKET_TYPE, from, groupId);
        this.name = name;
        this.topic = topic;
        this.temporaryAvatarFileId = temporaryAvatarFileId;
    }

    public String getName() {
        return name;
    }

    public String getTemporaryAvatarFileId() {
        return temporaryAvatarFileId;
    }

    public String getTopic() {
        return topic;
    }

    public void onDecode(JSONObject json) throws JSONException {
        super.onDecode(json);
        // getJSONObject requires PropertiesToUpdate on decode, even when it holds no properties.
        JSONObject properties = json.getJSONObject("PropertiesToUpdate");
        name = properties.optString("Name", null);
        topic = properties.optString("Topic", null);
        // A missing avatar id decodes as null, like name and topic. Re-encoding therefore leaves
        // it out.
        temporaryAvatarFileId = properties.optString("TemporaryAvatarFileId", null);
    }

    public void onEncode(JSONObject json) throws JSONException {
        super.onEncode(json);
        JSONObject properties = new JSONObject();
        properties.putOpt("Name", name);
        properties.putOpt("Topic", topic);
        properties.putOpt("TemporaryAvatarFileId", temporaryAvatarFileId);
        json.put("PropertiesToUpdate", properties);
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setTemporaryAvatarFileId(String temporaryAvatarFileId) {
        this.temporaryAvatarFileId = temporaryAvatarFileId;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
