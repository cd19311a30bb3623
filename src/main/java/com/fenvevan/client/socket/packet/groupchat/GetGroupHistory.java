package com.fenvevan.client.socket.packet.groupchat;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.utils.DateUtil;

/**
 * This class represents a request from a client to retrieve the group feed from the server.
 *
 */
public class GetGroupHistory extends GroupChat {
	/**
	 * Request type 26; GroupChat.create maps the reply type 27 to GetGroupHistoryResponse.
	 */
	private static final int PACKET_TYPE = 26;
	
	public static final int DIR_DESCENDING = 0;
	public static final int DIR_ASCENDING = 1;
	
	private int count;
	private long lastId;
	private int direction;
	private String cutOffDateIso;
	
	public GetGroupHistory(String userId, String groupId, int count) {
		// Defaults are lastId 0, which encode leaves out, descending direction and a cut-off of 0
		// ms.
		this(userId, groupId, count, 0, DIR_DESCENDING, 0);
	}
	
	public GetGroupHistory(String userId, String groupId, int count, long lastId, int direction, long cutOffDate) {
		super(PACKET_TYPE, userId, groupId);
		this.count = count;
		this.lastId = lastId;
		this.direction = direction;
		// Held only as an ISO 8601 string; getCutOffDate parses it back to milliseconds on every
		// call.
		setCutOffDate(cutOffDate);
	}
	
	public int getCount() {
		return this.count;
	}
	
	/**
	 * Returns the cut off date.
	 * @return the cut off date
	 */
	public long getCutOffDate() {
		return DateUtil.parseDateTimeToMillis(this.cutOffDateIso);
	}
	
	public String getCutOffDateIso() {
		return this.cutOffDateIso;
	}
	
	public int getDirection() {
		return this.direction;
	}
	
	public long getLastId() {
		return this.lastId;
	}
	
	@Override
	public void onDecode(JSONObject json) throws JSONException {
		super.onDecode(json);
		this.count = json.getInt("Count");
		// Count and Direction are required, while a missing LastId becomes 0, the same value
		// encode treats as absent.
		this.lastId = json.optLong("LastId", 0);
		this.direction = json.getInt("Direction");
		// optString gives an empty string when CutoffDate is missing, so the field is then
		// non-null and a later encode sends CutoffDate as an empty string.
		this.cutOffDateIso = json.optString("CutoffDate");
	}
	
	@Override
	public void onEncode(JSONObject json) throws JSONException {
		super.onEncode(json);
		json.put("Count", this.count);
		// 0 means no reference entry, so LastId is left out of the payload.
		if(this.lastId != 0) {
			json.put("LastId", this.lastId);
		}
		json.put("Direction", this.direction);
		if(this.cutOffDateIso != null) {
			json.put("CutoffDate", this.cutOffDateIso);
		}
	}
	
	/**
	 * Sets the count of feed entries required.
	 * @param count feed entries count
	 */
	public void setCount(int count) {
		this.count = count;
	}
	
	/**
	 * Sets the cutoff date for feed entries request.
	 * @param cutOffDate cutoff date
	 */
	public void setCutOffDate(long cutOffDate) {
		this.cutOffDateIso = DateUtil.renderDateTimeUtc8601(cutOffDate);
	}
	
	/**
	 * Sets the cutoff date for feed entries request.
	 * @param cutOffDateIso cutoff date in iso format
	 */
	public void setCutOffDateIso(String cutOffDateIso) {
		this.cutOffDateIso = cutOffDateIso;
	}
	
	/**
	 * Sets the direction for Feed Entries requested.
	 * Must be one of:
	 * {@link GetGroupHistory#DIR_ASCENDING} or
	 * {@link GetGroupHistory#DIR_DESCENDING}
	 * @param direction feed entries direction
	 */
	public void setDirection(int direction) {
		// Not validated; any int is sent as Direction.
		this.direction = direction;
	}
	
	/**
	 * Sets the last feed id to be used as reference for retrieving feed entries.
	 * @param lastId last feed entry id
	 */
	public void setLastId(long lastId) {
		this.lastId = lastId;
	}
}
