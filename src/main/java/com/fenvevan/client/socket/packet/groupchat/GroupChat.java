package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.GenericPacket;
import com.fenvevan.client.utils.DateUtil;

/**
 * This is the base class for the GroupChat packets, and is itself derived from GenericPacket. The class defines a
 * couple of standard fields that are common to the more specialised packets.
 * 
 */

public abstract class GroupChat extends GenericPacket {

	private static final String KEY_GROUP_ID = "GroupId";
	private static final String KEY_MESSAGE_ID = "MessageId";
	private static final String KEY_TIME_STAMP = "TimeStamp";
	private static final String KEY_USER_ID = "UserId";

	private String userId;
	private String groupId;
	private String timeStampIso;

	/**
	 * Creates a new {@link GroupChat} instance of the given packetType
	 * 
	 * @param packetType The type of GroupChat packet to create
	 */
	public GroupChat(int packetType) {
		super(packetType);
		// Each packet gets a freshly generated message ID, which getMatchId parses as a number;
		// onDecode replaces it with the received one.
		this.messageId = generateMessageId();
	}

	/**
	 * Creates a new {@link GroupChat} instance.
	 * 
	 * @param packetType
	 *            the type of GroupChat packet to create
	 * @param userId
	 *            the user sending the packet
	 * @throws IllegalArgumentException
	 *             if userId is null
	 */
	public GroupChat(int packetType, String userId) {
		this(packetType);
		this.userId = userId;
		if (userId == null) {
			throw new IllegalArgumentException("userId may not be null");
		}
	}

	/**
	 * Creates a new {@link GroupChat} instance.
	 * 
	 * @param packetType
	 *            the type of GroupChat packet to create
	 * @param userId
	 *            the user sending the packet
	 * @param groupId
	 *            the group the packet refers to
	 * @throws IllegalArgumentException
	 *             if userId or groupId are null
	 */
	public GroupChat(int packetType, String userId, String groupId) {
		this(packetType, userId);
		this.groupId = groupId;
		if (groupId == null) {
			throw new IllegalArgumentException("groupId may not be null");
		}
	}

	/**
	 * Helper factory method for creating a command instance of {@link GroupChat} subclass based on the specified command
	 * type identifier.
	 * 
	 * @param packetType
	 *            The integer identifier of the specialized command type
	 * @return The created command instance, or null for an unknown type
	 */
	public static GenericPacket create(int packetType) {
		GroupChat command = null;

		// Only response and event types are listed; request types such as 1, 3, 5 or 26 return
		// null, as does any unknown value.
		switch (packetType) {
		case 2:
			command = new CreateGroupResponse();
			break;
		case 4:
			command = new GetGroupInfoResponse();
			break;
		case 6:
			command = new AddGroupMembersResponse();
			break;
		case 11:
			command = new ListGroupsForUserResponse();
			break;
		case 9:
			command = new UpdateGroupInfoResponse();
			break;
		case 15:
			command = new LeaveGroupResponse();
			break;
		case 13:
			command = new ListGroupMembersResponse();
			break;
		case 21:
			command = new RemoveGroupMembersResponse();
			break;
		case 18:
			command = new SendTextMessageResponse();
			break;
		case 23:
			command = new SendMediaMessageResponse();
			break;
		case 7:
			command = new GroupMemberAddedEvent();
			break;
		case 16:
			command = new GroupMemberRemovedEvent();
			break;
		case 19:
			command = new TextMessageEvent();
			break;
		case 24:
			command = new MediaMessageEvent();
			break;
		case 25:
			command = new GroupUpdatedEvent();
			break;
		case 27:
			command = new GetGroupHistoryResponse();
			break;
		case 29:
			command = new MuteAllGroupsNotificationsResponse();
			break;
		}

		return command;
	}

	/**
	 * Returns the group ID of the group chat.
	 * 
	 * @return the group ID of the group chat
	 */
	public String getGroupId() {
		return groupId;
	}

	/**
	 * Returns the match id for this packet to help identify a response for a given request.
	 * <p>
	 * This may be used during inbound message dispatch to choose the correct handler for the associated response.
	 * 
	 * @return the match id for this packet.
	 */
	@Override
	public long getMatchId() {
		// A decode without MessageId leaves it null, which gives -1 and matches no request.
		return this.messageId == null ? -1 : Long.parseLong(this.messageId);
	}

	/**
	 * Returns the time stamp.
	 *
	 * @return the time stamp in milliseconds.
	 */
	public long getTimeStamp() {
		// Converted on each call from the stored ISO string.
		return DateUtil.parseDateTimeToMillis(timeStampIso);
	}

	public String getTimeStampIso() {
		return timeStampIso;
	}

	/**
	 * Returns the user ID of this packet.
	 * 
	 * @return The user ID, which may be null.
	 */
	public final String getUserId() {
		return userId;
	}

	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		// optString gives an empty string, not null, when UserId is missing.
		userId = json.optString(KEY_USER_ID);
		// A missing TimeStamp keeps whatever value was already set instead of clearing it.
		if (json.has(KEY_TIME_STAMP)) {
			timeStampIso = json.getString(KEY_TIME_STAMP);
		}
		// Decoding overwrites the generated message ID with the received one, or with null when
		// the key is absent; groupId is treated the same way.
		messageId = json.optString(KEY_MESSAGE_ID, null);
		groupId = json.optString(KEY_GROUP_ID, null);
	}

	@Override
	public void onEncode(JSONObject json) throws JSONException {
		super.onEncode(json);
		// putOpt and the null checks below leave out every key whose value is null.
		json.putOpt(KEY_MESSAGE_ID, messageId);
		json.putOpt(KEY_USER_ID, userId);
		if (timeStampIso != null) {
			json.put(KEY_TIME_STAMP, timeStampIso);
		}
		if (groupId != null) {
			json.put(KEY_GROUP_ID, groupId);
		}
	}

	/**
	 * Sets the group ID of the group chat.
	 * 
	 * @param groupId
	 *            the group ID of the group chat
	 */
	public void setGroupId(String groupId) {
		// Not final, because CreateGroup overrides it to refuse a group ID.
		this.groupId = groupId;
	}
	
	/**
	 * Sets the time stamp.
	 * 
	 * @param timeStamp
	 *            the timestamp in milliseconds.
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStampIso = DateUtil.renderDateTimeUtc8601(timeStamp);
	}
	
	/**
	 * Sets the time stamp ISO time string.
	 *
	 * @param timeStampIso
	 *            the timestamp as an ISO 8601 string.
	 */
	public void setTimeStampIso(String timeStampIso) {
		this.timeStampIso = timeStampIso;
	}

	/**
	 * Sets the user ID of the packet.
	 * 
	 * @param userId
	 *            the user ID for the packet
	 */
	public final void setUserId(String userId) {
		this.userId = userId;
	}

}
