package com.fenvevan.client.socket.packet.feedback;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.GenericPacket;
import com.fenvevan.client.utils.StringUtil;

/**
 * This class represents a request to send user feedback.
 * 
 */
public class SendFeedbackRequest extends GenericPacket {
	
	private String clientVersion;
	private String countryCode;
	private String birthDate;
	private String deviceManufacturer;
	private String deviceModel;
	private String feedback;
	private boolean isBeta;
	private String userId;
	
	/**
	 * Creates a new {@link SendFeedbackRequest} instance.
	 */
	public SendFeedbackRequest() {
		// This form skips the user ID check, so every field, userId included, keeps its default
		// value.
		super(FeedbackPacketType.SEND_FEEDBACK_REQUEST);
	}
	
	/**
	 * Creates a new {@link SendFeedbackRequest} instance.
	 * @param clientVersion the MXit client version
	 * @param countryCode the user's country code
	 * @param birthDate the user's birthday
	 * @param deviceManufacturer the device manufacturer
	 * @param deviceModel the device model
	 * @param feedback the feedback text
	 * @param isBeta boolean indicates BETA version of the client
	 * @param userId the user who sent the feedback. Must not be <code>NULL</code> or empty.
	 * @throws NullPointerException If userId is <code>NULL</code> or empty
	 */
	public SendFeedbackRequest(String clientVersion, String countryCode, String birthDate, String deviceManufacturer,
			String deviceModel, String feedback, boolean isBeta, String userId) throws NullPointerException {
		super(FeedbackPacketType.SEND_FEEDBACK_REQUEST);
		
		// Empty counts as missing too, and the check runs before any field is assigned, so a
		// rejected call leaves no partial packet.
		if (StringUtil.isNullOrEmpty(userId)) {
			throw new NullPointerException("User ID cannot be NULL or empty");
		}
		
		this.clientVersion = clientVersion;
		this.countryCode = countryCode;
		this.birthDate = birthDate;
		this.deviceManufacturer = deviceManufacturer;
		this.deviceModel = deviceModel;
		this.feedback = feedback;
		this.isBeta = isBeta;
		this.userId = userId;
	}
	
	@Override
	public long getMatchId() {
		// Always -1; this request carries no id of its own for a response to be matched on.
		return -1;
	}

	@Override
	public void onEncode(JSONObject json) throws JSONException {
		super.onEncode(json);
		// putOpt leaves out a key whose value is null, so these five fields are simply absent from
		// the payload when unset.
		json.putOpt("ClientVersion", clientVersion);
		json.putOpt("CountryCode", countryCode);
		json.putOpt("DeviceManufacturer", deviceManufacturer);
		json.putOpt("DeviceModel", deviceModel);
		json.putOpt("Feedback", feedback);
		json.put("BirthDate", birthDate);
		// IsBeta goes out as the number 1 or 0, not as a JSON boolean.
		json.put("IsBeta", isBeta ? 1 : 0);
		json.put("UserId", userId);
	}

}
