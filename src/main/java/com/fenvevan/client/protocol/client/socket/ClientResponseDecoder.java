package com.fenvevan.client.protocol.client.socket;

import com.fenvevan.client.protocol.MXitProtocolConstants;
import com.fenvevan.client.protocol.nio.ClientDecoder;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.nio.exception.ProtocolCodecException;
import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.packet.ClientPacket;
import com.fenvevan.client.protocol.packet.MXitAddServiceRedirectHostResponse;
import com.fenvevan.client.protocol.packet.MXitAllowSubResponse;
import com.fenvevan.client.protocol.packet.MXitBannerAdvertClickThroughResponse;
import com.fenvevan.client.protocol.packet.MXitBinaryResponse;
import com.fenvevan.client.protocol.packet.MXitBlockSubscriptionResponse;
import com.fenvevan.client.protocol.packet.MXitCheckClientVersionResponse;
import com.fenvevan.client.protocol.packet.MXitCreateGroupChatResponse;
import com.fenvevan.client.protocol.packet.MXitDenySubscriptionResponse;
import com.fenvevan.client.protocol.packet.MXitGetConfigurationResponse;
import com.fenvevan.client.protocol.packet.MXitGetContactsResponse;
import com.fenvevan.client.protocol.packet.MXitGetExtProfileResponse;
import com.fenvevan.client.protocol.packet.MXitGetGenericResponse;
import com.fenvevan.client.protocol.packet.MXitGetMMResponse;
import com.fenvevan.client.protocol.packet.MXitGetMsgResponse;
import com.fenvevan.client.protocol.packet.MXitGetPresenceResponse;
import com.fenvevan.client.protocol.packet.MXitGetProfileResponse;
import com.fenvevan.client.protocol.packet.MXitGetRaisedMsgEventResponse;
import com.fenvevan.client.protocol.packet.MXitGetSubscriptionResponse;
import com.fenvevan.client.protocol.packet.MXitInvalidResponse;
import com.fenvevan.client.protocol.packet.MXitInviteGroupChatResponse;
import com.fenvevan.client.protocol.packet.MXitKeepAliveResponse;
import com.fenvevan.client.protocol.packet.MXitLoginKickResponse;
import com.fenvevan.client.protocol.packet.MXitLoginResponse;
import com.fenvevan.client.protocol.packet.MXitLogoutResponse;
import com.fenvevan.client.protocol.packet.MXitMsgEventResponse;
import com.fenvevan.client.protocol.packet.MXitMuteNotificationsResponse;
import com.fenvevan.client.protocol.packet.MXitRegisterGatewayResponse;
import com.fenvevan.client.protocol.packet.MXitRegisterResponse;
import com.fenvevan.client.protocol.packet.MXitResponse;
import com.fenvevan.client.protocol.packet.MXitSendGenericResponse;
import com.fenvevan.client.protocol.packet.MXitSendMsgResponse;
import com.fenvevan.client.protocol.packet.MXitSendUndeliveredMessageResponse;
import com.fenvevan.client.protocol.packet.MXitSetExtProfileResponse;
import com.fenvevan.client.protocol.packet.MXitSetPresenceResponse;
import com.fenvevan.client.protocol.packet.MXitSetPresenceStatusResponse;
import com.fenvevan.client.protocol.packet.MXitSetShownPresenceResponse;
import com.fenvevan.client.protocol.packet.MXitSubscribeResponse;
import com.fenvevan.client.protocol.packet.MXitSuggestContactsResponse;
import com.fenvevan.client.protocol.packet.MXitUnregGatewayResponse;
import com.fenvevan.client.protocol.packet.MXitUpdateCtcInfoResponse;
import com.fenvevan.client.protocol.packet.MXitUpdateMxitIdResponse;
import com.fenvevan.client.protocol.packet.MxitSendMsgGroupResponse;
import com.fenvevan.client.protocol.packet.MxitSetMoodResponse;
import com.fenvevan.client.protocol.packet.MxitSplashClickResponse;
import com.fenvevan.client.protocol.packet.RosterItem;
import com.fenvevan.client.protocol.packet.multimedia.Chunk;
import com.fenvevan.client.protocol.packet.notification.MXitClearNotificationTokensForUserResponse;
import com.fenvevan.client.protocol.packet.notification.MXitClearNotificationTokensResponse;
import com.fenvevan.client.protocol.packet.notification.MXitGetNotificationTokensResponse;
import com.fenvevan.client.protocol.packet.notification.MXitSetNotificationTokensResponse;
import com.fenvevan.client.protocol.packet.profile.MXitUpdateProfileResponse;
import com.fenvevan.client.protocol.packet.roster.MXitRemoveContactResponse;
import com.fenvevan.client.protocol.packet.roster.MXitRemoveGroupResponse;
import com.fenvevan.client.protocol.packet.roster.MXitRenameGroupResponse;
import com.fenvevan.client.protocol.util.HexFormatter;
import com.fenvevan.client.protocol.util.MXitCharSet;
import com.fenvevan.client.protocol.util.ParseUtil;
import com.fenvevan.client.protocol.util.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 
 * Client Decoder
 * 
 */
public class ClientResponseDecoder implements ClientDecoder {

	private static final Logger log = org.apache.log4j.Logger.getLogger(ClientResponseDecoder.class);

	public static final int MAX_PACKET_SIZE = 1000000;

	/**
	 * Read in the packet.
	 */
	@Override
	public ClientPacket decode(IoSession session, ByteBuffer in) throws Exception {
		ArrayList<MXitResponse> packetList = doDecode(session, in);
		if (packetList != null && packetList.size() > 0) {
			// A frame may hold several packets: all but the last are handed on here, in order.
			for (int i = 0; i < packetList.size() - 1; i++) session.messageReceived(packetList.get(i));
			return packetList.get(packetList.size() - 1);
		}
		return null;
	}

	public ArrayList<ClientPacket> decodePackets(IoSession session, ByteBuffer in) throws Exception {
		ArrayList<ClientPacket> list = new ArrayList<ClientPacket>();
		do {
			ArrayList<MXitResponse> packetList = doDecode(session, in);
			if (packetList == null || packetList.size() == 0)
				return list;
			
			for (MXitResponse response : packetList) {
				list.add(response);
			}
		} while (in.remaining() != 0);
		return list;
	}
	
	/**
	 * Read in the packet.
	 */
	private ArrayList<MXitResponse> doDecode(IoSession session, ByteBuffer in) throws Exception {

		int startPos = 0;
		ArrayList<MXitResponse> packetList;
		try {
			startPos = in.position();

			if (log.isTraceEnabled()) {
				int inPos = in.position();
				byte[] buf = new byte[in.remaining()];
				in.get(buf);
				((Buffer) in).position(inPos);
					
				log.trace((session != null ? "Decode from session " + session.getRemoteAddress() : "") + "\n" + 
					MXitCharSet.getString(buf, MXitCharSet.isUtf8Expected(session) ? "UTF-8" : "ISO-8859-1").replace('\0', '\n').replace((char)0x01, '|').replace((char)0x02, '\n'));
			}

			if (in.limit() < 5) {
				((Buffer) in).position(startPos);
				return null;
			}
			packetList = decodePacket(session, in);
			if (packetList == null) {
				((Buffer) in).position(startPos);
			} else {
				if (log.isDebugEnabled()) {
					for (MXitResponse response : packetList) {
						log.debug("decode: " + response);
					}	
				}
			}
		} catch (ProtocolDecoderException pde) {
			int savePos = in.position();
			String errmsg = "Invalid packet: " + pde.getMessage();
			
			((Buffer) in).position(startPos);
			StringBuffer buf = new StringBuffer(errmsg + "\n");
			buf.append(HexFormatter.formatHex(in));
			// A frame whose header cannot be read has no known end: drop the rest of the buffer.
			((Buffer) in).position(savePos == startPos ? in.limit() : savePos);
			log.warn(buf.toString());
			
			if (log.isDebugEnabled())
				log.debug(errmsg, pde);

			packetList = new ArrayList<MXitResponse>();
			packetList.add(new MXitInvalidResponse(0, errmsg));
		}
		return packetList;
	}

	/**
	 * Parse add service redirect host
	 * 
	 * @param seqNo
	 * @param errorCode
	 * @param errorMsg
	 * @param msStr
	 * @return response
	 * @throws ProtocolDecoderException
	 */
	public static MXitAddServiceRedirectHostResponse parseAddServiceRedirectHost(int seqNo, int errorCode, String errorMsg,
		String[] msStr) throws ProtocolDecoderException {

		MXitAddServiceRedirectHostResponse response = new MXitAddServiceRedirectHostResponse(seqNo, errorCode);
		response.setErrorMsg(errorMsg);
		if (errorCode == 0) {
			if (msStr.length <= 0) {
				throw new ProtocolDecoderException("Invalid MXitAddServiceRedirectHostResponse");
			}

			String[] fields = (msStr[0]).split(MXitProtocolConstants.FIELD_SEP);
			String contactAddress = fields[0];
			response.setContactAddress(contactAddress);
		}
		return response;
	}

	public static MXitCreateGroupChatResponse parseCreateGroupChat(int seqNo, int errorCode, String errorMsg,
		String[] msStr) throws ProtocolDecoderException {

		MXitCreateGroupChatResponse response;
		if (msStr.length > 0) {
			response = new MXitCreateGroupChatResponse(53, seqNo, msStr[0]);
		} else {
			response = new MXitCreateGroupChatResponse(seqNo, errorCode);
			response.setErrorMsg(errorMsg);
		}
		return response;
	}

	public static MXitGetConfigurationResponse parseGetConfiguration(int seqNo, int errorCode, String errorMsg,
		String[] msStr) throws ProtocolDecoderException {

		MXitGetConfigurationResponse response = new MXitGetConfigurationResponse(0, seqNo);
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);
		
		if (msStr.length > 0) {
			String[] fields = msStr[0].split(MXitProtocolConstants.FIELD_SEP, -1);
			
			for (int i = 2; i < fields.length; i += 2) {
				String key = fields[i];
				String value = fields[i + 1];
				
				response.addAttribute(key, value);
			}
		}
		
		return response;
	}
	
	public static MXitGetContactsResponse parseGetContacts(int seqNo, int errorCode, String errorMsg, String[] msStr)
		throws ProtocolDecoderException {
		MXitGetContactsResponse response = new MXitGetContactsResponse(seqNo, errorCode, errorMsg);

		for (String tmp : msStr) {
			String[] ctc = tmp.split(MXitProtocolConstants.FIELD_SEP);
			if (ctc.length > 4) {
				int presence = 0;
				try {
					presence = new Integer(ctc[3]).intValue();
				} catch (Throwable ex) {
					log.error("parseGetContacts: Parse presence ctc=[" + tmp + "]");
					log.error(ex, ex);
				}
				int type = 0;
				try {
					type = new Integer(ctc[4]).intValue();
				} catch (Throwable ex) {
					log.error(ex, ex);
					log.error("parseGetContacts: Parse type ctc=[" + tmp + "]");
				}
				if (ctc.length > 5) {
					int mood = 0;
					try {
						mood = new Integer(ctc[5]).intValue();
					} catch (Throwable ex) {
						log.error(ex, ex);
						log.error("parseGetContacts: Parse mood ctc=[" + tmp + "]");
					}

					if (ctc.length > 7) {
						long flags = 0;
						try {
							flags = new Long(ctc[6]).longValue();
						} catch (Throwable ex) {
							log.error(ex, ex);
							log.error("parseGetContacts: Parse flags ctc=[" + tmp + "]");
						}

						char subType;
						if (ctc[7].length() == 1) {
							subType = ctc[7].charAt(0);
						} else {
							subType = RosterItem.DEFAULT_SUB_TYPE;
						}
						String message = "";
						if (ctc.length > 8) {
							message = ctc[8];
						}
						if (ctc.length > 9) {
							int port = 0;
							try {
								port = new Integer(ctc[9]).intValue();
							} catch (Throwable ex) {
								log.error(ex, ex);
								log.error("parseGetContacts: Parse port ctc=[" + tmp + "]");
							}
							response.addItem(ctc[0], ctc[1], ctc[2], presence, type, mood, flags, subType, message,
								port);
						} else
							response.addItem(ctc[0], ctc[1], ctc[2], presence, type, mood, flags, subType, message);
					} else
						response.addItem(ctc[0], ctc[1], ctc[2], presence, type, mood);
				} else {
					response.addItem(ctc[0], ctc[1], ctc[2], presence, type);
				}
			} else if (ctc.length == 1) {
				boolean completeRoster = false;
				try {
					if (!ctc[0].equals("0"))
						completeRoster = true;
				} catch (Throwable ex) {
					log.error(ex, ex);
					log.error("parseGetContacts: Parse complete roster ctc=[" + tmp + "]");
				}
				response.setCompleteRoster(completeRoster);
			} else {
 				throw new ProtocolDecoderException("Invalid GetContactsResponse ctc=[" + tmp + "]");
			}
		}

		return response;
	}

	public static MXitGetExtProfileResponse parseGetExtProfile(int seqNo, int errorCode, String errorMsg, String[] msStr)
		throws ProtocolDecoderException {

		MXitGetExtProfileResponse response = new MXitGetExtProfileResponse(0, seqNo);
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);

		if (msStr.length > 0) {
			for (int i = 0; i < msStr.length; i++) {
				String[] fields = msStr[i].split(MXitProtocolConstants.FIELD_SEP);
				if (fields.length < 2) {
					throw new ProtocolDecoderException("Invalid MXitGetExtProfileResponse");
				}
				MXitGetExtProfileResponse.UserItem item = response.addUser(fields[0]);
				int numAttributes = 0;
				try {
					numAttributes = new Integer(fields[1]).intValue();
				} catch (Throwable e) {
				}
				if (numAttributes * 3 + 2 != fields.length) {
					throw new ProtocolDecoderException("Invalid MXitGetExtProfileResponse, numAttributes=["
						+ numAttributes + "]");
				}
				for (int j = 2; j < fields.length; j += 3) {
					String name = fields[j];
					String value = fields[j + 1];
					int status = 0;
					try {
						status = new Integer(fields[j + 2]).intValue();
					} catch (Exception e) {
						log.error("MXitGetExtProfileResponse: Invalid status, field=[" + fields[j + 2] + "]");
					}

					item.addAttribute(name, value, status);
				}
			}
		}

		return response;
	}

	public static MXitGetMsgResponse parseGetMessage(int seqNo, int errorCode, String errorMsg, String[] msStr)
		throws ProtocolDecoderException {
		MXitGetMsgResponse response;

		if (msStr.length == 0) {
			response = new MXitGetMsgResponse(seqNo, errorCode, errorMsg);
		} else {

			String[] msgData = msStr[0].split(MXitProtocolConstants.FIELD_SEP);

			String jid;
			if (msgData.length > 0)
				jid = msgData[0];
			else
				jid = "";

			long dateTime;
			if (msgData.length > 1) {
				dateTime = asLong("dateTime", msgData[1], msStr[0], 0L);
			} else {
				dateTime = 0;
			}

			int type;
			if (msgData.length > 2) {
				type = asInt("type", msgData[2], msStr[0], 1);
			} else {
				type = 1;
			}

			String msgId;
			if (msgData.length > 3) {
				msgId = msgData[3];
			} else {
				msgId = "";
			}

			int flags;
			if (msgData.length > 4) {
				flags = asInt("flags", msgData[4], msStr[0], 0);
			} else {
				flags = 0;
			}

			String body = "";
			String metaData = "";
			if (msStr.length > 1) {
				String[] bodyData = msStr[1].split(MXitProtocolConstants.FIELD_SEP);
				body = bodyData[0];
				if (bodyData.length > 1) {
					metaData = bodyData[1];
				} else {
					metaData = "";
				}
			}

			if (jid == null) {
				throw new ProtocolDecoderException("Invalid GetMessageResponse Packet");
			}
			response = new MXitGetMsgResponse(50, seqNo, jid, dateTime, type, msgId, flags, body, metaData);
		}
		return response;
	}

	private static int asInt(String field, String msgData, String msStr, int defaultValue) {
		try {
			defaultValue = Integer.parseInt(msgData);
		} catch (Throwable ex) {
			log.error("parseGetMessage: Parse " + field + " msStr=[" + msStr + "]");
			log.error(ex, ex);
		}

		return defaultValue;
	}
	
	private static long asLong(String field, String msgData, String msStr, long defaultValue) {
		try {
			defaultValue = Long.parseLong(msgData);
		} catch (Throwable ex) {
			log.error("parseGetMessage: Parse " + field + " msStr=[" + msStr + "]");
			log.error(ex, ex);
		}

		return defaultValue;
	}
	
	public static MXitGetPresenceResponse parseGetPresence(int seqNo, int errorCode, String errorMsg, String[] msStr)
		throws ProtocolDecoderException {
		MXitGetPresenceResponse response = new MXitGetPresenceResponse(0, seqNo);
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);

		for (String record : msStr) {
			String[] ctc = record.split(MXitProtocolConstants.FIELD_SEP);

			if (ctc.length < 6) {
				throw new ProtocolDecoderException("Invalid GetPresenceResponse");
			}

			String contactAddress = ctc[0];
			int presence = 0;
			try {
				presence = new Integer(ctc[1]).intValue();
			} catch (Throwable ex) {
				log.warn("parseGetPresence: presence=[" + ctc[1] + "]");
			}
			int mood = 0;
			try {
				mood = new Integer(ctc[2]).intValue();
			} catch (Throwable ex) {
				log.warn("parseGetPresence: mood=[" + ctc[2] + "]");
			}
			String customMood = ctc[3];
			String statusMsg = ctc[4];
			String avatarId = ctc[5];

			if (ctc.length >= 7) {
				long flags = 0;
				try {
					flags = Long.parseLong(ctc[6]);
				} catch (Throwable ex) {
					log.warn("parseGetPresence: flags=[" + ctc[6] + "]");
				}
				response.addItem(contactAddress, presence, mood, customMood, statusMsg, avatarId, flags);
			} else {
				response.addItem(contactAddress, presence, mood, customMood, statusMsg, avatarId);
			}
		}
		return response;
	}

	public static MXitGetRaisedMsgEventResponse parseGetRaisedMsgEventResponse(int seqNo, int errorCode,
		String errorMsg, String[] msStr) throws ProtocolDecoderException {

		MXitGetRaisedMsgEventResponse response;
		if (msStr.length > 0) {
			String[] msgData = msStr[0].split(MXitProtocolConstants.FIELD_SEP);
			long dateTime = 0;
			try {
				dateTime = new Long(msgData[1]).longValue();
			} catch (Throwable ex) {
				log.error("parseGetRaisedMsgEventResponse: Parse TimeStamp msStr[1]=[" + msgData[1] + "]");
				log.error(ex, ex);
			}
			int event = 0;
			try {
				event = new Integer(msgData[3]).intValue();
			} catch (Throwable ex) {
				log.error("parseGetRaisedMsgEventResponse: Parse type msStr=[" + msStr[0] + "]");
				log.error(ex, ex);
			}

			response = new MXitGetRaisedMsgEventResponse(66, seqNo, msgData[0],
				dateTime, msgData[2], event);
		} else {
			if (msStr.length != 0) {
				throw new ProtocolDecoderException("Invalid MXitGetRaisedMsgEventResponse Packet");
			}

			response = new MXitGetRaisedMsgEventResponse(seqNo, errorCode);
			response.setErrorMsg(errorMsg);
		}
		return response;
	}

	public static MXitGetSubscriptionResponse parseGetSubscription(int seqNo, int errorCode, String errorMsg,
		String[] msStr) throws ProtocolDecoderException {
		MXitGetSubscriptionResponse response;

		if (msStr.length > 0) {
			msStr[0].split(MXitProtocolConstants.FIELD_SEP);
			response = new MXitGetSubscriptionResponse(53, seqNo);

			for (String tmp : msStr) {
				String[] data = tmp.split(MXitProtocolConstants.FIELD_SEP);
				int type = 0;
				try {
					type = new Integer(data[2]).intValue();
				} catch (Throwable ex) {
					log.error("parseGetSubscription: Parse type tmp=[" + tmp + "]");
					log.error(ex, ex);
				}
				boolean hidden = false;
				try {
					hidden = data[3].equals("1");
				} catch (Throwable ex) {
					log.error("parseGetSubscription: Parse hidden tmp=[" + tmp + "]");
					log.error(ex, ex);
				}

				if (data.length > 5) {
					response.addSubscription(data[0], data[1], type, hidden, data[4], data[5]);
				} else if (data.length > 4) {
					response.addSubscription(data[0], data[1], type, hidden, data[4], null);
				} else {
					response.addSubscription(data[0], data[1], type, hidden);
				}
			}
		} else {
			response = new MXitGetSubscriptionResponse(seqNo, errorCode, errorMsg);
		}

		return response;
	}

	public static MXitInviteGroupChatResponse parseInviteGroupChat(int seqNo, int errorCode, String errorMsg,
		String[] msStr) throws ProtocolDecoderException {

		MXitInviteGroupChatResponse response;
		if (msStr.length > 0) {
			response = new MXitInviteGroupChatResponse(53, seqNo, msStr[0]);
		} else {
			response = new MXitInviteGroupChatResponse(seqNo, errorCode);
			response.setErrorMsg(errorMsg);
		}
		return response;
	}

	public static MXitBinaryResponse parseMultiMedia(int version, int cmd, int seqNo, int errorCode, String errorMsg,
			byte[] data, int offset, int len)
		throws ProtocolDecoderException {
		if (log.isDebugEnabled()) {
			log.debug("offset=" + offset + " len=" + len);
			log.debug(HexFormatter.formatHex(data));
		}
		
		ByteBuffer in = ByteBuffer.wrap(data, offset, len);
		MXitBinaryResponse response = null;
		switch (cmd) {
		case 27:
			Chunk chunk = Chunk.parseChunk(in, true, version);
			response = new MXitGetMMResponse(version, seqNo, chunk);
			break;
		case 63:
			response = new MXitGetGenericResponse(version, seqNo, in);
			break;
		}
		
		if (response != null) {
			response.setErrorCode(errorCode);
			response.setErrorMsg(errorMsg);
		}
		
		return response;
	}

	/**
	 * 
	 * @param seqNo
	 * @param errorCode
	 * @param errorMsg
	 * @param msStr
	 * @return
	 * @throws ProtocolDecoderException
	 */
	public static MXitLoginResponse parseMXitLogin(int seqNo, int errorCode, String errorMsg, String[] msStr)
		throws ProtocolDecoderException {

		if (msStr.length > 1) {
			// Session ID
			int sessionId = 0;

			try {
				sessionId = new Integer(msStr[0]).intValue();
			} catch (Throwable ex) {
				log.error(ex, ex);
			}

			String[] data = msStr[1].split(MXitProtocolConstants.FIELD_SEP);

			if (data.length > 4) {

				long timeStamp = 0;

				try {
					timeStamp = new Long(data[2]).longValue();
				} catch (Throwable ex) {
					log.error("parseMXitLogin: error parsing the timestamp msStr=[" + data[2] + "]");
				}

				int maxSupportedVer = 50;

				try {
					maxSupportedVer = new Integer(data[4]).intValue();
				} catch (Throwable ex) {
					log.error("parseMXitLogin: Error parsing the version number msStr=[" + data[4] + "]");
					log.error(ex, ex);
				}

				if (data.length > 5) {

					int pricePlan = 1;

					try {
						pricePlan = new Integer(data[5]).intValue();
					} catch (Throwable ex) {
						log.error("parseMXitLogin: Error Parsing PricePlan data[5]=[" + data[5] + "]");
						log.error(ex, ex);
					}

					if (data.length > 6) {
						int flags = 0;
						try {
							flags = new Integer(data[6]).intValue();
						} catch (Throwable ex) {
							log.error("parseMXitLogin: Error Parsing Flags data[6]=[" + data[6] + "]");
							log.error(ex, ex);
						}

						if (data.length > 8) {
							long lastProfileModified = 0;

							try {
								lastProfileModified = new Long(data[7]).longValue();
							} catch (Throwable ex) {
								log.error("parseMXitLogin: Error Parsing lastProfileModified data[7]=[" + data[7]
									+ "]");
							}
							long lastRosterModified = 0;
							try {
								lastRosterModified = new Long(data[9]).longValue();
							} catch (Throwable ex) {
								log.error("parseMXitLogin: Error Parsing lastRosterModified msStr[1]=[" + msStr[1]
									+ "]");
							}

							if (data.length > 10) {
								return new MXitLoginResponse(63, seqNo, sessionId, data[1],
									timeStamp, data[3], maxSupportedVer, pricePlan, flags, lastProfileModified,
									data[8], lastRosterModified, data[10]);
							} else {
								return new MXitLoginResponse(59, seqNo, sessionId, data[1],
									timeStamp, data[3], maxSupportedVer, pricePlan, flags, lastProfileModified,
									data[8], lastRosterModified);
							}
						} else {

							return new MXitLoginResponse(52, seqNo, sessionId, data[1],
								timeStamp, data[3], maxSupportedVer, pricePlan, flags);
						}

					} else {
						return new MXitLoginResponse(51, seqNo, sessionId, data[1], timeStamp,
							data[3], maxSupportedVer, pricePlan);
					}
				}
			}
		}

		return new MXitLoginResponse(seqNo, errorCode, errorMsg);
	}

	public static MXitSubscribeResponse parseMXitSubscriptionResponse(int seqNo, int errorCode, String errorMsg,
		String[] msStr) throws ProtocolDecoderException {
		MXitSubscribeResponse response;
		if (msStr.length > 0) {
			response = new MXitSubscribeResponse(50, seqNo, msStr[0]);
		} else {
			response = new MXitSubscribeResponse(seqNo, errorCode);
			response.setErrorMsg(errorMsg);
		}
		return response;
	}

	/**
	 * Parses a MXitGetProfileResponse
	 */
	public static MXitGetProfileResponse parseProfileResponse(int seqNo, int errorCode, String errorMsg, String[] msStr)
		throws ProtocolDecoderException {

		MXitGetProfileResponse response;
		if (msStr.length > 0) {
			String[] data = msStr[0].split(MXitProtocolConstants.FIELD_SEP);

			boolean hiddenMsisdn = false;
			try {
				hiddenMsisdn = data[1].equals("1");
			} catch (Throwable ex) {
				log.error("parseProfileResponse: Parse hiddenMsisdn msStr=[" + msStr[0] + "]");
				log.error(ex, ex);
			}

			String dateOfBirth = Utils.fixDateOfBirth(data[2]);

			boolean male = false;
			try {
				male = data[3].equals("1");
			} catch (Throwable ex) {
				log.error("parseProfileResponse: Parse Gender msStr=[" + msStr[0] + "]");
				log.error(ex, ex);
			}

			response = new MXitGetProfileResponse(50, seqNo, data[0], hiddenMsisdn,
				dateOfBirth, male);
		} else {
			response = new MXitGetProfileResponse(seqNo, errorCode, errorMsg);
		}
		return response;
	}

	/**
	 * Parses a MXitRegisterResponse
	 * 
	 * @param seqNo
	 * @param errorCode
	 * @param errorMsg
	 * @param msStr
	 * @return
	 * @throws ProtocolDecoderException
	 */
	public static MXitRegisterResponse parseRegister(int seqNo, int errorCode, String errorMsg, String[] msStr)
		throws ProtocolDecoderException {
		if (msStr.length > 1) {
			// Session ID
			int sessionId = 0;

			try {
				sessionId = new Integer(msStr[0]).intValue();
			} catch (Throwable ex) {
				log.error(ex, ex);
				log.error("parseRegister: Error parsing sessionID msStr[0]=[" + sessionId + "]");
			}

			// Hidden
			boolean hidden = false;
			try {
				hidden = msStr[2].equals("1");
			} catch (Throwable ex) {
				log.error("parseRegister: Parse Hidden msStr.length=[" + msStr.length + "]");
				log.error(ex, ex);
			}

			String[] data = msStr[1].split(MXitProtocolConstants.FIELD_SEP);

			if (data.length > 1 && data.length > 5) {

				// Timestamp
				long timeStamp = 0;

				try {
					timeStamp = new Long(data[2]).longValue();
				} catch (Throwable ex) {
					log.error("parseRegister: Parse TimeStamp msStr[1]=[" + msStr[1] + "]");
					log.error(ex, ex);
				}

				int maxSupportedVer = Utils.parseVersion(data[4]);
				// Price Plan
				int pricePlan = 1;

				try {
					pricePlan = new Integer(data[5]).intValue();
				} catch (Throwable ex) {
					log.error("parseRegister: Parse PricePlan msStr[1]=[" + msStr[1] + "]");
					log.error(ex, ex);
				}

				if (data.length > 6) {

					// Flags
					int flags = 0;
					try {
						flags = new Integer(data[6]).intValue();
					} catch (Throwable ex) {
						log.error("parseRegister: Parse Flags msStr[1]=[" + msStr[1] + "]");
						log.error(ex, ex);
					}

					if (data.length > 8) {
						long lastProfileModified = 0;

						try {
							lastProfileModified = new Long(data[7]).longValue();
						} catch (Throwable ex) {
							log.error("parseRegister: Error Parsing lastProfileModified data[7]=[" + data[7] + "]");
						}
						long lastRosterModified = 0;
						try {
							lastRosterModified = new Long(data[9]).longValue();
						} catch (Throwable ex) {
							log.error("parseRegister: Error Parsing lastRosterModified msStr[1]=[" + msStr[1] + "]");
						}

						if (data.length > 10) {
							return new MXitRegisterResponse(63, seqNo, sessionId, data[1],
								timeStamp, data[3], maxSupportedVer, pricePlan, flags, lastProfileModified, data[8],
								hidden, lastRosterModified, data[10]);
						} else {
							return new MXitRegisterResponse(59, seqNo, sessionId, data[1],
								timeStamp, data[3], maxSupportedVer, pricePlan, flags, lastProfileModified, data[8],
								hidden, lastRosterModified);
						}
					} else {
						return new MXitRegisterResponse(52, seqNo, sessionId, data[0],
							data[1], timeStamp, data[3], maxSupportedVer, pricePlan, flags, hidden);
					}
				} else {
					return new MXitRegisterResponse(50, seqNo, sessionId, data[0], data[1],
						timeStamp, data[3], maxSupportedVer, pricePlan, hidden);
				}
			}
		}
		if (msStr.length == 0) {
			return new MXitRegisterResponse(seqNo, errorCode, errorMsg);
		} else {
			throw new ProtocolDecoderException("Invalid Register packet");
		}
	}

	public static MXitRemoveContactResponse parseRemoveContact(int seqNo, int errorCode, String errorMsg, String[] msStr)
		throws ProtocolDecoderException {
		MXitRemoveContactResponse response;
		if (msStr.length > 0) {
			response = new MXitRemoveContactResponse(53, seqNo, msStr[0]);
		} else {
			response = new MXitRemoveContactResponse(seqNo, errorCode);
			response.setErrorMsg(errorMsg);
		}
		return response;
	}

	public static MxitSendMsgGroupResponse parseSendMsgGroup(int seqNo, int errorCode, String errorMsg, String[] msStr)
		throws ProtocolDecoderException {
		MxitSendMsgGroupResponse response = new MxitSendMsgGroupResponse(0, seqNo);
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);

		if (msStr.length > 0) {
			String[] fields = msStr[0].split(MXitProtocolConstants.FIELD_SEP);
			if (fields.length >= 1) {
				for (int i = 1; i < fields.length; i += 3) {
					String userId = fields[i];
					int status = 0;
					try {
						status = new Integer(fields[i + 1]).intValue();
					} catch (Exception e) {
						log.error("MxitSendMsgGroupResponse: Invalid status, field=[" + fields[i + 1] + "]");
					}
					String statusMessage = "";
					try {
						statusMessage = fields[i + 2];
					} catch (Throwable e) {
					}
					response.addContact(userId, status, statusMessage);
				}
			}
		}
		return response;
	}

	public static MXitSetExtProfileResponse parseSetExtProfile(int seqNo, int errorCode, String errorMsg, String[] msStr)
		throws ProtocolDecoderException {
		MXitSetExtProfileResponse response = new MXitSetExtProfileResponse(0, seqNo);
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);

		if (msStr.length > 0) {
			String[] fields = msStr[0].split(MXitProtocolConstants.FIELD_SEP);
			if (fields.length >= 3) {
				long lastModified = 0;
				try {
					lastModified = Long.parseLong(fields[0]);
				} catch (Exception e) {
				}
				response.setLastModified(lastModified);
				long flags = 0;
				try {
					flags = Long.parseLong(fields[1]);
				} catch (Exception e) {
				}
				response.setFlags(flags);
				for (int i = 3; i < fields.length; i += 4) {
					String name = fields[i];
					String value = fields[i + 1];
					int status = 0;
					try {
						status = new Integer(fields[i + 2]).intValue();
					} catch (Exception e) {
						log.error("MXitSetExtProfileResponse: Invalid status, field=[" + fields[i + 2] + "]");
					}
					String statusMessage = "";
					try {
						statusMessage = fields[i + 3];
					} catch (Exception e) {
					}

					response.addAttribute(name, value, status, statusMessage);
				}
			} else if (fields.length >= 1) {
				long lastModified = 0;
				try {
					lastModified = Long.parseLong(fields[0]);
				} catch (Exception e) {
				}
				response.setLastModified(lastModified);
				long flags = 0;
				try {
					flags = Long.parseLong(fields[1]);
				} catch (Exception e) {
				}
				response.setFlags(flags);
			} else {
				throw new ProtocolDecoderException("Invalid MXitSetExtProfileResponse");
			}
		}

		return response;
	}

	public static MXitSuggestContactsResponse parseSuggestContacts(int seqNo, int errorCode, String errorMsg,
		String[] msStr) throws ProtocolDecoderException {
		MXitSuggestContactsResponse response = 
			new MXitSuggestContactsResponse(0, seqNo);
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);

		if (msStr.length > 0) {
			String[] fields = msStr[0].split(MXitProtocolConstants.FIELD_SEP);
			if (fields.length < 4) {
				throw new ProtocolDecoderException("Invalid MXitSuggestContactsResponse");
			}
			int inputType = 0;
			try {
				inputType = new Integer(fields[0]).intValue();
			} catch (Exception e) {
				throw new ProtocolDecoderException("MXitSuggestContactsResponse: Invalid type, field=["
					+ fields[0] + "]");
			}
			response.setInputType(inputType);

			int total = 0;
			try {
				total = new Integer(fields[2]).intValue();
			} catch (Exception e) {
				throw new ProtocolDecoderException("MXitSuggestContactsResponse: Invalid type, field=["
					+ fields[2] + "]");
			}
			response.setTotal(total);

			int numAttributes = 0;
			try {
				numAttributes = new Integer(fields[3]).intValue();
			} catch (Exception e) {
				throw new ProtocolDecoderException("MXitSuggestContactsResponse: Invalid type, field=["
					+ fields[3] + "]");
			}

			for (int i = 4; i < fields.length; i++) {
				String name = fields[i];
				response.addAttribute(name);
			}

			for (int i = 1; i < msStr.length; i++) {
				String[] suggestionFields = msStr[i].split(MXitProtocolConstants.FIELD_SEP);
				if (suggestionFields.length >= 2) {
					int contactType = 0;
					try {
						contactType = new Integer(suggestionFields[1]).intValue();
					} catch (Exception e) {
						throw new ProtocolDecoderException("MXitSuggestContactsResponse: Invalid type, field=["
							+ suggestionFields[1] + "]");
					}
					MXitSuggestContactsResponse.SuggestionItem suggestionItem =
						response.addSuggestion(suggestionFields[0], contactType, null);

					int counter = 0;
					boolean isSearchId = false;
					for (int j = 2; j < suggestionFields.length; j++) {
						if (counter == numAttributes) {
							isSearchId = true;
							break;
						}
						String value = suggestionFields[j];
						suggestionItem.addValue(value);
						counter++;
					}
					if (isSearchId && suggestionFields[suggestionFields.length - 1] != null) {
						// Setting the searchId
						suggestionItem.setSearchId(suggestionFields[suggestionFields.length - 1]);
					}
					if (suggestionItem.getValues().size() < numAttributes) {
						int times = numAttributes - suggestionItem.getValues().size();
						if (times > 0) {
							for (int k = 0; k < times; k++) {
								suggestionItem.addValue("");
							}
						}
					}
				}
			}
		}
		return response;
	}

	public static MXitUnregGatewayResponse parseUnregGw(int seqNo, int errorCode, String errorMsg, String[] msStr)
		throws ProtocolDecoderException {
		MXitUnregGatewayResponse response;

		if (msStr.length > 0) {
			int type = 0;
			try {
				type = new Integer(msStr[0]).intValue();
			} catch (Throwable ex) {
				log.error("parseUnregGw: Parse type msStr=[" + msStr[0] + "]");
				log.error(ex, ex);
			}
			response = new MXitUnregGatewayResponse(50, seqNo, type);
		} else {
			response = new MXitUnregGatewayResponse(seqNo, errorCode, errorMsg);
		}
		return response;
	}

	/**
	 * decode the packet
	 * 
	 * @param session
	 * @param in
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private static ArrayList<MXitResponse> decodePacket(IoSession session, ByteBuffer in) throws Exception {
		((Buffer) in).mark();
		
		int startPos = in.position();

		int version = 0;
		Integer tempVersion = (Integer) session.getAttribute("version");
		if (tempVersion != null) {
			version = tempVersion.intValue();
		}

		int packetLen = ClientPacket.getPacketLength(in, in.position());
		if (packetLen == -1) {
			if (log.isDebugEnabled())
				log.debug("ClientResponseDecoder: ln= not found, size=" + in.remaining());

			throw new ProtocolDecoderException("Packet length not found.");
		}
		int endPos = ClientPacket.getLengthEndPosition(in, in.position());

		if (endPos == -1) {
			throw new ProtocolCodecException("Record seperator not found after ln=");
		}

		if (packetLen < 0) {
			throw new ProtocolDecoderException("Invalid packet size: " + packetLen);
		}

		if (packetLen > MAX_PACKET_SIZE) {
			throw new ProtocolDecoderException("Max packet size exceeded: " + packetLen);
		}
	
		endPos++;
		if (packetLen + endPos <= in.limit() && packetLen != -1) {
			((Buffer) in).position(endPos);
			byte[] data;

			if (packetLen > 0) {
				data = new byte[packetLen];
				try {
					in.get(data);
				} catch (Exception ex) {
					log.error("BIG exception: " + in.position() + ", " + in.remaining() + ", " + packetLen);
				}

			} else {
				data = new byte[0];
			}
			
			ArrayList<MXitResponse> ret = new ArrayList<MXitResponse>();
			
			ByteBuffer dataBuf = ByteBuffer.wrap(data);
			while (dataBuf.hasRemaining()) {
				int seqNo = 0;
				int cmd;
				int errorCode;
				String errorMsg = null;
				if (version >= 67) {
					try {
						String sessionId = ParseUtil.readUntil(dataBuf, '\0');
						seqNo = Integer.parseInt(sessionId);
					} catch (Throwable ex) {
						log.error("Error parsing session data=[" + HexFormatter.formatHex(data) + "]", ex);
						throw new ProtocolDecoderException("Invalid session data");
					}
				}
				try {
					cmd = new Integer(ParseUtil.readUntil(dataBuf, '\0'));
				} catch (Throwable ex) {
					log.error("Error parsing cmd data=[" + HexFormatter.formatHex(data) + "]", ex);
					throw new ProtocolDecoderException("Invalid cmd");
				}
				try {
					int statusPos = dataBuf.position();
					String statusToken = ParseUtil.readUntil(dataBuf, '\0');
					// An error status with no records is followed by the next packet's separator.
					int stx = statusToken.indexOf('\u0002');
					if (stx >= 0) {
						statusToken = statusToken.substring(0, stx);
						((Buffer) dataBuf).position(statusPos + stx);
					}
					String[] status = statusToken.split(MXitProtocolConstants.FIELD_SEP);
					if (status.length == 2) {
						errorMsg = status[1];
					}
					errorCode = new Integer(status[0]);
				} catch (Throwable ex) {
					ex.printStackTrace();
					log.error("Invalid Status data=[" + HexFormatter.formatHex(data) + "]", ex);
					throw new ProtocolDecoderException("Invalid status");
				}
				if (isBinary(cmd)) {
					MXitBinaryResponse binary = parseMultiMedia(version, cmd, seqNo, errorCode, errorMsg, data, dataBuf.position(), dataBuf.remaining());
					binary.setSize(ret.isEmpty() ? endPos - startPos + packetLen : 0);
					ret.add(binary);
					return ret;
				}
			
				int i;
				for (i = dataBuf.position(); i < data.length; i++) {
					if ((char)data[i] == '\u0002')
						break;
				}
				
				int recordsLen = i - dataBuf.position();

				String[] records;
				if (recordsLen > 0) {
					records = new String(data, dataBuf.position(), recordsLen, (MXitCharSet.isUtf8Expected(session) ? "UTF-8" : "ISO-8859-1"))
						.split(MXitProtocolConstants.RECORD_SEP);
				} else {
					records = new String[0];
				}

				MXitResponse response = parseMXitPacket(cmd, seqNo, errorCode, errorMsg, records);
				// The frame's size is counted once, on its first packet.
				response.setSize(ret.isEmpty() ? endPos - startPos + packetLen : 0);
				ret.add(response);
				((Buffer) dataBuf).position(dataBuf.position() + recordsLen);
				
				// skip the separators in front of the next packet
				while (dataBuf.hasRemaining()) {
					if ((char)dataBuf.get() != '\u0002') {
						((Buffer) dataBuf).position(dataBuf.position() - 1);
						break;
					}
				}
			}

			return ret;
		}

		if (log.isDebugEnabled()) {
			log.debug("ClientResponseDecoder: Packet not completely received yet.");
		}

		((Buffer) in).reset();
		return null;
	}

	private static boolean isBinary(int cmd) {
		return cmd == 27 || cmd == 63;
	}
	
	private static MXitResponse parseCheckClientVersion(int seqNo, int errorCode, String errorMsg, String[] msStr) {
		MXitCheckClientVersionResponse response = new MXitCheckClientVersionResponse(seqNo, errorCode, errorMsg);
		
		if (msStr.length > 0) {
			String[] data = msStr[0].split(MXitProtocolConstants.FIELD_SEP);
			
			if (data.length > 0) {
				response.setUpdateAvailable(data[0].equals("1"));
			}
			
			if (data.length > 1) {
				response.setClientVersion(data[1]);
			}
			
			if (data.length > 2) {
				response.setUpdateUrl(data[2]);
			}
			
			if (data.length > 3) {
				response.setReleaseNotes(data[3]);
			}
		}
		
		return response;
	}
	
	private static MXitResponse parseMuteNotifications(int seqNo, int errorCode, String errorMsg, String[] msStr) {
		MXitMuteNotificationsResponse response = new MXitMuteNotificationsResponse(0, seqNo);
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);

		if (msStr.length > 0) {
			String[] fields = msStr[0].split(MXitProtocolConstants.FIELD_SEP);
			if (fields.length >= 1) {
				for (int i = 1; i < fields.length; i += 3) {
					String userId = fields[i];
					int status = 0;
					try {
						status = new Integer(fields[i + 1]).intValue();
					} catch (Exception e) {
						log.error("MXitMuteNotificationsResponse: Invalid status, field=[" + fields[i + 1] + "]");
					}
					String statusMessage = "";
					try {
						statusMessage = fields[i + 2];
					} catch (Throwable e) {
					}
					response.addContact(userId, status, statusMessage);
				}
			}
		}
		return response;
	}

	/**
	 * parse MXit packet
	 * 
	 * @param cmd
	 * @param seqNo
	 * @param errorCode
	 * @param errorMsg
	 * @param msStr
	 * @return
	 * @throws ProtocolDecoderException
	 */
	private static MXitResponse parseMXitPacket(int cmd, int seqNo, int errorCode, String errorMsg, String[] msStr)
		throws ProtocolDecoderException {
		MXitResponse response = null;

		switch (cmd) {

			case 1:
				response = parseMXitLogin(seqNo, errorCode, errorMsg, msStr);
				break;
			case 2:
				response = new MXitLogoutResponse(seqNo, errorCode, errorMsg);
				break;

			case 3:
				response = parseGetContacts(seqNo, errorCode, errorMsg, msStr);
				break;

			case 5:
				response = new MXitUpdateCtcInfoResponse(seqNo, errorCode, errorMsg);
				break;

			case 6:
				response = parseMXitSubscriptionResponse(seqNo, errorCode, errorMsg, msStr);
				break;

			case 7:
				response = parseGetPresence(seqNo, errorCode, errorMsg, msStr);
				break;

			case 8:
				response = parseRemoveContact(seqNo, errorCode, errorMsg, msStr);
				break;

			case 9:
				response = parseGetMessage(seqNo, errorCode, errorMsg, msStr);
				break;

			case 10:
				response = new MXitSendMsgResponse(seqNo, errorCode, errorMsg);
				break;

			case 11:
				response = parseRegister(seqNo, errorCode, errorMsg, msStr);
				break;

			case 1000:
				response = new MXitKeepAliveResponse(seqNo, errorCode, errorMsg);
				break;
			case 12:
				response = new MXitUpdateProfileResponse(seqNo, errorCode, errorMsg);
				break;
			case 13:
				response = parseSuggestContacts(seqNo, errorCode, errorMsg, msStr);
				break;
			case 14:
				response = parseAddServiceRedirectHost(seqNo, errorCode, errorMsg, msStr);
				break;
			case 15:
				response = parseGetConfiguration(seqNo, errorCode, errorMsg, msStr);
				break;
			case 16:
				response = new MXitUpdateMxitIdResponse(seqNo, errorCode, errorMsg);
				break;
			case 26:
				response = parseProfileResponse(seqNo, errorCode, errorMsg, msStr);
				break;
			case 29:
				response = new MXitRenameGroupResponse(seqNo, errorCode, errorMsg);
				break;
			case 30:
				response = new MXitRemoveGroupResponse(seqNo, errorCode, errorMsg);
				break;
			case 31:
				response = new MxitSplashClickResponse(seqNo, errorCode, errorMsg);
				break;
			case 32:
				response = new MXitSetPresenceResponse(seqNo, errorCode, errorMsg);
				break;
			case 33:
				response = new MXitBlockSubscriptionResponse(seqNo, errorCode, errorMsg);
				break;
			case 34:
				response = parseSendMsgGroup(seqNo, errorCode, errorMsg, msStr);
				break;
			case 35:
				response = new MXitMsgEventResponse(seqNo, errorCode, errorMsg);
				break;
			case 36:
				response = parseGetRaisedMsgEventResponse(seqNo, errorCode, errorMsg, msStr);
				break;
			case 37:
				response = new MXitBannerAdvertClickThroughResponse(seqNo, errorCode, errorMsg);
				break;
			case 41:
				response = new MxitSetMoodResponse(seqNo, errorCode, errorMsg);
				break;
			case 43:
				response = new MXitLoginKickResponse(seqNo, errorCode, errorMsg);
				break;
			case 44:
				response = parseCreateGroupChat(seqNo, errorCode, errorMsg, msStr);
				break;
			case 45:
				response = parseInviteGroupChat(seqNo, errorCode, errorMsg, msStr);
				break;
			case 51:
				response = parseGetSubscription(seqNo, errorCode, errorMsg, msStr);
				break;
			case 52:
				response = new MXitAllowSubResponse(seqNo, errorCode, errorMsg);
				break;
			case 54:
				response = new MXitRegisterGatewayResponse(seqNo, errorCode, errorMsg);
				break;
			case 55:
				response = new MXitDenySubscriptionResponse(seqNo, errorCode, errorMsg);
				break;
			case 56:
				response = parseUnregGw(seqNo, errorCode, errorMsg, msStr);
				break;
			case 57:
				response = parseGetExtProfile(seqNo, errorCode, errorMsg, msStr);
				break;
			case 58:
				response = parseSetExtProfile(seqNo, errorCode, errorMsg, msStr);
				break;
			case 59:
				response = new MXitSendUndeliveredMessageResponse(seqNo, errorCode, errorMsg);
				break;
			case 60:
				response = new MXitSetShownPresenceResponse(seqNo, errorCode, errorMsg);
				break;
			case 61:
				response = new MXitSetPresenceStatusResponse(seqNo, errorCode, errorMsg);
				break;
			case 62:
				response = new MXitSendGenericResponse(seqNo, errorCode, errorMsg);
				break;
			case 64:
				response = parseCheckClientVersion(seqNo, errorCode, errorMsg, msStr);
				break;
			case 65:
				response = parseMuteNotifications(seqNo, errorCode, errorMsg, msStr);
				break;
			case 66:
				response = parseGetNotificationTokens(seqNo, errorCode, errorMsg, msStr);
				break;
			case 67:
				response = parseSetNotificationTokens(seqNo, errorCode, errorMsg, msStr);
				break;
			case 68:
				response = parseClearNotificationTokensForUser(seqNo, errorCode, errorMsg, msStr);
				break;
			case 69:
				response = parseClearNotificationTokens(seqNo, errorCode, errorMsg, msStr);
				break;
			default:
				response = new MXitInvalidResponse(seqNo, "Unknown command: " + cmd);
		}
		return response;
	}
	
	private static MXitResponse parseClearNotificationTokens(int seqNo, int errorCode, String errorMsg, String[] msStr) throws ProtocolDecoderException {
		MXitClearNotificationTokensResponse response = new MXitClearNotificationTokensResponse(0, seqNo);
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);

		if (msStr.length > 0) {
			for (int i = 0; i < msStr.length; i++) {
				String[] fields = msStr[i].split(MXitProtocolConstants.FIELD_SEP);
				if (fields.length < 1) {
					throw new ProtocolDecoderException("Invalid MXitClearNotificationTokensResponse");
				}
				int numAttributes = 0;
				try {
					numAttributes = new Integer(fields[0]).intValue();
				} catch (Throwable e) {
				}

				for (int j = 1; j < fields.length; j += 4) {
					if (j > fields.length - 3) {
						throw new ProtocolDecoderException("Invalid MXitClearNotificationTokensResponse, numAttributes=["
							+ numAttributes + "]");
					}
					String name = fields[j];
					String value = fields[j + 1];
					int status = 0;
					try {
						status = new Integer(fields[j + 2]).intValue();
					} catch (Exception e) {
						log.error("MXitClearNotificationTokensResponse: Invalid status, field=[" + fields[j + 2] + "]");
					}

					response.addToken(name, value, status, j + 3 < fields.length ? fields[j + 3] : "");
				}
			}
		}

		return response;
	}
	
	private static MXitResponse parseClearNotificationTokensForUser(int seqNo, int errorCode, String errorMsg, String[] msStr) throws ProtocolDecoderException {
		MXitClearNotificationTokensForUserResponse response = new MXitClearNotificationTokensForUserResponse(0, seqNo);
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);

		if (msStr.length > 0) {
			for (int i = 0; i < msStr.length; i++) {
				String[] fields = msStr[i].split(MXitProtocolConstants.FIELD_SEP);
				if (fields.length < 1) {
					throw new ProtocolDecoderException("Invalid MXitGetNotificationTokensResponse");
				}
				int numAttributes = 0;
				try {
					numAttributes = new Integer(fields[0]).intValue();
				} catch (Throwable e) {
				}

				for (int j = 1; j < fields.length; j += 4) {
					if (j > fields.length - 3) {
						throw new ProtocolDecoderException("Invalid MXitGetNotificationTokensResponse, numAttributes=["
							+ numAttributes + "]");
					}
					String name = fields[j];
					String value = fields[j + 1];
					int status = 0;
					try {
						status = new Integer(fields[j + 2]).intValue();
					} catch (Exception e) {
						log.error("MXitGetNotificationTokensResponse: Invalid status, field=[" + fields[j + 2] + "]");
					}

					response.addToken(name, value, status, j + 3 < fields.length ? fields[j + 3] : "");
				}
			}
		}

		return response;
	}

	private static MXitResponse parseGetNotificationTokens(int seqNo, int errorCode, String errorMsg, String[] msStr) throws ProtocolDecoderException {
		MXitGetNotificationTokensResponse response = new MXitGetNotificationTokensResponse(0, seqNo);
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);

		if (msStr.length > 0) {
			for (int i = 0; i < msStr.length; i++) {
				String[] fields = msStr[i].split(MXitProtocolConstants.FIELD_SEP);
				if (fields.length < 1) {
					throw new ProtocolDecoderException("Invalid MXitGetNotificationTokensResponse");
				}
				int numAttributes = 0;
				try {
					numAttributes = new Integer(fields[0]).intValue();
				} catch (Throwable e) {
				}
				if (numAttributes * 3 + 1 != fields.length) {
					throw new ProtocolDecoderException("Invalid MXitGetNotificationTokensResponse, numAttributes=["
						+ numAttributes + "]");
				}
				for (int j = 1; j < fields.length; j += 3) {
					String name = fields[j];
					String value = fields[j + 1];
					int status = 0;
					try {
						status = new Integer(fields[j + 2]).intValue();
					} catch (Exception e) {
						log.error("MXitGetNotificationTokensResponse: Invalid status, field=[" + fields[j + 2] + "]");
					}

					response.addToken(name, value, status);
				}
			}
		}
		return response;
	}
	
	private static MXitResponse parseSetNotificationTokens(int seqNo, int errorCode, String errorMsg, String[] msStr) throws ProtocolDecoderException {
		MXitSetNotificationTokensResponse response = new MXitSetNotificationTokensResponse(0, seqNo);
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);

		if (msStr.length > 0) {
			for (int i = 0; i < msStr.length; i++) {
				String[] fields = msStr[i].split(MXitProtocolConstants.FIELD_SEP);
				if (fields.length < 1) {
					throw new ProtocolDecoderException("Invalid MXitGetNotificationTokensResponse");
				}
				int numAttributes = 0;
				try {
					numAttributes = new Integer(fields[0]).intValue();
				} catch (Throwable e) {
				}
				for (int j = 1; j < fields.length; j += 4) {
					if (j > fields.length - 3) {
						throw new ProtocolDecoderException("Invalid MXitGetNotificationTokensResponse, numAttributes=["
							+ numAttributes + "]");
					}
					String name = fields[j];
					String value = fields[j + 1];
					int status = 0;
					try {
						status = new Integer(fields[j + 2]).intValue();
					} catch (Exception e) {
						log.error("MXitGetNotificationTokensResponse: Invalid status, field=[" + fields[j + 2] + "]");
					}

					response.addToken(name, value, status, j + 3 < fields.length ? fields[j + 3] : "");
				}
			}
		}
		return response;
	}

}
