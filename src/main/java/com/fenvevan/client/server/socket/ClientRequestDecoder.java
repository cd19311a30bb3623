/*
 * Turns raw client bytes into typed request objects. decode can first append the incoming bytes to
 * a per-session capture file. It waits for at least five buffered bytes, then calls decodePacket,
 * which reads zero-terminated key=value records: an ln record giving the body length, then id, s,
 * cm, ms, cr and rt records inside that body. The cm command number picks a parse method in
 * parseMXitPacket; that method splits the ms bytes on FIELD_SEP and builds the matching request,
 * and the s sequence is then set on it. The login and register parsers store a per-session UTF-8
 * flag, which later parsers read to choose between UTF-8 and Latin-1 decoding.
 */
package com.fenvevan.client.server.socket;

import com.fenvevan.client.protocol.MXitProtocolConstants;
import com.fenvevan.client.protocol.nio.ClientDecoder;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.packet.ClientCapability;
import com.fenvevan.client.protocol.packet.ClientPacket;
import com.fenvevan.client.protocol.packet.MXitAddServiceRedirectHostRequest;
import com.fenvevan.client.protocol.packet.MXitAllowSubRequest;
import com.fenvevan.client.protocol.packet.MXitBannerAdvertClickThroughRequest;
import com.fenvevan.client.protocol.packet.MXitBlockSubscriptionRequest;
import com.fenvevan.client.protocol.packet.MXitCheckClientVersionRequest;
import com.fenvevan.client.protocol.packet.MXitCreateGroupChatRequest;
import com.fenvevan.client.protocol.packet.MXitDenySubscriptionRequest;
import com.fenvevan.client.protocol.packet.MXitEmptyRequest;
import com.fenvevan.client.protocol.packet.MXitGetConfigurationRequest;
import com.fenvevan.client.protocol.packet.MXitGetContactRequest;
import com.fenvevan.client.protocol.packet.MXitGetExtProfileRequest;
import com.fenvevan.client.protocol.packet.MXitGetGenericRequest;
import com.fenvevan.client.protocol.packet.MXitGetMMRequest;
import com.fenvevan.client.protocol.packet.MXitGetMsgRequest;
import com.fenvevan.client.protocol.packet.MXitGetPresenceRequest;
import com.fenvevan.client.protocol.packet.MXitGetRaisedMsgEventRequest;
import com.fenvevan.client.protocol.packet.MXitGetSubscriptionRequest;
import com.fenvevan.client.protocol.packet.MXitInvalidRequest;
import com.fenvevan.client.protocol.packet.MXitInviteGroupChatRequest;
import com.fenvevan.client.protocol.packet.MXitKeepAliveRequest;
import com.fenvevan.client.protocol.packet.MXitLoginRequest;
import com.fenvevan.client.protocol.packet.MXitLogoutRequest;
import com.fenvevan.client.protocol.packet.MXitMsgEventRequest;
import com.fenvevan.client.protocol.packet.MXitMuteNotificationsRequest;
import com.fenvevan.client.protocol.packet.MXitPollDiffRequest;
import com.fenvevan.client.protocol.packet.MXitRegisterGatewayRequest;
import com.fenvevan.client.protocol.packet.MXitRegisterRequest;
import com.fenvevan.client.protocol.packet.MXitRequest;
import com.fenvevan.client.protocol.packet.MXitSendGenericRequest;
import com.fenvevan.client.protocol.packet.MXitSendMsgGroupRequest;
import com.fenvevan.client.protocol.packet.MXitSendMsgRequest;
import com.fenvevan.client.protocol.packet.MXitSendUndeliveredMessageRequest;
import com.fenvevan.client.protocol.packet.MXitSetExtProfileRequest;
import com.fenvevan.client.protocol.packet.MXitSetMoodRequest;
import com.fenvevan.client.protocol.packet.MXitSetPresenceRequest;
import com.fenvevan.client.protocol.packet.MXitSetPresenceStatusRequest;
import com.fenvevan.client.protocol.packet.MXitSetShownPresenceRequest;
import com.fenvevan.client.protocol.packet.MXitSubscribeRequest;
import com.fenvevan.client.protocol.packet.MXitSuggestContactsRequest;
import com.fenvevan.client.protocol.packet.MXitUnregGatewayRequest;
import com.fenvevan.client.protocol.packet.MXitUpdateCtcInfoRequest;
import com.fenvevan.client.protocol.packet.MXitUpdateMxitIdRequest;
import com.fenvevan.client.protocol.packet.MxitSplashClickRequest;
import com.fenvevan.client.protocol.packet.multimedia.Chunk;
import com.fenvevan.client.protocol.packet.notification.MXitClearNotificationTokensForUserRequest;
import com.fenvevan.client.protocol.packet.notification.MXitClearNotificationTokensRequest;
import com.fenvevan.client.protocol.packet.notification.MXitGetNotificationTokensRequest;
import com.fenvevan.client.protocol.packet.notification.MXitSetNotificationTokensRequest;
import com.fenvevan.client.protocol.packet.roster.MXitRemoveContactRequest;
import com.fenvevan.client.protocol.packet.roster.MXitRemoveGroupRequest;
import com.fenvevan.client.protocol.packet.roster.MXitRenameGroupRequest;
import com.fenvevan.client.protocol.util.BoyerMoore;
import com.fenvevan.client.protocol.util.HexFormatter;
import com.fenvevan.client.protocol.util.MXitCharSet;
import com.fenvevan.client.protocol.util.ParseInt;
import com.fenvevan.client.protocol.util.Utils;
import com.fenvevan.client.server.ClientEndpoint;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Holds no per-connection fields. Connection state lives in session attributes: "key.endpoint",
 * "FILE", "client.ver" and the UTF-8 flag kept through the charset helper.
 */
public class ClientRequestDecoder implements ClientDecoder
{
	private static final Logger log = Logger.getLogger(ClientRequestDecoder.class);

	private static final BoyerMoore bmLEN = new BoyerMoore("ln=");
	private static final BoyerMoore bmID = new BoyerMoore("id=");
	private static final BoyerMoore bmCM = new BoyerMoore("cm=");
	private static final BoyerMoore bmS = new BoyerMoore("s=");

	@Override
	public ClientPacket decode(IoSession session, ByteBuffer in)
	{
		// Saved so that every early exit can rewind the buffer to where this call began, leaving
		// partial data in place for the next call once more bytes arrive.
		int start_pos = in.position();

		// capture data stream
		if (session.getAttribute("key.endpoint") != null)
		{
			// Capture runs only when the session carries an endpoint whose capture flag is set.
			// Each call appends all bytes not yet consumed, so bytes left undecoded are written
			// again on the next call.
			ClientEndpoint endpoint = (ClientEndpoint) session.getAttribute("key.endpoint");
			if (endpoint.isCaputure())
			{
				if (session.getAttribute("FILE") == null)
				{
					// The file name is the local address text with '/' and ':' replaced by '_',
					// plus ".log", so "/host:port" becomes "_host_port.log". It is created once
					// per session and cached in the "FILE" attribute.
					session.setAttribute("FILE", new File(session.getLocalAddress().toString()
							.replace('/', '_').replace(':', '_')
							+ ".log"));
				}
				FileChannel wChannel = null;
				try
				{
					File file = (File) session.getAttribute("FILE");
					// Opened in append mode so that successive chunks add up in one file.
					wChannel = new FileOutputStream(file, true).getChannel();
					int pos = in.position();
					// Writing the buffer moves its position to the limit, so the saved position
					// must be put back or the decoder below would see no data.
					wChannel.write(in);
					in.position(pos); // reset the buffer read position
					// Four newline bytes separate each captured chunk in the file.
					wChannel.write(ByteBuffer.wrap("\n\n\n\n".getBytes()));
					wChannel.close();
				}
				catch (Throwable t)
				{
					// A capture failure is logged and does not stop decoding.
					log.error(t, t);
				}
				finally
				{
					// Closing again in finally covers the path where an exception skipped the
					// close above.
					if (wChannel != null)
					{
						try
						{
							wChannel.close();
						}
						catch (Throwable t)
						{
							log.error(t, t);
						}
					}
				}
			}
		}

		if (log.isDebugEnabled())
		{
			// Guarded so that the hex dump of the remaining bytes is built only when debug logging
			// is enabled.
			log.debug("decode: rcvd from session " + session.getRemoteAddress() + "\n" + HexFormatter.formatHex(in));
		}

		MXitRequest request = null;

		// make sure there is enough data
		if (in.remaining() < 5)
		{
			// Fewer than five bytes are not decoded yet. Returning null with the position
			// unchanged tells the caller to wait for more data.
			in.position(start_pos);
			return null;
		}

		try
		{
			// Returns null when the first record is not ln or the body is not fully buffered.
			// Returns an invalid-request object for protocol errors. Throws for other failures.
			request = decodePacket(session, in);

			if (request == null)
			{
				// reset position of buffer
				in.position(start_pos);
			}
		}
		catch (Throwable e)
		{
			// don't throw; close the session instead
			in.position(start_pos);
			// After the rewind, the hex dump starts at the packet. The session is closed, and null
			// is returned instead of passing the exception on.
			log.error("Invalid packet: " + HexFormatter.formatHex(in), e);
			session.close();
			request = null;
		}

		return request;
	}

	/**
	 * Drains complete packets from buf in order until decode returns null. A null means either
	 * that more data is needed or that a failure closed the session, so the list may be empty.
	 * Bytes not decoded stay in buf from the start of the first packet left undecoded.
	 */
	public ArrayList<ClientPacket> decodePackets(IoSession session, ByteBuffer buf) throws Exception
	{
		ArrayList<ClientPacket> packets = new ArrayList<ClientPacket>();
		ClientPacket packet;

		while ((packet = decode(session, buf)) != null)
		{
			packets.add(packet);
		}

		return packets;
	}

	// parses MXit packet from given session
	private MXitRequest decodePacket(IoSession session, ByteBuffer in) throws Exception
	{
		// Defaults used when a record is absent: sequence stays -1 without an s record, and cmd
		// stays 0 without a cm record; 0 matches no case and is rejected as an unknown command.
		String idString = null;
		int sequence = -1;
		int cmd = 0;
		byte[] msBytes = null;
		byte[] crBytes = null;
		byte[] rtBytes = null;
		// Starts at the ln record and is moved to the body start once the header is parsed, so
		// later error dumps begin at the body.
		int packetStartPos = in.position();
		MXitRequest packet = null;

		try
		{
			// The first record is read with the whole buffer as its limit. For "ln=12\0" followed
			// by the body, this gives key "ln" with a value spanning the digits "12" and leaves
			// the position just after the zero byte, where the body begins.
			Record entry = getRecord(in, in.limit());
			if (!entry.key.equals("ln"))
			{
				if (log.isDebugEnabled())
				{
					log.debug("ClientRequestDecoder: ln= not found, size=" + in.remaining());
				}
				return null;
			}

			// Parsed in place from the value bytes, in base 10.
			int packetLength = ParseInt.parseInt(in, entry.start, entry.end, 10);
			// Header length is the length token, plus one for '=', plus the number of digits; a
			// value of "12" adds two. The zero byte after the value is not counted here.
			int headerLength = MXitProtocolConstants.LEN_TOKEN_LENGTH + 1 + (entry.end - entry.start); // "ln" + "=" + length value
			// The body starts just after the ln record's terminator, so limit is the exclusive end
			// of this packet's body and bounds every record scan below.
			int limit = in.position() + packetLength;

			// validate length of packet
			if (packetLength < 0)
			{
				throw new ProtocolDecoderException("Invalid packet size: " + packetLength);
			}
			// The size bounds are checked before completeness, so an oversized length is rejected
			// at once and the decoder never waits to buffer more than 1,000,000 body bytes.
			if (packetLength > 1000000)
			{
				throw new ProtocolDecoderException("Max packet size exceeded: " + packetLength);
			}
			// An incomplete body returns null; decode then rewinds to the ln record so the header
			// is parsed again on the next call.
			if (packetLength > in.remaining())
			{
				// not all data has been received yet
				if (log.isDebugEnabled())
				{
					log.debug("ClientRequestDecoder: Packet not completely received yet.");
				}
				return null;
			}
			if (packetLength == 0)
			{
				// "ln=0" is a complete packet with no records. The position is already past the
				// header, so returning here consumes it.
				packet = new MXitEmptyRequest();
				return packet;
			}

			// parse packet data
			packetStartPos = in.position();
			Record msRecord = null;
			boolean msComplete = false;
			Record field;
			// Each getRecord call starts at the current position and stops at limit, so records of
			// the next packet are never read. It returns null once no further '=' occurs before
			// limit, which ends the loop.
			while ((field = getRecord(in, limit)) != null)
			{
				if (field.key.equals("id"))
				{
					// An empty id value leaves idString null.
					if (field.end - field.start > 0)
					{
						// getBytes leaves the position at the value's end, on its zero terminator.
						// The next getRecord still works because a zero byte restarts the key.
						idString = MXitCharSet.getUtf8String(getBytes(in, field));
					}
				}
				else if (field.key.equals("s"))
				{
					sequence = ParseInt.parseInt(in, field.start, field.end, 10);
				}
				else if (field.key.equals("cm"))
				{ // command
					System.out.println(MXitCharSet.getUtf8String(getBytes(in, field)));
					// Parsed in base 10. When cm, s or id repeats, the later record replaces the
					// earlier value.
					cmd = ParseInt.parseInt(in, field.start, field.end, 10);
				}
				else if (field.key.equals("ms"))
				{ // message
					// Only the location of ms is kept here. Its bytes are copied after the loop,
					// once it is known whether the value must be widened.
					msRecord = field;
				}
				else if (field.key.equals("cr"))
				{ // capabilities
					crBytes = getBytes(in, field);
				}
				else if (field.key.equals("rt"))
				{ // router values
					rtBytes = getBytes(in, field);
				}
				else
				{
					// unknown fields are skipped
					continue;
				}
				// Unknown keys skip this check through continue, so ms is marked complete only
				// when a known key is found after it.
				if (msRecord != null && field.start > msRecord.end)
				{
					// this means we have reach the end of the 'ms' field in the
					// packet and therefore do not have to search for more
					// fields
					msComplete = true;
				}
			}

			if (msRecord != null)
			{
				// When no known record follows ms, its value is widened to the end of the body, so
				// zero bytes inside the message do not cut it short. A body ending "ms=a\0b"
				// yields the ms bytes "a\0b" rather than "a", because the scan after "a" finds no
				// '=' and stops.
				if (!msComplete && msRecord.end < packetStartPos + packetLength)
				{
					msRecord.end = packetStartPos + packetLength;
				}
				msBytes = getBytes(in, msRecord);
				if (log.isDebugEnabled())
				{
					log.debug("ClientRequestDecoder: recBytes=\n" + HexFormatter.formatHex(msBytes));
				}
			}

			// Dispatches on cmd. The byte arrays of records that did not appear are passed as
			// null.
			packet = parseMXitPacket(session, idString, cmd, sequence, msBytes, crBytes, rtBytes);

			// The recorded size covers both the header and the body.
			packet.setSize(packetLength + headerLength);

			// so the packet decoder knows how much data was parsed
			in.position(packetStartPos + packetLength);
		}
		catch (ProtocolDecoderException pde)
		{
			// first print the bad packet; must save & restore position so that
			// we can read the bad record
			int savePos = in.position();
			// A protocol error keeps the session open. An invalid request carrying the id (if one
			// was read) and the message is returned, and the buffer position is left where parsing
			// stopped.
			String errmsg = "Invalid packet: " + pde.getMessage();
			// Rewinds for a moment so that the hex dump starts at the packet, then restores the
			// position.
			in.position(packetStartPos);
			StringBuffer buf = new StringBuffer(errmsg + "\n");
			buf.append(HexFormatter.formatHex(in));
			in.position(savePos); // restore saved position

			// create a warning log message
			log.warn(buf.toString());

			// write the stack trace to a debug entry
			if (log.isDebugEnabled())
			{
				log.debug(errmsg, pde);
			}

			packet = new MXitInvalidRequest(idString, errmsg); // returned as an invalid request
		}
		catch (Exception ex)
		{
			// first print the bad packet; must save & restore position so that
			// we can read the bad record
			int savePos = in.position();
			// Any other exception is logged with the packet dump and rethrown; decode then rewinds
			// and closes the session.
			String errmsg = "Packet decode error: " + ex.getMessage();
			in.position(packetStartPos);
			StringBuffer buf = new StringBuffer(errmsg + "\n");
			buf.append(HexFormatter.formatHex(in));
			in.position(savePos); // restore saved position

			log.error(buf.toString()); // write packet to error log

			throw ex; // throw to force closing of session
		}

		return packet;
	}

	private static byte[] getBytes(ByteBuffer in, Record entry)
	{
		return getBytes(in, entry.start, entry.end);
	}

	private static byte[] getBytes(ByteBuffer in, int start, int end)
	{
		// Copies bytes [start, end) and leaves the buffer position at end. Callers in the record
		// loop rely on this move of the cursor.
		byte[] bytes = new byte[end - start];
		in.position(start);
		in.get(bytes, 0, bytes.length);
		return bytes;
	}

	/**
	 * A key together with absolute buffer indices for its value. start is the first value byte;
	 * end is exclusive and sits at the terminating zero or at the scan limit. decodePacket may
	 * widen end for the ms record.
	 */
	public static class Record
	{
		String key;
		int start;
		int end;

		public Record(String key, int start, int end)
		{
			this.key = key;
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * Reads one record from the buffer position. Bytes up to '=' form the key, a zero byte before
	 * '=' discards what came before it, and the value runs to the next zero byte or to limit. For
	 * "\0s=7\0cm=1" it returns key "s" with a value spanning "7" and moves the position just past
	 * the zero after it. When no '=' appears before limit it returns null and leaves the position
	 * unchanged.
	 */
	public static Record getRecord(ByteBuffer in, int limit)
	{
		try
		{
			String key = null;
			int start = in.position();
			int end = limit;

			int i;
			for (i = start; i < limit; i++)
			{
				byte c = in.get(i);

				if (c == 0)
				{
					// A zero byte ends the previous value, so the key restarts just after it.
					start = i + 1;
				}
				else if (c == '=')
				{
					// The key is decoded as UTF-8. getBytes moves the position here, and the
					// position is set again before returning.
					key = MXitCharSet.getUtf8String(getBytes(in, start, i));
					start = i + 1;
					break;
				}
			}

			if (key != null)
			{
				for (i = start; i < limit; i++)
				{
					byte c = in.get(i);

					if (c == 0)
					{
						// Without a terminator the value runs up to limit.
						end = i;
						break;
					}
				}

				// Steps past the terminator, capped at the buffer limit because end may equal
				// limit.
				in.position(Math.min(end + 1, in.limit()));
				return new Record(key, start, end);
			}
		}
		catch (Exception e)
		{
			// Any exception is printed and reported to the caller as no record.
			e.printStackTrace();
		}

		return null;
	}

	public static int getVersion(IoSession session)
	{
		// The client version stored on the session; 0 when it is absent or not an Integer.
		Object value = session.getAttribute("client.ver");
		return value instanceof Integer ? (Integer) value : 0;
	}

	// helper functions for parsing MXit protocol data

	// parses the MXit protocol packet for the given command and returns it
	private static MXitRequest parseMXitPacket(IoSession session, String packetId, int cmd, int sequence, byte[] recBytes,
			byte[] crBytes, byte[] rtBytes) throws ProtocolDecoderException
	{
		MXitRequest request;

		if (log.isDebugEnabled())
		{
			log.debug("parseMXitPacket: Msisdn=[" + packetId + "] cmd=[" + cmd + "]");
		}

		// do command specific parsing
		switch (cmd)
		{
		// Commands that carry no fields (1000, 3, 9, 7, 17, 36, 37, 51, 63) build their request
		// directly and ignore the ms bytes. The others delegate to a parse method that decodes
		// those bytes.
		case 1000:
			request = new MXitKeepAliveRequest(0, packetId);
			break;
		case 1:
			// Login is the only command that consumes the cr bytes; login and register are the two
			// that consume the rt bytes.
			request = parseLogin(session, packetId, recBytes, crBytes, rtBytes);
			break;
		case 2:
			request = parseLogout(packetId, recBytes);
			break;
		case 3:
			request = new MXitGetContactRequest(0, packetId);
			break;
		case 5:
			request = parseUpdateCtcInfo(session, packetId, recBytes);
			break;
		case 6:
			request = parseSubscribe(session, packetId, recBytes);
			break;
		case 8:
			request = parseRemContact(session, packetId, recBytes);
			break;
		case 10:
			request = parseSendMsg(session, packetId, recBytes);
			break;
		case 11:
			request = parseRegister(session, packetId, recBytes, rtBytes);
			break;
		case 26:
			request = parseGetProfile(packetId);
			break;
		case 12:
			request = parseUpdateProfile(session, packetId, recBytes);
			break;
		case 13:
			request = parseSuggestContacts(session, packetId, recBytes);
			break;
		case 14:
			request = parseAddServiceRedirectHost(session, packetId, recBytes);
			break;
		case 15:
			request = parseGetConfiguration(session, packetId, recBytes);
			break;
		case 16:
			request = parseUpdateMxitId(session, packetId, recBytes);
			break;
		case 9:
			request = new MXitGetMsgRequest(0, packetId);
			break;
		case 7:
			request = new MXitGetPresenceRequest(0, packetId);
			break;
		case 17:
			request = new MXitPollDiffRequest(0, packetId);
			break;
		case 27:
			// The multimedia request is the only one that receives the sequence at construction;
			// it is set again below like every other request.
			request = parseMultiMedia(session, packetId, sequence, recBytes);
			break;
		case 29:
			request = parseRenameGroup(session, packetId, recBytes);
			break;
		case 30:
			request = parseRemoveGroup(session, packetId, recBytes);
			break;
		case 31:
			request = parseSplashClick(session, packetId, recBytes);
			break;
		case 32:
			request = parsePresence(session, packetId, recBytes);
			break;
		case 33:
			request = parseBlockSubscription(session, packetId, recBytes);
			break;
		case 34:
			request = parseMsgGroup(session, packetId, recBytes);
			break;
		case 35:
			request = parseMsgEvent(session, packetId, recBytes);
			break;
		case 36:
			request = new MXitGetRaisedMsgEventRequest(0, packetId);
			break;
		case 37:
			request = new MXitBannerAdvertClickThroughRequest(0, 0, packetId);
			break;
		case 41:
			request = parseSetMood(session, packetId, recBytes);
			break;
		case 44:
			request = parseCreatGroupChat(session, packetId, recBytes);
			break;
		case 45:
			request = parseAddGroupChatMember(session, packetId, recBytes);
			break;
		case 51:
			request = new MXitGetSubscriptionRequest(0, packetId);
			break;
		case 52:
			request = parseAllowSubscription(session, packetId, recBytes);
			break;
		case 54:
			request = parseRegisterGateway(session, packetId, recBytes);
			break;
		case 55:
			request = parseDenySubscription(session, packetId, recBytes);
			break;
		case 56:
			request = parseUnregisterGateWay(session, packetId, recBytes);
			break;
		case 57:
			request = parseGetExtProfile(session, packetId, recBytes);
			break;
		case 58:
			request = parseSetExtProfile(session, packetId, recBytes);
			break;
		case 59:
			request = parseSendUndeliveredMessage(session, packetId, recBytes);
			break;
		case 60:
			request = parseSetShownPresence(session, packetId, recBytes);
			break;
		case 61:
			request = parseSetPresenceStatus(session, packetId, recBytes);
			break;
		case 62:
			// The ms bytes are passed raw, without splitting or charset decoding.
			request = new MXitSendGenericRequest(0, packetId, recBytes);
			break;
		case 63:
			request = new MXitGetGenericRequest(0, packetId);
			break;
		case 64:
			request = parseCheckClientVersion(session, packetId, recBytes);
			break;
		case 65:
			request = parseMuteNotificationsMessage(session, packetId, recBytes);
			break;
		case 66:
		case 68:
		case 67:
		case 69:
			// The four token commands share one parser, which uses cmd to choose both the step
			// through the fields and the request returned.
			request = parseNotificationTokens(session, packetId, cmd, recBytes);
			break;
		default:
			// Also reached for cmd 0 when no cm record was present; decodePacket turns this
			// exception into an invalid request.
			throw new ProtocolDecoderException("Unknown commmand [" + cmd + "]");
		}

		// The sequence is -1 when the packet had no s record.
		request.setSequence(sequence); // set the sequence number

		return request;
	}

	/**
	 * Parses and extracts the information from the mute notifications message request.
	 */
	private static MXitRequest parseMuteNotificationsMessage(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		// Layout: a flag, a lifetime, a count N, then N ids. For example, "1","60","2","a","b" has
		// 5 fields, which equals 2 + 3, and adds the ids a and b.
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 2)
			throw new ProtocolDecoderException("parseMuteNotificationsMessage: Invalid Mute notifications message Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		int msNumJids = 0;
		int lifetime = 0;
		try
		{
			// A missing or non-numeric count is logged and left at 0. The length check below then
			// fails unless exactly three fields were sent.
			msNumJids = Integer.parseInt(ms[2]);
		}
		catch (Throwable e)
		{
			log.error("parseMuteNotificationsMessage: String to Integer ms[1], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
		}

		try
		{
			// A bad lifetime is treated as 0 without logging.
			lifetime = Integer.parseInt(ms[1]);
		}
		catch (Throwable e)
		{
			/* Intentionally ignored */
		}

		if (ms.length != msNumJids + 3)
			throw new ProtocolDecoderException("parseMuteNotificationsMessage: Invalid Mute notifications message Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		// Only "1" in the first field turns the flag on.
		MXitMuteNotificationsRequest req = new MXitMuteNotificationsRequest(53, packetId, ms[0].equals("1"), lifetime);
		for (int x = 3; x < ms.length; x++)
		{
			req.addMsJid(ms[x]);
		}

		return req;
	}

	/**
	 * Parses the push-token commands: 66 and 68 carry a count and names, 67 and 69 a count and
	 * name/value pairs.
	 */
	private static MXitRequest parseNotificationTokens(IoSession session, String packetId, int cmd, byte[] data)
			throws ProtocolDecoderException
	{
		// ms[0] is never read, and names start at index 1. For 67 and 69 the step is 2, so
		// name/value pairs are read: cmd 67 with "2","a","t1","b","t2" adds (a,t1) and (b,t2). A
		// name with no following value gets "".
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		MXitGetNotificationTokensRequest get = new MXitGetNotificationTokensRequest(0, packetId);
		MXitClearNotificationTokensForUserRequest clearForUser = new MXitClearNotificationTokensForUserRequest(0, packetId);
		MXitSetNotificationTokensRequest set = new MXitSetNotificationTokensRequest(0, packetId);
		MXitClearNotificationTokensRequest clear = new MXitClearNotificationTokensRequest(0, packetId);
		// For 66 and 68 the step is 1, so every field from index 1 is a name, and the value taken
		// for the token requests is simply the next name.
		for (int x = 1; x < ms.length; x += (cmd == 67 || cmd == 69) ? 2 : 1)
		{
			get.addName(ms[x]);
			clearForUser.addName(ms[x]);
			set.addToken(ms[x], x + 1 < ms.length ? ms[x + 1] : "");
			clear.addToken(ms[x], x + 1 < ms.length ? ms[x + 1] : "");
		}
		// All four requests are filled on every call, but only the one for cmd is returned: 66
		// get, 68 clear-for-user, 67 set, and any other value (69) clear.
		return cmd == 66 ? get : cmd == 68 ? clearForUser : cmd == 67 ? set : clear;
	}

	/**
	 * Parses and extracts the information from the check client version request.
	 */
	private static MXitRequest parseCheckClientVersion(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 1)
			throw new ProtocolDecoderException("parseCheckClientVersion: Invalid Check Client Version message Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		boolean isBeta = true;
		try
		{
			// Only "1" gives true; "0", "2" or any other text gives false.
			isBeta = ms[0].equals("1");
		}
		catch (Throwable e)
		{
			log.error("parseCheckClientVersion: String to Boolean ms[0], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
		}

		MXitCheckClientVersionRequest req = new MXitCheckClientVersionRequest(0, packetId, isBeta);

		return req;
	}

	/**
	 * Parses and extracts the information from the multi media request.
	 */
	private static MXitGetMMRequest parseMultiMedia(IoSession session, String packetId, int sequence, byte[] ms)
			throws ProtocolDecoderException
	{
		ByteBuffer buf = ByteBuffer.wrap(ms);

		int version = ClientEndpoint.getProtocolVersion(session);
		// The chunk is parsed from the ms bytes with the session's protocol version, and the same
		// version is given to the request.
		Chunk chunk = Chunk.parseChunk(buf, false, version);
		MXitGetMMRequest req = new MXitGetMMRequest(version, sequence, packetId, chunk);
		return req;
	}

	private static MXitSetPresenceStatusRequest parseSetPresenceStatus(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		// One field gives the status alone, and two fields give both values. Zero fields, or more
		// than two, fall through to an empty status.
		if (ms.length >= 1)
		{
			if (ms.length == 1)
				return new MXitSetPresenceStatusRequest(0, packetId, ms[0]);
			else if (ms.length == 2)
				return new MXitSetPresenceStatusRequest(0, packetId, ms[0], ms[1]);
		}
		// set a empty presence status
		return new MXitSetPresenceStatusRequest(0, packetId, "");
	}

	/**
	 * Parses and extracts the information from the Set Shown Presence request.
	 */
	private static MXitSetShownPresenceRequest parseSetShownPresence(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		// Exactly one field is required. A non-numeric value is logged and sent as 0.
		if (ms.length != 1)
			throw new ProtocolDecoderException("parseSetShownPresence: Invalid Set Shown Presence Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		// get show presence
		int msShow = 0;
		try
		{
			msShow = Integer.parseInt(ms[0]);
		}
		catch (Throwable e)
		{
			log.error("parseSetShownPresence: String to Integer ms[0], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
		}

		return new MXitSetShownPresenceRequest(0, packetId, msShow);
	}

	/**
	 * Parses and extracts the information from the Unregister Gateway request.
	 */
	private static MXitUnregGatewayRequest parseUnregisterGateWay(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		// At least two fields are required. ms[0] is passed unchanged and ms[1] is parsed
		// leniently, giving 0 on failure. Extra fields are ignored.
		if (ms.length < 2)
			throw new ProtocolDecoderException("parseUnregisterGateWay: Invalid Unregister Gateway Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		int msType = 0;
		try
		{
			msType = Integer.parseInt(ms[1]);
		}
		catch (Throwable e)
		{
			log.error("parseRegisterGateway: String to Integer ms[1], " + "ms1=[" + ms[1] + "]", e);
		}

		return new MXitUnregGatewayRequest(0, packetId, ms[0], msType);
	}

	/**
	 * Parses and extracts the information from the Get Ext Profile request.
	 */
	private static MXitGetExtProfileRequest parseGetExtProfile(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		MXitGetExtProfileRequest request = new MXitGetExtProfileRequest(0, packetId);

		// Always decoded as UTF-8, whatever the session flag. Each record holds a user, a count N
		// and N attribute names, so it must have exactly N + 2 fields; "u","2","a","b" is
		// accepted.
		String[] records = MXitCharSet.getUtf8String(data).split(MXitProtocolConstants.RECORD_SEP);
		for (String record : records)
		{
			String[] rec = record.split(MXitProtocolConstants.FIELD_SEP);

			// get user
			if (rec.length < 2)
				throw new ProtocolDecoderException("parseGetExtProfile: Invalid Get Profile Packet");
			MXitGetExtProfileRequest.UserItem userItem = request.addUser(rec[0]);

			// get number of attributes
			int numAttributes;
			try
			{
				// A non-numeric count rejects the whole packet instead of defaulting.
				numAttributes = new Integer(rec[1]);
			}
			catch (Throwable e)
			{
				throw new ProtocolDecoderException("MXitGetExtProfileRequest: Invalid numAttributes, field=[" + rec[1] + "]");
			}

			// validate number of fields
			int numFieldsPerAttribute = 1;
			if (numAttributes * numFieldsPerAttribute + 2 != rec.length)
			{
				throw new ProtocolDecoderException("MXitGetExtProfileRequest: numAttributes=[" + numAttributes + "]");
			}

			// get attributes
			for (int i = 2; i < rec.length; i += numFieldsPerAttribute)
			{
				userItem.addAttribute(rec[i]); // attribute name
			}
		}

		return request;
	}

	/**
	 * Parses and extracts the information from the Add Service Redirect Host request.
	 */
	public static MXitAddServiceRedirectHostRequest parseAddServiceRedirectHost(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		// ms[0] is the host and ms[1] a strictly parsed integer type. The third and fourth fields
		// are optional and become null when absent.
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 2)
			throw new ProtocolDecoderException("MXitAddServiceRedirectHostRequest: Invalid Add Service Redirect Host Packet");

		// get type
		int type;
		try
		{
			type = new Integer(ms[1]);
		}
		catch (Throwable e)
		{
			throw new ProtocolDecoderException("MXitAddServiceRedirectHostRequest: Invalid type, field=[" + ms[1] + "]");
		}

		// construct request
		MXitAddServiceRedirectHostRequest request = new MXitAddServiceRedirectHostRequest(0, packetId,
				ms[0], // host
				type, // type
				ms.length > 2 ? ms[2] : null,
				ms.length > 3 ? ms[3] : null);

		return request;
	}

	/**
	 * Parses and extracts the information from the Get Configuration request.
	 */
	public static MXitGetConfigurationRequest parseGetConfiguration(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 1)
			throw new ProtocolDecoderException("MXitGetConfigurationRequest: Invalid Get Configuration Packet");

		// get number of attributes
		int numAttributes;
		try
		{
			numAttributes = new Integer(ms[0]);
		}
		catch (Throwable e)
		{
			throw new ProtocolDecoderException("MXitGetConfigurationRequest: Invalid type, field=[" + ms[0] + "]");
		}

		// construct request
		MXitGetConfigurationRequest request = new MXitGetConfigurationRequest(0, packetId);

		// A count N is followed by N names. N must be less than the field count, so extra trailing
		// fields are allowed and ignored: "2","a","b","x" adds a and b. A negative N passes this
		// check and adds nothing.
		if (numAttributes >= ms.length)
			throw new ProtocolDecoderException("MXitGetConfigurationRequest: numAttributes=[" + numAttributes + "]");

		// get attributes
		for (int i = 0; i < numAttributes; i++)
		{
			request.addAttribute(ms[i + 1]);
		}

		return request;
	}

	/**
	 * Parses and extracts the information from the Update MXit ID request.
	 */
	public static MXitUpdateMxitIdRequest parseUpdateMxitId(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		// Only the first field is used; any later fields are ignored.
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 1)
			throw new ProtocolDecoderException("MXitUpdateMxitIdRequest: Invalid update mxit id Packet");

		// get mxit id
		MXitUpdateMxitIdRequest request = new MXitUpdateMxitIdRequest(0, packetId, ms[0]);

		return request;
	}

	/**
	 * Parses and extracts the information from the Suggest Contacts request.
	 */
	private static MXitSuggestContactsRequest parseSuggestContacts(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		MXitSuggestContactsRequest request = new MXitSuggestContactsRequest(0, packetId);

		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		// Five fields are needed, and fields 0, 2 and 3 must be integers or the packet is
		// rejected.
		if (ms.length < 5)
			throw new ProtocolDecoderException("MXitSuggestContactsRequest: Invalid Suggest Contacts Packet");

		// input type
		int inputType;
		try
		{
			inputType = new Integer(ms[0]);
		}
		catch (Throwable e)
		{
			throw new ProtocolDecoderException("MXitSuggestContactsRequest: Invalid type, field=[" + ms[0] + "]");
		}
		request.setInputType(inputType);

		// input
		request.setInput(ms[1]);

		// number of suggestions
		int numSuggestions;
		try
		{
			numSuggestions = new Integer(ms[2]);
		}
		catch (Throwable e)
		{
			throw new ProtocolDecoderException("MXitSuggestContactsRequest: Invalid type, field=[" + ms[2] + "]");
		}
		request.setNumSuggestions(numSuggestions);

		// start index
		int startIndex;
		try
		{
			startIndex = new Integer(ms[3]);
		}
		catch (Throwable e)
		{
			throw new ProtocolDecoderException("MXitSuggestContactsRequest: Invalid type, field=[" + ms[3] + "]");
		}
		request.setStartIndex(startIndex);

		// ms[4] is skipped

		// get attributes
		int numFieldsPerAttribute = 1;
		// Attribute names start at index 5; the field at index 4 is never read.
		for (int i = 5; i < ms.length; i += numFieldsPerAttribute)
		{
			request.addAttribute(ms[i]);
		}

		return request;
	}

	/**
	 * Parses and extracts the information from the Set Ext Profile request.
	 */
	private static MXitSetExtProfileRequest parseSetExtProfile(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		MXitSetExtProfileRequest request = new MXitSetExtProfileRequest(0, packetId);

		// ms[0] is the password and ms[1] is not read. From index 2 the fields come in name, type,
		// value triples, e.g. "pw","1","fullname","10","Ann".
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 2)
			throw new ProtocolDecoderException("parseSetExtProfile: Invalid Set Profile Packet");

		// get password
		request.setMsPassword(ms[0]);

		// get attributes
		int numFieldsPerAttribute = 3; // name, type, value
		for (int i = 2; i < ms.length; i += numFieldsPerAttribute)
		{
			// add attribute(name, type, value)
			String name = ms[i]; // attribute name

			int type;
			int valueIndex;
			String value;
			try
			{
				// A missing or non-numeric type rejects the packet. The error text shows "" when
				// the type field is absent.
				type = new Integer(ms[i + 1]); // data type
				valueIndex = i + 2;
				value = "";
			}
			catch (Throwable e)
			{
				throw new ProtocolDecoderException("MXitSetExtProfileRequest: Invalid type, field=["
						+ (i + 1 < ms.length ? ms[i + 1] : "") + "]");
			}

			try
			{
				// A value missing from a cut-short last triple is stored as "".
				value = ms[valueIndex]; // value
			}
			catch (Throwable e)
			{
				// ignore
			}
			request.addAttribute(name, type, value);
		}

		return request;
	}

	/**
	 * Parses and extracts the information from the Deny Subscription request.
	 */
	private static MXitDenySubscriptionRequest parseDenySubscription(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 1)
			throw new ProtocolDecoderException("parseDenySubscription: Invalid Deny Subscription Packet");

		// get contact to deny
		String msMsisdn = ms[0];

		// get optional reason for deny
		String msReason = null;
		// The reason stays null unless a second field is present.
		if (ms.length >= 2)
			msReason = ms[1];

		return new MXitDenySubscriptionRequest(0, packetId, msMsisdn, msReason);
	}

	/**
	 * Parses and extracts the information from the Register Gateway request.
	 */
	public static MXitRegisterGatewayRequest parseRegisterGateway(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		// Four fields are required. The fourth is parsed leniently, giving 0 on failure, and the
		// first three are passed unchanged.
		if (ms.length < 4)
			throw new ProtocolDecoderException("parseRegisterGateway: Invalid Register Gateway Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		// get type
		int msType = 0;
		try
		{
			msType = Integer.parseInt(ms[3]);
		}
		catch (Throwable e)
		{
			log.error("parseRegisterGateway: String to Integer ms[3], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
		}

		return new MXitRegisterGatewayRequest(0, packetId, ms[0], ms[1], ms[2], msType);
	}

	/**
	 * Parses and extracts the information from the Allow Subscription request.
	 */
	public static MXitAllowSubRequest parseAllowSubscription(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 1)
			throw new ProtocolDecoderException("parseAllowSubsription: Invalid Allow Subscription Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		String group; // group name

		if (ms.length < 2)
		{
			// group and alias are missing
			log.warn("ClientRequestDecoder::parseAllowSubsription() --Group not provided, using group: "
					+ MXitCharSet.getLatin1String(data) + "]");
			// With only one field the group falls back to the fixed text "dummyGroup", and a
			// warning is logged.
			group = "dummyGroup";
		}
		else
		{
			group = ms[1];
		}

		// get alias
		String nick; // alias (new nickname of contact)
		if (ms.length < 3)
		{
			// nick name not provided by the client
			log.warn("ClientRequestDecoder::parseAllowSubsription() --Nick not provided, using msisdn as nick: "
					+ MXitCharSet.getLatin1String(data) + "]");
			// With fewer than three fields the nick falls back to the first field.
			nick = ms[0];
		}
		else
		{
			nick = ms[2];
		}

		return new MXitAllowSubRequest(0, packetId, ms[0], group, nick);
	}

	/**
	 * Parses and extracts the information from the Add Group Chat Member request.
	 */
	public static MXitInviteGroupChatRequest parseAddGroupChatMember(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 2)
			throw new ProtocolDecoderException("parseAddGroupChatMember: Invalid Add Group Chat Member Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		int msNumJids = 0;
		try
		{
			// ms[1] is the count N of ids that must follow, so there must be exactly N + 2 fields.
			// A non-numeric count is logged and taken as 0.
			msNumJids = Integer.parseInt(ms[1]);
		}
		catch (Throwable e)
		{
			log.error("parseAddGroupChatMember: String to Integer ms[1], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
		}

		if (ms.length != msNumJids + 2)
			throw new ProtocolDecoderException("parseAddGroupChatMember: Invalid Add Group Chat Member Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		MXitInviteGroupChatRequest req = new MXitInviteGroupChatRequest(53, packetId, ms[0]);

		for (int x = 2; x < ms.length; x++)
		{
			req.addMsJid(ms[x]);
		}

		return req;
	}

	/**
	 * Parses and extracts the information from the Create Group Chat request.
	 */
	public static MXitCreateGroupChatRequest parseCreatGroupChat(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 2)
			throw new ProtocolDecoderException("parseCreatGroupChat: Invalid Create Group Chat Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		// Two layouts are accepted for a count N: N + 2 fields with ids only, or N + 3 fields with
		// a trailing name. "r","2","a","b","Friends" has 5 fields, which equals 2 + 3, so it gives
		// ids a and b and the name "Friends". Any other length is rejected.
		int msNumJids = 0;
		try
		{
			msNumJids = Integer.parseInt(ms[1]);
		}
		catch (Throwable e)
		{
			log.error("parseCreateGroupChat: String to Integer ms[1], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
		}

		// without trailing group name field
		if (ms.length == msNumJids + 2)
		{
			MXitCreateGroupChatRequest req = new MXitCreateGroupChatRequest(53, packetId, ms[0]);
			for (int x = 2; x < ms.length; x++)
			{
				req.addMsJid(ms[x]);
			}
			return req;
		}

		// with trailing group name field
		else if (ms.length == msNumJids + 3)
		{
			MXitCreateGroupChatRequest req = new MXitCreateGroupChatRequest(53, packetId, ms[0]);
			// Stopping at ms.length - 1 keeps the trailing name field out of the id list.
			for (int x = 2; x < ms.length - 1; x++)
			{
				req.addMsJid(ms[x]);
			}
			req.setMsGroupName(ms[msNumJids + 2]);
			return req;
		}

		// cant handle this
		else
		{
			throw new ProtocolDecoderException("parseCreatGroupChat: Invalid Create Group Chat Packet ms=["
					+ HexFormatter.formatHex(data) + "]");
		}
	}

	/**
	 * Parses and extracts the information from the Set Mood request.
	 */
	private static MXitSetMoodRequest parseSetMood(IoSession session, String packetId, byte[] data) throws ProtocolDecoderException
	{
		// get mood
		int msMood = 0;
		try
		{
			// The whole ms text is trimmed and parsed as one integer; a failure is logged and
			// sends 0.
			msMood = Integer.parseInt(extractMsString(MXitCharSet.isUtf8Expected(session), data).trim());
		}
		catch (Throwable e)
		{
			log.error("parseSetMood: String to Integer , " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
		}

		return new MXitSetMoodRequest(51, packetId, msMood);
	}

	/**
	 * Parses and extracts the information from the Message Event request.
	 */
	private static MXitMsgEventRequest parseMsgEvent(IoSession session, String packetId, byte[] data) throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		// At least three fields are needed. The third is parsed as a long, giving 0 on failure,
		// and the first two are passed unchanged.
		if (ms.length < 3)
			throw new ProtocolDecoderException("parseMsgEvent: Invalid Message Event Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		// event
		long msEvent = 0L;
		try
		{
			msEvent = Long.parseLong(ms[2]);
		}
		catch (Throwable e)
		{
			log.error("parseMsgEvent: String to Integer ms[2], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
		}

		return new MXitMsgEventRequest(50, packetId, ms[0], ms[1], msEvent);
	}

	/**
	 * Parses and extracts the information from the Send Msg Group request.
	 */
	public static MXitSendMsgGroupRequest parseMsgGroup(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		// Layout: ms[0], a count J, J ids, then body, type and flags, for J + 5 fields. This may
		// be followed by a count K and K message ids, for J + K + 6 fields. Every numeric field is
		// lenient and defaults to 0 with an error logged.
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 2)
			throw new ProtocolDecoderException("parseMsgGroup: Invalid Group message Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		int msNumJids = 0;
		try
		{
			msNumJids = Integer.parseInt(ms[1]);
		}
		catch (Throwable e)
		{
			log.error("parsePresence: String to Integer ms[1], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
		}

		// Without ids, J = 2 gives 7 fields: ids at 2 and 3, body at 4, type at 5, flags at 6.
		if (msNumJids + 5 == ms.length)
		{
			// no message ids given
			// type and flags
			int msType = 0;
			try
			{
				msType = Integer.parseInt(ms[ms.length - 2]);
			}
			catch (Throwable e)
			{
				log.error("parsePresence: String to Integer ms[last-1], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
			}

			long msFlags = 0L;
			try
			{
				msFlags = Long.parseLong(ms[ms.length - 1]);
			}
			catch (Throwable e)
			{
				log.error("parsePresence: String to Integer ms[last], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
			}

			MXitSendMsgGroupRequest req = new MXitSendMsgGroupRequest(0, packetId, ms[0], ms[ms.length - 3], msType, msFlags);

			for (int x = 2; x < ms.length - 3; x++)
			{
				req.addMsJid(ms[x]);
			}
			return req;
		}

		else
		{
			// message ids given
			// determine number of extra id fields if any
			int msNumIds = 0;
			// The count K sits right after the flags, at index J + 5.
			int i = msNumJids + 5;
			try
			{
				msNumIds = Integer.parseInt(ms[i]);
			}
			catch (Throwable e)
			{
				log.error("parsePresence: String to Integer ms[1], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
			}
			// With J = 2 and K = 1 there are 9 fields. The body is at 9 - (1 + 4) = 4, type at 5,
			// flags at 6, K at 7, and the single id at 8.
			if (msNumJids + msNumIds + 6 == ms.length)
			{
				int msType = 0;
				try
				{
					msType = Integer.parseInt(ms[ms.length - (msNumIds + 3)]);
				}
				catch (Throwable e)
				{
					log.error("parsePresence: String to Integer ms[last-1], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
				}
				long msFlags = 0L;
				try
				{
					msFlags = Long.parseLong(ms[ms.length - (msNumIds + 2)]);
				}
				catch (Throwable e)
				{
					log.error("parsePresence: String to Integer ms[last], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
				}

				MXitSendMsgGroupRequest req = new MXitSendMsgGroupRequest(0, packetId,
						ms[0], ms[ms.length - (msNumIds + 4)], msType, msFlags);

				for (int x = 2; x < ms.length - (msNumIds + 4); x++)
				{
					req.addMsJid(ms[x]);
				}
				for (int y = msNumJids + 6; y < ms.length; y++)
				{
					req.addMsId(ms[y]);
				}
				return req;
			}
		}
		// cant handle this
		throw new ProtocolDecoderException("parseMsgGroup: Invalid Group message Packet ms=["
				+ HexFormatter.formatHex(data) + "]");
	}

	/**
	 * Parses and extracts the information from the Block Subscription request.
	 */
	public static MXitBlockSubscriptionRequest parseBlockSubscription(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		// The whole ms text is passed as a single value, without splitting.
		return new MXitBlockSubscriptionRequest(0, packetId, extractMsString(MXitCharSet.isUtf8Expected(session), data));
	}

	/**
	 * Parses and extracts the information from the Presence request.
	 */
	private static MXitSetPresenceRequest parsePresence(IoSession session, String packetId, byte[] data) throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 1)
			throw new ProtocolDecoderException("parsePresence: Invalid Presence Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		// show presence
		int msShow = 0;
		try
		{
			msShow = Integer.parseInt(ms[0]);
		}
		catch (Throwable e)
		{
			log.error("parsePresence: String to Integer ms[0], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
		}

		// The field count picks the constructor: two fields add ms[1], three add ms[1] and ms[2],
		// and any other count sends only the show value.
		return ms.length == 2 ? new MXitSetPresenceRequest(0, packetId, msShow, ms[1])
				: ms.length == 3 ? new MXitSetPresenceRequest(0, packetId, msShow, ms[1], ms[2])
						: new MXitSetPresenceRequest(0, packetId, msShow);
	}

	/**
	 * Parses and extracts the information from the Splash Click request.
	 */
	private static MxitSplashClickRequest parseSplashClick(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		// The whole ms text is passed as a single value, without splitting.
		return new MxitSplashClickRequest(50, packetId,
				extractMsString(MXitCharSet.isUtf8Expected(session), data));
	}

	/**
	 * Parses and extracts the information from the Remove Group request.
	 */
	public static MXitRemoveGroupRequest parseRemoveGroup(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 2)
			throw new ProtocolDecoderException("parseRemoveGroup: Invalid Remove Group Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		// delete contacts flag
		boolean delContacts = false;
		try
		{
			// Any value other than "0" sets the flag.
			if (!ms[0].equals("0"))
				delContacts = true;
		}
		catch (Throwable e)
		{
			log.error("parseRemoveGroup: String to Boolean ms[0], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
		}

		// number of contacts
		int numJids = 0;
		try
		{
			numJids = Integer.parseInt(ms[1]);
		}
		catch (Throwable e)
		{
			log.error("parseRemoveGroup: String to Integer ms[1], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
		}

		// parse contacts
		int expectedLength = numJids * 2 + 2;
		// A count N is followed by N pairs, so at least 2N + 2 fields are needed. The one field
		// after the pairs, if present, is taken as the group name, and anything beyond it is
		// ignored. With N = 1, "1","1","x","y","G" gives the pair (x,y) and the group "G".
		if (expectedLength <= ms.length)
		{
			MXitRemoveGroupRequest req = new MXitRemoveGroupRequest(50, packetId, delContacts);
			for (int x = 2; x < expectedLength; x += 2)
			{
				req.addContact(ms[x], ms[x + 1]);
			}
			// parse moving group
			if (ms.length > expectedLength)
			{
				String groupName = ms[expectedLength];
				req.setGroup(groupName);
			}
			return req;
		}
		throw new ProtocolDecoderException("parseRemoveGroup: Invalid Remove Group Packet ms=["
				+ HexFormatter.formatHex(data) + "]");
	}

	/**
	 * Parses and extracts the information from the Rename Group request.
	 */
	public static MXitRenameGroupRequest parseRenameGroup(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		// Unlike remove-group, the length must be exactly 2N + 2 here, with no trailing field; a
		// bad count is logged and taken as 0.
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		if (ms.length < 2)
			throw new ProtocolDecoderException("parseRenameGroup: Invalid Rename Group Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		// number of contacts
		int numJids = 0;
		try
		{
			numJids = Integer.parseInt(ms[1]);
		}
		catch (Throwable e)
		{
			log.error("parseRenameGroup: String to Integer ms[1], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
		}

		// parse contacts
		if (numJids * 2 + 2 == ms.length)
		{
			MXitRenameGroupRequest req = new MXitRenameGroupRequest(50, packetId, ms[0]);
			for (int x = 2; x < ms.length; x += 2)
			{
				req.addContact(ms[x], ms[x + 1]);
			}
			return req;
		}

		// cant handle this
		throw new ProtocolDecoderException("parseRenameGroup: Invalid Rename Group Packet ms=["
				+ HexFormatter.formatHex(data) + "]");
	}

	/**
	 * Parses the update profile request into a set ext profile request.
	 */
	public static MXitSetExtProfileRequest parseUpdateProfile(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		// Converts the short profile update into a set-ext-profile request with four fixed
		// attributes, whose names match those parseGetProfile asks for. Fields 0 and 1 are the
		// password and full name. Fields 2 to 4 are read only when at least five fields exist;
		// otherwise hidden and gender stay "1" and the birth date stays "".
		String gender = "1"; // default male
		String isHidden = "1";
		String dateOfBirth = "";
		if (ms.length < 2)
			throw new ProtocolDecoderException("parseUpdateProfile: Invalid Update Profile Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		// get password
		String password = ms[0];

		// full name
		String fullname = ms[1];

		// boolean for hiding/showing
		if (ms.length >= 5)
		{
			// Text that Utils.isValidBool rejects is logged, and the default "1" is kept.
			if (Utils.isValidBool(ms[2]))
			{
				isHidden = ms[2];
			}
			else
			{
				log.warn("parseUpdateProfile: isHidden, " + "ms=[" + HexFormatter.formatHex(data) + "]");
			}

			// date of birth
			dateOfBirth = Utils.fixDateOfBirth(ms[3]);

			// gender
			if (Utils.isValidBool(ms[4]))
			{
				gender = ms[4];
			}
			else
			{
				log.warn("parseUpdateProfile: gender, " + "ms=[" + HexFormatter.formatHex(data) + "]");
			}
		}

		// construct request
		MXitSetExtProfileRequest request = new MXitSetExtProfileRequest(0, packetId);

		// get password
		request.setMsPassword(password);

		// add attributes
		request.addAttribute("fullname", 10, fullname);
		request.addAttribute("hidenumber", 2, isHidden);
		request.addAttribute("birthdate", 18, dateOfBirth);
		request.addAttribute("gender", 2, gender);

		return request;
	}

	/**
	 * Builds a get ext profile request for the basic profile attributes.
	 */
	public static MXitRequest parseGetProfile(String packetId) throws ProtocolDecoderException
	{
		MXitGetExtProfileRequest request = new MXitGetExtProfileRequest(0, packetId);
		// The empty string is passed as the user, and the four attribute names mirror those that
		// parseUpdateProfile sets.
		MXitGetExtProfileRequest.UserItem userItem = request.addUser("");
		userItem.addAttribute("fullname");
		userItem.addAttribute("hidenumber");
		userItem.addAttribute("birthdate");
		userItem.addAttribute("gender");

		return request;
	}

	/**
	 * Parses and extracts the information from the Register request.
	 */
	public static MXitRegisterRequest parseRegister(IoSession session, String packetId, byte[] data, byte[] rtBytes)
			throws ProtocolDecoderException
	{
		// A trailing null terminator is stripped before splitting. The field at index 7 is read as
		// the capability list, which sets the session's UTF-8 flag used by every later parser on
		// this session.
		String[] ms = extractLoginRegisterMsFields(session, Utils.removeNullTerminator(data), 7);

		if (log.isDebugEnabled())
		{
			log.debug("split finished");
		}

		String[] rt = null;
		if (rtBytes != null && rtBytes.length > 0)
		{
			// Router values are decoded as ASCII and split on FIELD_SEP. They are attached to
			// whichever request is built below.
			String tmp = MXitCharSet.getAsciiString(Utils.removeNullTerminator(rtBytes));
			rt = tmp.split(MXitProtocolConstants.FIELD_SEP);
		}

		// This check runs after rt is parsed; fewer than four fields rejects the packet.
		if (ms.length < 4)
			throw new ProtocolDecoderException("parseRegister: Invalid Registration Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		// msVersion comes from ms[1] and is the first constructor argument in every branch below.
		int msVersion = Utils.parseVersion(ms[1]);

		// maximum reply length
		int msMaxReplyLen = 0;
		try
		{
			msMaxReplyLen = Integer.parseInt(ms[2]);
		}
		catch (Throwable e)
		{
			log.error("parseRegister: String to Integer ms[2]=[" + ms[2] + "]");
			log.error(e, e);
		}

		// The field count picks the constructor. 4 to 7 fields use only the first four. 8 to 10
		// add the birth date, gender, ms[6] and ms[7], but only when msVersion is below 50.
		// Exactly 11 also add ms[8], features, ms[10] and the locale "en". 12 or more take the
		// locale from ms[11], and 13, 14 and 15 or more each add one further value: protocol
		// version, last roster change and the credentials flag.
		MXitRegisterRequest request = null;

		// extend packet received
		if (ms.length >= 8)
		{
			// fix date of birth
			String dateOfBirth = Utils.fixDateOfBirth(ms[4]);

			// gender boolean
			boolean isMale = true;
			try
			{
				// Only "1" counts as male.
				isMale = ms[5].equals("1");
			}
			catch (Throwable e)
			{
				log.error("parseRegister: String to Boolean ms[5], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
			}

			if (ms.length >= 12)
			{
				long msFeatures = 0L;
				try
				{
					// Features are parsed from ms[9] as a long, giving 0 on failure; ms[8] is
					// passed as text.
					msFeatures = Long.parseLong(ms[9]);
				}
				catch (Throwable e)
				{
					log.error("parseRegister: String to Integer ms[9], ms=[" + HexFormatter.formatHex(data) + "]", e);
				}
				if (ms.length >= 13)
				{
					int msProtocolVer = 0;
					try
					{
						msProtocolVer = Integer.parseInt(ms[12]);
					}
					catch (Throwable e)
					{
						log.error("parseMXitLogin: String to Integer failed ms[12]=[" + ms[12] + "]");
					}
					if (ms.length >= 14)
					{
						long msLastRosterModified = 0L;
						try
						{
							msLastRosterModified = Long.parseLong(ms[13]);
						}
						catch (Throwable e)
						{
							log.error("parseMXitLogin: String to Long failed ms[13]=[" + ms[13] + "]");
							log.error(e, e);
						}
						if (ms.length >= 15)
						{
							boolean isGenerateCredentials = false;
							try
							{
								isGenerateCredentials = ms[14].equals("1");
							}
							catch (Throwable e)
							{
								log.error(
										"parseRegister: String to Boolean ms[14], " + "ms=[" + HexFormatter.formatHex(data) + "]",
										e);
							}
							request = new MXitRegisterRequest(msVersion,
									packetId,
									ms[0], // password
									ms[1],
									msMaxReplyLen, // max reply len
									ms[3],
									dateOfBirth, isMale, ms[6],
									ms[7],
									ms[8], msFeatures, // features
									ms[10],
									ms[11], // locale
									msProtocolVer, msLastRosterModified, isGenerateCredentials);
							if (rt != null)
							{
								request.setRouterValues(rt);
							}
						}
						else
						{
							request = new MXitRegisterRequest(msVersion,
									packetId,
									ms[0], // password
									ms[1],
									msMaxReplyLen, // max reply len
									ms[3],
									dateOfBirth, isMale, ms[6],
									ms[7],
									ms[8], msFeatures, // features
									ms[10],
									ms[11], // locale
									msProtocolVer, msLastRosterModified);
							if (rt != null)
							{
								request.setRouterValues(rt);
							}
						}
					}
					else
					{
						request = new MXitRegisterRequest(msVersion,
								packetId,
								ms[0], // password
								ms[1],
								msMaxReplyLen, // max reply len
								ms[3],
								dateOfBirth, isMale, ms[6],
								ms[7],
								ms[8], msFeatures, // features
								ms[10],
								ms[11], // locale
								msProtocolVer);
						if (rt != null)
						{
							request.setRouterValues(rt);
						}
					}
				}
				else
				{
					request = new MXitRegisterRequest(msVersion,
							packetId,
							ms[0], // password
							ms[1],
							msMaxReplyLen, // max reply len
							ms[3],
							dateOfBirth, isMale, ms[6],
							ms[7],
							ms[8], msFeatures, // features
							ms[10],
							ms[11]); // locale
					if (rt != null)
					{
						request.setRouterValues(rt);
					}
				}
			}
			else if (ms.length == 11)
			{

				// features
				long msFeatures = 0L;
				try
				{
					msFeatures = Long.parseLong(ms[9]);
				}
				catch (Throwable e)
				{
					log.error("parseRegister: String to Integer ms[9], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
				}
				request = new MXitRegisterRequest(msVersion,
						packetId,
						ms[0], // password
						ms[1],
						msMaxReplyLen, // max reply len
						ms[3],
						dateOfBirth, isMale, ms[6],
						ms[7],
						ms[8], msFeatures, // features
						ms[10],
						"en"); // locale
				if (rt != null)
				{
					request.setRouterValues(rt);
				}
			}

			// only accepted below version 50
			else
			{
				// Reached with 8, 9 or 10 fields, a layout rejected once the parsed version is 50
				// or more.
				if (msVersion >= 50)
					throw new ProtocolDecoderException(
							"parseRegister: Invalid Registration Packet, Version Error ms=[" + HexFormatter.formatHex(data) + "]");
				else
					request = new MXitRegisterRequest(msVersion,
							packetId,
							ms[0], // password
							ms[1],
							msMaxReplyLen, // max reply len
							ms[3],
							dateOfBirth, isMale, ms[6],
							ms[7]);
				if (rt != null)
				{
					request.setRouterValues(rt);
				}

			}

		}

		// normal packet received
		else
		{

			request = new MXitRegisterRequest(msVersion,
					packetId,
					ms[0], // password
					ms[1],
					msMaxReplyLen, // max reply len
					ms[3]);
			if (rt != null)
			{
				request.setRouterValues(rt);
			}
		}

		return request;
	}

	/**
	 * Parses and extracts the information from the Send Msg request.
	 */
	private static MXitSendMsgRequest parseSendMsg(IoSession session, String packetId, byte[] msBytes)
			throws ProtocolDecoderException
	{
		// Field 0 is the recipient and field 1 the body, "" when absent. Type defaults to 1 and
		// flags to 0 when absent, but a present non-numeric type or flags value rejects the
		// packet. Fields 4 and 5 are the message id and metadata, "" when absent.
		boolean utf8 = MXitCharSet.isUtf8Expected(session);
		String[] ms = extractMsFields(utf8, msBytes);
		// Fewer than three fields only logs a warning; the defaults below fill the gap.
		if (ms.length < 3)
		{
			log.warn("parseSendMsg: type and flag fields not provided");
		}

		// If type and flags are not given by the client they are assumed to be
		// 1 and zero respectively
		int msType = 1;
		long msFlags = 0L;

		// msg id & meta data
		String msId = "";
		String metaData = "";

		if (ms.length > 2)
		{ // type number
			try
			{
				msType = Integer.parseInt(ms[2]);
			}
			catch (Throwable e)
			{
				log.warn("parseSendMsg: String to Integer ms[2]=[" + ms[2] + "]");
				throw new ProtocolDecoderException("parseSendMsg: Invalid type");
			}
		}
		if (ms.length > 3)
		{ // msg flags
			try
			{
				msFlags = Long.parseLong(ms[3]);
			}
			catch (Throwable e)
			{
				log.warn("parseSendMsg: String to Integer ms[3]=[" + ms[3] + "]");
				throw new ProtocolDecoderException("parseSendMsg: Invalid flags");
			}
		}
		if (ms.length > 4)
		{ // msg id
			msId = ms[4];
		}
		if (ms.length > 5)
		{ // meta data
			metaData = ms[5];
		}

		return new MXitSendMsgRequest(0,
				packetId,
				ms[0], // jid
				ms.length > 1 ? ms[1] : "", // message body
				msType, msFlags, msId, metaData);
	}

	/**
	 * Parses and extracts the information from the Remove Contact request.
	 */
	private static MXitRemoveContactRequest parseRemContact(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		// The whole ms text is passed as a single value, without splitting.
		return new MXitRemoveContactRequest(0, packetId, extractMsString(MXitCharSet.isUtf8Expected(session), data));
	}

	/**
	 * Parses and extracts the information from the login request.
	 */
	public static MXitLoginRequest parseLogin(IoSession session, String packetId, byte[] msBytes, byte[] crBytes, byte[] rtBytes)
			throws ProtocolDecoderException
	{
		// A login with no ms record is rejected here, before any field is read.
		if (null == msBytes)
			throw new ProtocolDecoderException("empty message not allowed");

		// The capability list is at index 3. Reading it sets the session's UTF-8 flag before the
		// fields are decoded.
		String[] ms = extractLoginRegisterMsFields(session, // extract ms fields
				msBytes, // raw ms bytes
				3);

		// capabilities are read from the raw bytes as ascii
		String[] cr = null;
		if (null != crBytes && crBytes.length > 0)
		{
			// Capabilities are decoded as ASCII once the null terminator is stripped, then split
			// on FIELD_SEP. They stay null when absent or empty.
			String tmp = MXitCharSet.getAsciiString(Utils.removeNullTerminator(crBytes));
			cr = tmp.split(MXitProtocolConstants.FIELD_SEP);
		}
		
		// router values
		String[] rt = null;
		if (null != rtBytes && rtBytes.length > 0)
		{
			String tmp = MXitCharSet.getAsciiString(Utils.removeNullTerminator(rtBytes));
			rt = tmp.split(MXitProtocolConstants.FIELD_SEP);
		}

		// The field count picks the constructor. Fewer than 3 fields give a request with only the
		// id and capabilities. 3 fields give the version and contacts flag with null for the
		// fourth value, and 4 to 6 add ms[3]. 7 add ms[4], features from ms[5], ms[6] and the
		// locale "en". 8 or 9 take the locale from ms[7]. 10 add the max reply length and protocol
		// version, and 11 or more also add the last roster change time.
		MXitLoginRequest request;

		// the fields present determine which request is built
		if (ms.length >= 3)
		{

			// client version
			int version = Utils.parseVersion(ms[1]);

			boolean getContacts = false;
			try
			{
				// Any value other than "0" requests contacts.
				getContacts = !ms[2].equals("0");
			}
			catch (Throwable t)
			{
				log.error("parseMXitLogin: String to Boolean failed");
				log.error(t, t);
			}

			if (ms.length >= 4)
			{
				if (ms.length >= 7)
				{
					// flags bitfield for extra boolean flags
					long features = 0L;
					try
					{
						features = Long.parseLong(ms[5]);
					}
					catch (Throwable t)
					{
						log.error("parseMXitLogin: String to Long failed ms[5]=[" + ms[5] + "]");
						log.error(t, t);
					}
					if (ms.length >= 8)
					{
						if (ms.length >= 10)
						{

							int msMaxReplyLen = 0;
							try
							{
								msMaxReplyLen = Integer.parseInt(ms[8]);
							}
							catch (Throwable t)
							{
								log.error("parseMXitLogin: String to Integer failed ms[8]=[" + ms[8] + "]");
							}

							int msPrototocolVer = 0;
							try
							{
								// In the branches with 10 or more fields, this protocol version
								// replaces the parsed client version as the first constructor
								// argument; a bad value makes it 0.
								msPrototocolVer = Integer.parseInt(ms[9]);
							}
							catch (Throwable t)
							{
								log.error("parseMXitLogin: String to Integer failed ms[9]=[" + ms[9] + "]");
							}

							if (ms.length >= 11)
							{
								long msLastRosterModified = 0L;
								try
								{
									msLastRosterModified = Long.parseLong(ms[10]);
								}
								catch (Throwable t)
								{
									log.warn("parseMXitLogin: String to Long failed ms[10]=[" + ms[10] + "] For user : ["
											+ packetId + "]");
								}
								request = new MXitLoginRequest(msPrototocolVer,
										packetId,
										ms[0], // password
										ms[1],
										getContacts,
										ms[3],
										ms[4],
										features, ms[6],
										ms[7], // locale
										msMaxReplyLen, msPrototocolVer, msLastRosterModified, cr);
								if (rt != null)
								{
									request.setRouterValues(rt);
								}
							}
							else
							{
								request = new MXitLoginRequest(msPrototocolVer,
										packetId,
										ms[0], // password
										ms[1],
										getContacts,
										ms[3],
										ms[4],
										features, ms[6],
										ms[7], // locale
										msMaxReplyLen, msPrototocolVer, cr);
								if (rt != null)
								{
									request.setRouterValues(rt);
								}
							}
						}
						else
						{
							request = new MXitLoginRequest(version,
									packetId,
									ms[0], // password
									ms[1],
									getContacts,
									ms[3],
									ms[4],
									features, ms[6],
									ms[7], cr);
							if (rt != null)
							{
								request.setRouterValues(rt);
							}
						}
					}
					else
					{
						request = new MXitLoginRequest(version,
								packetId,
								ms[0], // password
								ms[1],
								getContacts,
								ms[3],
								ms[4],
								features, ms[6],
								"en", cr);
						if (rt != null)
						{
							request.setRouterValues(rt);
						}
					}
				}
				else
				{
					request = new MXitLoginRequest(version,
							packetId,
							ms[0], // password
							ms[1],
							getContacts,
							ms[3], cr);
					if (rt != null)
					{
						request.setRouterValues(rt);
					}
				}
			}
			else
			{
				request = new MXitLoginRequest(version,
						packetId,
						ms[0], // password
						ms[1],
						getContacts,
						null, cr);
				if (rt != null)
				{
					request.setRouterValues(rt);
				}
			}
		}
		else
		{
			// fewer than three fields
			request = new MXitLoginRequest(packetId, cr);
			if (rt != null)
			{
				request.setRouterValues(rt);
			}
		}

		return request;
	}

	public static final String[] extractLoginRegisterMsFields(IoSession session, byte[] msBytes, int capaOffset)
			throws ProtocolDecoderException
	{
		// check whether utf8 is supported from the capability field
		String[] ms = MXitCharSet.getUtf8String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
		// A first pass decodes as UTF-8 only to read the capability field at capaOffset, and the
		// bytes are then decoded again with the chosen charset. With capaOffset 3, a fourth field
		// reporting utf8 makes this result, and later packets on the session, use UTF-8.
		boolean utf8Expected = false;

		// the field at index capaOffset holds the client capabilities
		if (ms.length > capaOffset)
		{
			// Only runs when there are more than capaOffset fields. With fewer, the session flag
			// keeps its earlier value and this call decodes as Latin-1.
			utf8Expected = ClientCapability.getBool(ms[capaOffset], "utf8");
			MXitCharSet.setUtf8Expected(session, utf8Expected);
		}

		return extractMsFields(utf8Expected, msBytes);
	}

	public static final String[] extractMsFields(boolean utf8Expected, byte[] msBytes) throws ProtocolDecoderException
	{
		// Null bytes mean the packet had no ms record.
		if (null == msBytes)
			throw new ProtocolDecoderException("empty message not allowed");

		// String.split drops trailing empty strings, so trailing empty fields are not counted:
		// "a", FIELD_SEP, "b", FIELD_SEP gives two fields.
		return utf8Expected ? MXitCharSet.getUtf8String(msBytes).split(MXitProtocolConstants.FIELD_SEP) : MXitCharSet.getLatin1String(msBytes)
				.split(MXitProtocolConstants.FIELD_SEP);
	}

	public static final String extractMsString(boolean utf8Expected, byte[] msBytes)
	{
		// Decodes the whole value as one string with the charset the caller passes in.
		return utf8Expected ? MXitCharSet.getUtf8String(msBytes) : MXitCharSet.getLatin1String(msBytes);
	}

	/**
	 * Parses and extracts the information from the Send Undelivered Message request.
	 */
	public static MXitSendUndeliveredMessageRequest parseSendUndeliveredMessage(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		// Always decoded as UTF-8. With one record, that record holds the message fields and the
		// packet type stays 0. With two or more, the first record is the packet type, the second
		// holds the fields, and further records are ignored.
		String[] records = MXitCharSet.getUtf8String(data).split(MXitProtocolConstants.RECORD_SEP);

		String jid;
		int packetType = 0;
		long dateTime = 0L;
		int type = 1;
		int flags = 0;
		String msgId;
		String body;

		String[] rec;

		if (records.length == 1)
		{
			rec = records[0].split(MXitProtocolConstants.FIELD_SEP);
		}
		else
		{
			// type
			try
			{
				packetType = new Integer(records[0]);
			}
			catch (Throwable e)
			{
				log.error("parseSendUndeliveredMessage: Parse type msStr=[" + records[0] + "]");
				log.error(e, e);
			}
			rec = records[1].split(MXitProtocolConstants.FIELD_SEP);
		}

		// The message fields are the jid, time and type, followed by an optional id, flags and
		// body.
		if (rec.length < 3)
			throw new ProtocolDecoderException("parseSendUndeliveredMessage: Invalid Send Undelivered Message Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		jid = rec[0];
		// dateTime
		try
		{
			// A bad time is logged and left at 0; a bad type is logged and left at 1.
			dateTime = new Long(rec[1]);
		}
		catch (Throwable e)
		{
			log.error("parseSendUndeliveredMessage: Parse dateTime msStr=[" + rec[1] + "]");
			log.error(e, e);
		}

		// type
		try
		{
			type = new Integer(rec[2]);
		}
		catch (Throwable e)
		{
			log.error("parseSendUndeliveredMessage: Parse type msStr=[" + rec[2] + "]");
			log.error(e, e);
		}

		msgId = rec.length > 3 ? rec[3] : ""; // message id

		// flags, an empty field means zero
		try
		{
			// An absent or empty flags field gives 0.
			if (rec.length > 4 && rec[4].length() > 0)
			{
				flags = new Integer(rec[4]);
			}
			else
			{
				flags = 0;
			}
		}
		catch (Throwable e)
		{
			log.error("parseSendUndeliveredMessage: Parse type msStr=[" + rec[4] + "]");
			log.error(e, e);
		}

		if (rec.length > 5)
		{
			body = rec[5]; // message body
		}
		else
		{
			body = ""; // Empty message body
		}

		return new MXitSendUndeliveredMessageRequest(0, packetType, // packetType,
				packetId, // packetId
				jid, // jid
				dateTime, // dateTime
				type, // type
				msgId, // message id
				flags, body); // body
	}

	/**
	 * Parses and extracts the information from the subscribe request.
	 */
	public static MXitSubscribeRequest parseSubscribe(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		String[] ms = extractMsFields(MXitCharSet.isUtf8Expected(session), data);
		// At least four fields are required. The fourth is parsed leniently, giving 0 on failure.
		if (ms.length < 4)
			throw new ProtocolDecoderException("parseMXitLogin: Invalid Subscribe Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		// mxit profile, 0 by default
		int msType = 0;
		try
		{
			msType = Integer.parseInt(ms[3]);
		}
		catch (Throwable t)
		{
			log.error("parseSubscribe: String to Integer ms[3]=[" + ms[3] + "]");
			log.error(t, t);
		}

		MXitSubscribeRequest request;

		// Four fields build the short form with first argument 0. Five add ms[4] with 54. Six or
		// more also add a flag that is true only for "1", with 63.
		if (ms.length >= 5)
		{
			if (ms.length >= 6)
			{
				boolean isUserId = true;
				try
				{
					isUserId = ms[5].equals("1");
				}
				catch (Throwable e)
				{
					log.error("parseSubscribe: String to Boolean ms[5], " + "ms=[" + HexFormatter.formatHex(data) + "]", e);
				}
				request = new MXitSubscribeRequest(63, packetId,
						ms[0],
						ms[1],
						ms[2],
						msType, // mxit profile
						ms[4],
						isUserId);
			}
			else
			{
				request = new MXitSubscribeRequest(54, packetId,
						ms[0],
						ms[1],
						ms[2],
						msType, // mxit profile
						ms[4]);
			}
		}
		else
		{
			request = new MXitSubscribeRequest(0, packetId,
					ms[0],
					ms[1],
					ms[2],
					msType); // mxit profile
		}

		return request;
	}

	/**
	 * Parses and extracts the information from the update contact info request.
	 */
	public static MXitUpdateCtcInfoRequest parseUpdateCtcInfo(IoSession session, String packetId, byte[] data)
			throws ProtocolDecoderException
	{
		// Split here rather than through extractMsFields so that endsWith below can inspect the
		// unsplit text.
		String msString = extractMsString(MXitCharSet.isUtf8Expected(session), data);
		String[] ms = msString.split(MXitProtocolConstants.FIELD_SEP);
		// Accepts 3 or more fields, or 2 when the string ends with FIELD_SEP. In that case
		// split has dropped the empty alias. "group FIELD_SEP jid FIELD_SEP" gives 2 fields and an
		// empty alias.
		if (ms.length < 2 || (ms.length < 3 && !msString.endsWith(MXitProtocolConstants.FIELD_SEP)))
			throw new ProtocolDecoderException("parseMXitLogin: Invalid Update Contact Info Packet ms=["
					+ HexFormatter.formatHex(data) + "]");

		// group
		String group = ms[0];

		// contact's jid
		String ctcMsisdn = ms[1];

		// alias
		String alias;
		// Two fields pass the check only when the text ended with FIELD_SEP, and the alias is then
		// "".
		if (ms.length == 2)
			alias = "";
		else
			alias = ms[2];

		return new MXitUpdateCtcInfoRequest(0, packetId,
				group, ctcMsisdn, alias);
	}

	/**
	 * Parses the logout request; a first byte of '1' sets the off notify flag.
	 */
	private static MXitLogoutRequest parseLogout(String packetId, byte[] msBytes) throws ProtocolDecoderException
	{
		// get off notification flag
		boolean offNotify = false;
		try
		{
			// Only the first byte is inspected; null or empty ms bytes give false.
			if (msBytes != null && msBytes.length > 0)
			{
				if (msBytes[0] == '1')
				{
					offNotify = true;
				}
			}
		}
		catch (Throwable t)
		{
			log.error("parseMXitLogout: String to Boolean ms=[" + HexFormatter.formatHex(msBytes) + "]", t);
		}
		return new MXitLogoutRequest(0, packetId, offNotify);
	}

}
