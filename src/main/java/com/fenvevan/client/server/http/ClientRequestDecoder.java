/*
 * Turns raw client bytes into typed request objects, one framed packet per call. decode checks the
 * minimum size and rewinds the buffer whenever decodePacket returns null. decodePacket finds the
 * ln= length header and waits until the whole declared body is buffered. It then pulls the id= and
 * cm= header values, then an optional ms= body and cr= value that must follow cm directly, and
 * passes them to parseMXitPacket, which picks a per-command parser. Most parsers split the body
 * text on FIELD_SEP and check the field count. The buffer position is shared state:
 * extractHeaderField moves it to the end of each value it reads, and the ms= check starts from
 * there. A null result means "wait for more bytes" and an exception means the frame is malformed.
 */
package com.fenvevan.client.server.http;

import com.fenvevan.client.protocol.MXitProtocolConstants;
import com.fenvevan.client.protocol.nio.ClientDecoder;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.packet.ClientPacket;
import com.fenvevan.client.protocol.packet.MXitAllowSubRequest;
import com.fenvevan.client.protocol.packet.MXitBlockSubscriptionRequest;
import com.fenvevan.client.protocol.packet.MXitCreateGroupChatRequest;
import com.fenvevan.client.protocol.packet.MXitDenySubscriptionRequest;
import com.fenvevan.client.protocol.packet.MXitGetContactRequest;
import com.fenvevan.client.protocol.packet.MXitGetMMRequest;
import com.fenvevan.client.protocol.packet.MXitGetMsgRequest;
import com.fenvevan.client.protocol.packet.MXitGetProfileRequest;
import com.fenvevan.client.protocol.packet.MXitGetSubscriptionRequest;
import com.fenvevan.client.protocol.packet.MXitInviteGroupChatRequest;
import com.fenvevan.client.protocol.packet.MXitKeepAliveRequest;
import com.fenvevan.client.protocol.packet.MXitLoginRequest;
import com.fenvevan.client.protocol.packet.MXitLogoutRequest;
import com.fenvevan.client.protocol.packet.MXitMsgEventRequest;
import com.fenvevan.client.protocol.packet.MXitRegisterGatewayRequest;
import com.fenvevan.client.protocol.packet.MXitRegisterRequest;
import com.fenvevan.client.protocol.packet.MXitRequest;
import com.fenvevan.client.protocol.packet.MXitSendGenericRequest;
import com.fenvevan.client.protocol.packet.MXitSendMsgGroupRequest;
import com.fenvevan.client.protocol.packet.MXitSendMsgRequest;
import com.fenvevan.client.protocol.packet.MXitSetMoodRequest;
import com.fenvevan.client.protocol.packet.MXitSetPresenceRequest;
import com.fenvevan.client.protocol.packet.MXitSetPresenceStatusRequest;
import com.fenvevan.client.protocol.packet.MXitSetShownPresenceRequest;
import com.fenvevan.client.protocol.packet.MXitSubscribeRequest;
import com.fenvevan.client.protocol.packet.MXitUnregGatewayRequest;
import com.fenvevan.client.protocol.packet.MXitUpdateCtcInfoRequest;
import com.fenvevan.client.protocol.packet.MxitSplashClickRequest;
import com.fenvevan.client.protocol.packet.multimedia.Chunk;
import com.fenvevan.client.protocol.packet.profile.MXitUpdateProfileRequest;
import com.fenvevan.client.protocol.packet.roster.MXitRemoveContactRequest;
import com.fenvevan.client.protocol.packet.roster.MXitRemoveGroupRequest;
import com.fenvevan.client.protocol.packet.roster.MXitRenameGroupRequest;
import com.fenvevan.client.protocol.util.BoyerMoore;
import com.fenvevan.client.protocol.util.HexFormatter;
import com.fenvevan.client.protocol.util.ParseInt;
import com.fenvevan.client.protocol.util.Utils;
import com.fenvevan.client.server.ClientEndpoint;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Decodes incoming byte buffers into MXit client request objects. Only the client
 * request packets are decoded.
 *
 */

public class ClientRequestDecoder implements ClientDecoder {

    /** logger instance */
    private static final Logger log = Logger.getLogger(ClientRequestDecoder.class);
    
    // --------------------------------------------------------------------------------------------------------------
    //
    // Static vars
    //
    // --------------------------------------------------------------------------------------------------------------

    /** Max packet size to accept */
    private static final int MAX_PACKET_SIZE = 10 * 10240;
    
    /**
     * Compiled once as static searchers and shared by every call; ln= frames the packet, while id=
     * and cm= are header keys searched for only after it.
     */
    private static final BoyerMoore bmLEN = new BoyerMoore("ln=");
    private static final BoyerMoore bmID = new BoyerMoore("id=");
    private static final BoyerMoore bmCM = new BoyerMoore("cm=");

    // --------------------------------------------------------------------------------------------------------------
    //
    // Methods
    //
    // --------------------------------------------------------------------------------------------------------------

    @Override
    public ClientPacket decode(IoSession session, ByteBuffer in) throws ProtocolDecoderException {
        // Returns null both when too few bytes are buffered and when decodePacket finds no
        // complete or known request; a thrown ProtocolDecoderException means the bytes are
        // malformed, not merely incomplete.
        MXitRequest packet = null;

        int pos = in.position(); // Save current position, in case we don't find a complete packet
        
        if (log.isDebugEnabled() && (session != null)) {
            log.debug("decode: rcvd from session " + session.getRemoteAddress() + "\n" + HexFormatter.formatHex(in));
        }

        // Too small, don't bother parsing. .. Try to extract MXitPackets from the buffer
        if (in.limit() < 4) {
            // With a limit under 4 bytes nothing is searched and the position is left exactly as
            // it was.
            packet = null;
        } else {
            packet = decodePacket(session, in);

            // decodePacket may have moved the position while reading header fields; rewinding lets
            // a later call rescan the same bytes once more arrive. An unrecognised command also
            // comes back as null and is rewound the same way, so the caller cannot tell it from a
            // short buffer.
            if (packet == null) {
                // Tried and failed, restore from the saved position
                in.position(pos);
                packet = null;
            }
        }

        // On success the position is not restored; it stays just after the last field value read
        // (cm, ms or cr), at that value's delimiter.
        return packet;
    }

    /**
     * Extract an MXitPacket from the buffer
     *
     * @param session The IoSession
     * @param in The buffer containing the data
     *
     * @return The decoded request, or null if no complete packet was found
     */
    private static MXitRequest decodePacket(IoSession session, ByteBuffer in) throws ProtocolDecoderException {
        MXitRequest request = null;

        // Find the start of the packet length field
        int startPos = bmLEN.search(in, 0, in.remaining());
        // Without ln= there is no frame to measure, so this waits for more data instead of
        // failing.
        if (startPos == -1) {
            if (log.isDebugEnabled()) {
                log.debug("getMXitPacket: ln= not found, size=" + in.remaining());
            }

            return null;
        }

        // Find the end of the packet length field
        int endPos = startPos + MXitProtocolConstants.LEN_TOKEN_LENGTH;
        // endPos ends one past the first zero byte after the token: the check looks at the byte
        // before endPos, starting with the token's last character. Example: ln= at index 0
        // followed by digits and a zero at index 5 stops the loop with endPos at 6.
        for (; endPos < in.remaining(); endPos++)
            if (in.get(endPos - 1) == 0)
                break;

        // ln= must have a 0 following it
        if (endPos >= in.remaining()) {
            if (log.isDebugEnabled()) {
                log.debug("getMXitPacket: No trailing 0 after length field.");
            }

            // The length digits are not terminated yet, so the frame cannot be measured until more
            // bytes arrive.
            return null;
        }

        // startPos now points at the first length digit and, after the decrement, endPos at the
        // terminating zero, so ParseInt reads exactly the digits between them; in the example
        // endPos becomes 5.
        startPos += MXitProtocolConstants.LEN_TOKEN_LENGTH;
        endPos--;

        // Parse packet length
        int packetLen = ParseInt.parseInt(in, startPos, endPos, 10);

        if (log.isDebugEnabled()) {
            log.debug("getMXitPacket: start=" + startPos + ", endPos=" + endPos + ", ln=" + packetLen);
        }

        // Max packet size reached
        if (packetLen > MAX_PACKET_SIZE) {
            if (log.isDebugEnabled()) {
                log.error("getMXitPacket: Max packet size (" + MAX_PACKET_SIZE + ") exceeded: " + packetLen);
            }

            // A declared length above 10 * 10240 = 102,400 bytes is rejected with an exception
            // instead of returning null to wait, so an oversized length is never buffered for.
            throw new ProtocolDecoderException("Max packet size exceeded");
        }

        // No packet length yet
        if ((packetLen == -1) || (packetLen > in.remaining())) {
            // A parsed value of -1 is handled as no length yet, and a length larger than
            // everything remaining cannot be complete; both wait rather than fail.
            if (log.isDebugEnabled()) {
                log.debug("getMXitPacket: No packet length yet.");
            }

            return null;
        }

        // Do we have the full packet ?
        endPos++; // 0 after "ln="

        // endPos is now the index of the first body byte, so the frame needs endPos + ln bytes in
        // all. Example: zero at index 5 and ln=100 need 106 bytes; with only 105 this returns
        // null.
        if (in.remaining() < (packetLen + endPos)) {
            if (log.isDebugEnabled()) {
                log.debug("getMXitPacket: Buffer length less than packet length.");
            }

            return null;
        }

        // Found what we're looking for !!!

        in.position(startPos);

        // READ Header fields
        byte[] iBytes = extractHeaderField(in, bmID, startPos, MXitProtocolConstants.ID_TOKEN_LENGTH);
        // Both header searches start at the first length digit, so id= and cm= are only found
        // after ln=. extractHeaderField moves the position to the end of each value it reads, so
        // after these calls it sits on the delimiter after the cm value, which the ms= check below
        // relies on.
        byte[] cBytes = extractHeaderField(in, bmCM, startPos, MXitProtocolConstants.CMD_TOKEN_LENGTH);

        // A missing or empty cm value is fatal rather than a reason to wait, because the length
        // check has already confirmed the full frame is buffered.
        if (cBytes == null) {
            if (log.isDebugEnabled()) {
                log.debug("decodeMXitPacket: cm= field not found");
            }
            throw new ProtocolDecoderException("cm= field not found") ;
        }

        // Read Command
        int cmd = ParseInt.parseInt(cBytes, 0, cBytes.length, 10);

        // READ Main Slice field

        int pos = in.position() + 1;
        // pos is the byte right after the cm delimiter; ms= is recognised only if it starts
        // exactly there, otherwise msBytes stays null and the cr= check runs at the same spot.
        byte[] msBytes = null;

        // Requiring pos below limit - 2 keeps pos + 2 inside the buffer for the three-byte token
        // comparison.
        if (pos < (in.limit() - 2)
            && in.get(pos) == 'm'
            && in.get(pos + 1) == 's'
            && in.get(pos + 2) == '=') {

            pos += 3;
            in.position(pos);

            endPos = pos;

            // If cmd is binary then read in packet length
            if (ClientPacket.isBinary(cmd)) {
                // Read packet length
                in.get(); // skip one byte before the length
                // One byte after ms= is skipped before a 4-byte length read with getInt in the
                // buffer's byte order; endPos follows these reads as an absolute index.
                endPos++;
                int lenData = in.getInt();

                if (lenData < 0) {
                    throw new ProtocolDecoderException("Invalid binary data length: " + lenData);
                }

                endPos += 4; // 4 (4 bytes packet-length xmit)

                // A declared data length that overruns the buffer is clipped to the limit rather
                // than rejected. Example: endPos 20, limit 50 and lenData 100 give endPos 50.
                if (lenData > in.limit() - endPos) {
                    endPos = in.limit();
                } else {
                    endPos += lenData; // Length of the actual data
                }
                // Rewinding to pos makes msBytes include the skipped byte and the 4-byte length as
                // well as the data, so the bytes handed to parseMultiMedia start with that prefix.
                in.position(pos);
            } else {
                // Text values end at the first zero byte; a zero within the last three bytes
                // before the limit is not taken as a delimiter, so the value then runs to the
                // limit. Because endPos is incremented before the check, the value is always at
                // least one byte long.
                while (endPos < in.limit()) {
                    endPos++;
                    if ((endPos < (in.limit() - 3)) && (in.get(endPos) == 0)) {
                        break;
                    }
                }
            }

            // For text the value excludes the terminating zero; for binary it ends at the clipped
            // data end. Either way the read leaves the position at endPos.
            msBytes = new byte[endPos - pos];
            in.get(msBytes, 0, endPos - pos);
            pos = endPos +1; // set position on next token
            if (log.isDebugEnabled()) {
                log.debug("doDecode: msBytes=\n" + HexFormatter.formatHex(msBytes));
            }
        }

        // READ Encoding field

        byte[] crBytes = null;

        // cr= is looked for right after the ms value's delimiter, or right after the cm delimiter
        // when there was no ms=.
        if (pos < (in.limit() - 2)
            && in.get(pos) == 'c'
            && in.get(pos + 1) == 'r'
            && in.get(pos + 2) == '=') {

            pos += 3;
            in.position(pos);

            endPos = pos;

            // Find delimiter
            while (endPos < in.limit()) {
                // Same scan as the text ms value but ending at byte 2 instead of zero, with the
                // same rule ignoring a delimiter in the last three bytes.
                endPos++;
                if ((endPos < (in.limit() - 3)) && (in.get(endPos) == 2)) {
                    break;
                }
            }

            crBytes = new byte[endPos - pos];
            in.get(crBytes, 0, endPos - pos);
            pos = endPos +1; // set position on next token
            if (log.isDebugEnabled()) {
                log.debug("doDecode: crBytes=\n" + HexFormatter.formatHex(crBytes));
            }
        }


        // id is checked only after the body fields are read, so a missing or empty id value still
        // fails the frame, just after cm, ms and cr have been consumed.
        if (iBytes == null) {
            if (log.isDebugEnabled()) {
                log.debug("decodeMXitPacket: id= field not found");
            }
            throw new ProtocolDecoderException("id= field not found") ;
        }


        // iBytes become a String in the platform default charset; msBytes and crBytes may be null
        // here when their tokens were absent.
        request = parseMXitPacket(session, new String(iBytes), cmd, msBytes, crBytes);

        return request;

    }

    /**
     * Decode a packet with known MXitPacket-type and convert into a Java Object
     *
     * @param session IoSession
     * @param id Msisdn
     * @param cmd Command
     * @param msBytes Main Slice data
     * @param crBytes encoding data
     *
     * @return MXitRequest object
     *
     * @throws ProtocolDecoderException if packet is in some way invalid
     */
    private static MXitRequest parseMXitPacket(IoSession session, String id, int cmd, byte[] msBytes, byte[] crBytes) 
            throws ProtocolDecoderException {

        if (log.isDebugEnabled()) {
            log.debug("parseMXitPacket: Msisdn=[" + id + "] cmd=[" + cmd + "]");
        }

        // Decode Packet according to Command
        MXitRequest request = null;

        // Each numeric command picks one parser; several commands build their request from the id
        // alone and ignore the body. Any other value falls to default and yields null, which
        // decode rewinds as if the packet were incomplete.
        switch (cmd) {
            case 1:
                request = parseLogin(id, msBytes, crBytes);
                break;

            case 2:
                request = parseLogout(id, msBytes);
                break;

            case 1000:
                request = new MXitKeepAliveRequest(0, id);
                break;

            case 3:
                request = new MXitGetContactRequest(0, id);
                break;

            case 5:
                request = parseUpdateCtcInfo(id, msBytes);
                break;

            case 26:
                request = new MXitGetProfileRequest(0, id);
                break;

            case 8:
                request = parseRemContact(id, msBytes);
                break;

            case 11:
                request = parseRegister(id, msBytes);
                break;

            case 30:
                request = parseRemoveGroup(id, msBytes);
                break;

            case 29:
                request = parseRenameGroup(id, msBytes);
                break;

            case 10:
                request = parseSendMsg(id, msBytes);
                break;

            case 9:
                request = new MXitGetMsgRequest(0, id);
                break;

            case 6:
                request = parseSubscribe(id, msBytes);
                break;

            case 51:
                request = new MXitGetSubscriptionRequest(0, id);
                break;

            case 62:
                // The raw body bytes are passed through unsplit and unconverted.
                request = new MXitSendGenericRequest(0, id, msBytes);
                break;

            case 27:
                // Only this command needs the session, which supplies the protocol version for
                // chunk parsing.
                request = parseMultiMedia(session, id, msBytes);
                break;

            case 33:
                request = parseBlockSubscription(id, msBytes);
                break;

            case 52:
                request = parseAllowSubsription(id, msBytes);
                break;

            case 32:
                request = parsePresence(id, msBytes);
                break;

            case 12:
                request = parseUpdateProfile(id, msBytes);
                break;

            case 34:
                request = parseMsgGroup(id, msBytes);
                break;

            case 31:
                request = parseSplashClick(id, msBytes);
                break;
                
            case 55:
                request = parseDenySubscription(id, msBytes);
                break;

            case 35:
                request = parseMsgEvent(id, msBytes);
                break;

            case 44:
                request = parseCreatGroupChat(id, msBytes);
                break;

            case 45:
                request = parseAddGroupChatMember(id, msBytes);
                break;

            case 54:
                request = parseRegisterGateway(id, msBytes);
                break;

            case 56:
                request = parseUnregisterGateWay(id, msBytes);
                break;

            case 41:
                request = parseSetMood(id, msBytes);
                break;
                
            case 61:
                request = parseSetPresenceStatus(id, msBytes);
                break;

            case 60:
                request = parseSetShownPresence(id, msBytes);
                break;
                
            default:
                break;
        }

        return request;
    }
    
    /**
     * Parses the binary body, which begins with the byte skipped after ms= and its 4-byte length,
     * as a Chunk using the session's protocol version; that version also becomes the request's
     * first argument.
     */
    private static MXitGetMMRequest parseMultiMedia(IoSession session, String id, byte[] msBytes) throws ProtocolDecoderException {
        ByteBuffer buf = ByteBuffer.wrap(msBytes);
        int version = ClientEndpoint.getProtocolVersion(session);
        Chunk chunk = Chunk.parseChunk(buf, false, version);

        return (new MXitGetMMRequest(version, id, chunk));
    }

    private static MXitSetPresenceStatusRequest parseSetPresenceStatus(String id, byte[] msBytes) throws ProtocolDecoderException {
        // String.split treats FIELD_SEP as a regular expression and drops trailing empty strings,
        // so trailing empty fields do not count toward the length checks in this and the other
        // splitting parsers.
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);

        if (ms.length >= 1) {
            // One field gives a single status value and two give both values.
            if (ms.length == 1) {
                return (new MXitSetPresenceStatusRequest(0, id, ms[0]));
            } else if (ms.length == 2) {
                return (new MXitSetPresenceStatusRequest(0, id, ms[0], ms[1]));
            }
        }

        // Reached for zero fields (a body of only separators) or for three or more fields, which
        // all collapse to an empty status.
        return (new MXitSetPresenceStatusRequest(0, id, ""));

    }

    private static MXitSetShownPresenceRequest parseSetShownPresence(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitSetShownPresenceRequest request = null;

        // Exactly one field is required; a non-numeric value is logged and sent as 0 instead of
        // rejecting the packet.
        if (ms.length == 1) {
            int msShow = 0;
            try { msShow = Integer.parseInt(ms[0]); } 
            catch (Throwable t) {log.error("parseSetShownPresence: String to Integer ms[0], ms=["+HexFormatter.formatHex(msBytes)+"]", t);}
            request = new MXitSetShownPresenceRequest(0, id, msShow);
        } else {
            throw new ProtocolDecoderException("parseSetShownPresence: Invalid Set Shown Presence Packet ms=[" + HexFormatter.formatHex(msBytes) + "]");
        }
        
        return request;
    }

    private static MXitUnregGatewayRequest parseUnregisterGateWay(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitUnregGatewayRequest request = null;

        // At least two fields: ms[0] passes as text and ms[1] is parsed as an int, falling back to
        // 0 when not numeric; later fields are ignored.
        if (ms.length >= 2) {
            int msType = 0;
            try { msType = Integer.parseInt(ms[1]); }
            catch (Throwable t) {
                log.error("parseRegisterGateway: String to Integer ms[1], ms=["+new String(msBytes)+"]");                
                log.error(t, t);
            }
            request = new MXitUnregGatewayRequest(0, id, ms[0], msType);
        } else {
            throw new ProtocolDecoderException("parseUnregisterGateWay: Invalid Unregister Gateway Packet ms=[" + new String(msBytes) + "]");
        }
        return request;
    }

    private static MXitDenySubscriptionRequest parseDenySubscription(String id, byte[] msBytes) throws ProtocolDecoderException {
        MXitDenySubscriptionRequest request = null;
        // The whole body becomes one string without splitting, so any separators stay inside the
        // value.
        request = new MXitDenySubscriptionRequest(0, id, new String(msBytes));        
        return request;
    }

    
    private static MXitRegisterGatewayRequest parseRegisterGateway(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitRegisterGatewayRequest request = null;

        // At least four fields: the first three pass as strings and ms[3] as an int defaulting to
        // 0; fields past the fourth are ignored.
        if (ms.length >= 4) {
            int msType = 0;
            try { msType = Integer.parseInt(ms[3]); }
            catch (Throwable t) {
                log.error("parseRegisterGateway: String to Integer ms[3], ms=["+new String(msBytes)+"]");                
                log.error(t, t);
            }
            request = new MXitRegisterGatewayRequest(0, id, ms[0], ms[1], ms[2], msType);
        } else {
            throw new ProtocolDecoderException("parseRegisterGateway: Invalid Register Gateway Packet ms=[" + new String(msBytes) + "]");
        }
        return request;
    }

    private static MXitAllowSubRequest parseAllowSubsription(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitAllowSubRequest request = null;

        // At least three fields, all passed as strings; any extra fields are ignored.
        if (ms.length >= 3) {
            request = new MXitAllowSubRequest(0, id, ms[0], ms[1], ms[2]);
        } else {
            throw new ProtocolDecoderException("parseAllowSubsription: Invalid Allow Subscription Packet ms=[" + new String(msBytes) + "]");
        }
        return request;
    }

    
    private static MXitInviteGroupChatRequest parseAddGroupChatMember(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitInviteGroupChatRequest request = null;

        if (ms.length >= 2) {
            int msNumJids = 0;
            try { msNumJids = Integer.parseInt(ms[1]); }
            catch (Throwable t) {
                log.error("parseAddGroupChatMember: String to Integer ms[1], ms=["+new String(msBytes)+"]");                
                log.error(t, t);
            }

            // ms[1] declares how many member values follow ms[0] and ms[1], and the count must
            // match exactly. Example: fields [r, 2, a, b] are 2 + 2 and add a and b, while [r, 2,
            // a] is rejected. A non-numeric count becomes 0, so only a two-field body passes.
            if (ms.length == msNumJids + 2) {
                
                request = new MXitInviteGroupChatRequest(53, id, ms[0]);
                // Jids
                for (int x = 2; x < ms.length; x++) {
                    request.addMsJid(ms[x]);
                }
            } else {
                throw new ProtocolDecoderException("parseAddGroupChatMember: Invalid Add Group Chat Memeber Packet ms=[" + new String(msBytes) + "]");
            }
        } else {
            throw new ProtocolDecoderException("parseAddGroupChatMember: Invalid Add Group Chat Memeber Packet ms=[" + new String(msBytes) + "]");
        }

        return request;

    }

    private static MXitCreateGroupChatRequest parseCreatGroupChat(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitCreateGroupChatRequest request = null;

        if (ms.length >= 2) {
            int msNumJids = 0;
            try { msNumJids = Integer.parseInt(ms[1]); }
            catch (Throwable t) {
                log.error("parseCreatGroupChat: String to Integer ms[1], ms=["+new String(msBytes)+"]");
                log.error(t, t);
            }

            // Same layout and exact-count rule as parseAddGroupChatMember: ms[0], then the count
            // in ms[1], then that many member values.
            if (ms.length == msNumJids + 2) {
                
                request = new MXitCreateGroupChatRequest(53, id, ms[0]);
                // Jids
                for (int x = 2; x < ms.length; x++) {
                    request.addMsJid(ms[x]);
                }
            } else {
                throw new ProtocolDecoderException("parseCreatGroupChat: Invalid Create Group Chat Packet ms=[" + new String(msBytes) + "]");
            }
        } else {
            throw new ProtocolDecoderException("parseCreatGroupChat: Invalid Create Group Chat Packet ms=[" + new String(msBytes) + "]");
        }

        return request;

    }

    private static MXitSetMoodRequest parseSetMood(String id, byte[] msBytes) throws ProtocolDecoderException {
        MXitSetMoodRequest request = null;

        int msMood = 0;
        // The whole body is trimmed and parsed without splitting; an empty or non-numeric body
        // yields 0 rather than an error.
        try { msMood = Integer.parseInt(new String(msBytes).trim()); }
        catch (Throwable t) {
            log.error("parseSetMood: String to Integer , ms=["+new String(msBytes)+"]");            
            log.error(t, t);
        }

        request = new MXitSetMoodRequest(51, id, msMood);
        return request;
    }

    private static MXitMsgEventRequest parseMsgEvent(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitMsgEventRequest request = null;

        // At least three fields: two strings, then an int in ms[2] that defaults to 0; later
        // fields are ignored.
        if (ms.length >= 3) {
            int msEvent = 0;
            try { msEvent = Integer.parseInt(ms[2]); }
            catch (Throwable t) {
                log.error("parseMsgEvent: String to Integer ms[2], ms=["+new String(msBytes)+"]");
                log.error(t, t);
            }
            request = new MXitMsgEventRequest(50, id, ms[0], ms[1], msEvent);
        } else {
            throw new ProtocolDecoderException("parseMsgEvent: Invalid Message Event Packet ms=[" + new String(msBytes) + "]");
        }
        return request;
    }

    private static MXitSendMsgGroupRequest parseMsgGroup(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitSendMsgGroupRequest request = null;

        if (ms.length >= 2) {
            int msNumJids = 0;
            try { msNumJids = Integer.parseInt(ms[1]); }
            catch (Throwable t) {
                log.error("parsePresence: String to Integer ms[1], ms=["+new String(msBytes)+"]");
                log.error(t, t);
            }

            // Layout is ms[0], a count n in ms[1], n member values, then message, type and flags,
            // so exactly n + 5 fields. Example: n = 2 needs 7 fields, with members ms[2] and ms[3]
            // and message ms[4]. A separator inside the message adds fields and fails this check.
            if (msNumJids + 5 == ms.length) {
                int msType = 0;
                // Type and flags are read from the end because their index depends on n; each
                // falls back to 0 when not numeric.
                try { msType = Integer.parseInt(ms[ms.length-2]); }
                catch (Throwable t) {
                    log.error("parsePresence: String to Integer ms[last-1], ms=["+new String(msBytes)+"]");
                    log.error(t, t);
                }

                int msFlags = 0;
                try { msFlags = Integer.parseInt(ms[ms.length-1]); }
                catch (Throwable t) {
                    log.error("parsePresence: String to Integer ms[last], ms=["+new String(msBytes)+"]");
                    log.error(t, t);                    
                }

                // Message ID, Number of JIDs, .. , Message, msType, flags
                request = new MXitSendMsgGroupRequest(0, id, ms[0], ms[ms.length-3], msType, msFlags);
                // Jids
                for (int x = 2; x < ms.length-3; x++) {
                    request.addMsJid(ms[x]);
                }
            } else {
                throw new ProtocolDecoderException("parseMsgGroup: Invalid Group message Packet ms=[" + new String(msBytes) + "]");
            }
        } else {
            throw new ProtocolDecoderException("parseMsgGroup: Invalid Group message Packet ms=[" + new String(msBytes) + "]");
        }

        return request;

    }

    private static MXitBlockSubscriptionRequest parseBlockSubscription(String id, byte[] msBytes) throws ProtocolDecoderException {
        MXitBlockSubscriptionRequest request = null;
        // The whole body becomes one string without splitting.
        request = new MXitBlockSubscriptionRequest(0, id, new String(msBytes));
        return request;
    }

    private static MXitSetPresenceRequest parsePresence(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitSetPresenceRequest request = null;

        // 0. presence
        // 1. status text (optional)
        if (ms.length >= 1) {

            // ms[0] is parsed as an int, 0 if not numeric; ms[1], when present, passes as text and
            // any later fields are ignored.
            int msShow = 0;

            try { msShow = Integer.parseInt(ms[0]); }
            catch (Throwable t) {
                log.error("parsePresence: String to Integer ms[0], ms=["+new String(msBytes)+"]");
                log.error(t, t);                
            }

            if( ms.length >= 2 ) {
                request = new MXitSetPresenceRequest(0, id, msShow, ms[1]);
            } else
                request = new MXitSetPresenceRequest(0, id, msShow);
        } else {
            // Only reachable when the body splits into no fields at all, such as a body made only
            // of separators; an empty body still splits into one field.
            throw new ProtocolDecoderException("parsePresence: Invalid Rename Group Packet ms=[" + new String(msBytes) + "]");
        }

        return request;
    }

    private static MxitSplashClickRequest parseSplashClick(String id, byte[] msBytes) throws ProtocolDecoderException {
        MxitSplashClickRequest request = null;

        // The whole body is passed as one string without splitting.
        request = new MxitSplashClickRequest(50, id, new String(msBytes));
        return request;

    }

    private static MXitRemoveGroupRequest parseRemoveGroup(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitRemoveGroupRequest request = null;

        // Number of contacts
        if (ms.length >= 2) {
            // ms[0] equal to "0" gives false; any other text, including an empty field, gives
            // true.
            boolean delContacts = false;
            try {
                if (ms[0].equals("0")) {
                    delContacts = false;
                } else {
                    delContacts = true;
                }
            } catch (Throwable t) {
                log.error(
                        "parseRemoveGroup: String to Boolean ms[0], ms=["+new String(msBytes)+"]");
                log.error(t, t);
            }

            // Check Length of Message
            int numJids = 0;
            
            try { numJids = Integer.parseInt(ms[1]); }
            catch (Throwable t) {
                log.error(
                        "parseRemoveGroup: String to Integer ms[1], ms=["+new String(msBytes)+"]");                
                log.error(t, t);
            }

            // n pairs after the first two fields need n * 2 + 2 fields; extra trailing fields are
            // allowed here, unlike parseRenameGroup. Example: n = 2 needs at least 6 fields and
            // adds (ms[2], ms[3]) and (ms[4], ms[5]). A non-numeric count becomes 0 and adds no
            // pairs.
            int expected_length = numJids * 2 + 2;

            if (expected_length <= ms.length) {
                request = new MXitRemoveGroupRequest(50, id, delContacts);

                for (int x = 2; x < expected_length; x += 2) {
                    request.addContact(ms[x], ms[x + 1]);
                }

            } else {
                throw new ProtocolDecoderException("parseRemoveGroup: Invalid Remove Group Packet ms=[" + new String(msBytes) + "]");
            }
        } else {
            throw new ProtocolDecoderException("parseRemoveGroup: Invalid Remove Group Packet ms=[" + new String(msBytes) + "]");
        }


        return request;
    }

    private static MXitRenameGroupRequest parseRenameGroup(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitRenameGroupRequest request = null;

        // Number of contacts
        if (ms.length >= 2) {
            // Check Length of Message
            int numJids = 0;
            try { numJids = Integer.parseInt(ms[1]); }
            catch (Throwable t) {
                log.error("parseRenameGroup: String to Integer ms[1], ms=["+new String(msBytes)+"]");
                log.error(t, t);
            }

            // Exact match required: ms[0], the count, then count pairs. Example: n = 1 needs
            // exactly 4 fields, adding the pair (ms[2], ms[3]).
            if (numJids * 2 + 2 == ms.length) {

                request = new MXitRenameGroupRequest(50, id, ms[0]);

                for (int x = 2; x < ms.length; x += 2) {
                    request.addContact(ms[x], ms[x + 1]);
                }

            } else {
                throw new ProtocolDecoderException("parseRenameGroup: Invalid Rename Group Packet ms=[" + new String(msBytes) + "]");
            }
        } else {
            throw new ProtocolDecoderException("parseRenameGroup: Invalid Rename Group Packet ms=[" + new String(msBytes) + "]");
        }

        return request;
    }

    private static MXitUpdateProfileRequest parseUpdateProfile(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitUpdateProfileRequest request;

        boolean male = true;
        boolean hidden = false;

        // ms[2] of "0" clears hidden and anything else sets it; this runs before the five-field
        // check, so three or four fields still end in the exception below.
        if (ms.length >= 3) {
            try {
                if (ms[2].equals("0")) {
                    hidden = false;
                } else {
                    hidden = true;
                }
            } catch (Throwable t) {
                log.error(
                        "parseUpdateProfile: String to Boolean ms[2], ms=["+new String(msBytes)+"]");
                log.error(t, t);
            }
        }

        if (ms.length >= 5) {
            // A one-character ms[3] is read as the gender flag with no date of birth, and ms[4]
            // becomes the last argument. A longer ms[3] is a date of birth normalised by
            // Utils.fixDateOfBirth, with gender in ms[4]. Example: fields [a, b, 0, 1, x] give
            // hidden false, male true and last argument x.
            if (ms[3].length() == 1) {
                try {
                    if (ms[3].equals("0")) {
                        male = false;
                    } else {
                        male = true;
                    }
                } catch (Throwable t) {
                    log.error(
                            "parseUpdateProfile: String to Boolean ms[3], ms=["+new String(msBytes)+"]");
                    log.error(t, t);
                }

                // No date of birth: ms[3] holds the gender
                request = new MXitUpdateProfileRequest(50, id, ms[0], ms[1], hidden, male, ms[4]);
            } else {
                String dob = Utils.fixDateOfBirth(ms[3]);

                try {
                    if (ms[4].equals("0")) {
                        male = false;
                    } else {
                        male = true;
                    }
                } catch (Throwable t) {
                    log.error(
                            "parseUpdateProfile: String to Boolean ms[4], ms=["+new String(msBytes)+"]");
                    log.error(t, t);
                }

                // Six or more fields pass ms[5]; exactly five pass null.
                if (ms.length > 5) {
                    request = new MXitUpdateProfileRequest(50, id, ms[0], ms[1], hidden, dob, male, ms[5]);
                } else {
                    request = new MXitUpdateProfileRequest(50, id, ms[0], ms[1], hidden, dob, male, null);
                }
            }
        } else {
            throw new ProtocolDecoderException("parseUpdateProfile: Invalid Update Profile Packet ms=[" + new String(msBytes) + "]");
        }
        return request;
    }

    private static MXitRegisterRequest parseRegister(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitRegisterRequest request;


        if (ms.length >= 4) {
            // The version parsed from ms[1] is the request's version and also decides whether
            // short bodies are accepted below.
            int version = Utils.parseVersion(ms[1]);
            int maxMsgReply = 0;
            // ms[2] falls back to 0 when not numeric.
            try { maxMsgReply = Integer.parseInt(ms[2]); }
            catch (Throwable t) {
                log.error("parseRegister: String to Integer ms[2]=["+ms[2]+"]");
                log.error(t, t);
            }

            // Eight fields are the minimum for any register request; ms[4] is normalised as a date
            // of birth, and ms[5] of "0" means not male.
            if (ms.length >= 8) {
                // Date of birth
                String bday = Utils.fixDateOfBirth(ms[4]);

                boolean male = true;

                try {
                    if (ms[5].equals("0")) {
                        male = false;
                    } else {
                        male = true;
                    }
                } catch (Throwable t) {
                    log.error(
                            "parseRegister: String to Boolean ms[5], ms=["+new String(msBytes)+"]");
                    log.error(t, t);
                }
               
                long features = 0;
                
                if (ms.length >= 12) {
                    // Twelve or more fields: ms[9] is parsed as a long, 0 on failure, and ms[10]
                    // and ms[11] pass through; fields beyond twelve are ignored.
                    try { features = Long.parseLong(ms[9]); }
                    catch (Throwable t) {
                        log.error("parseRegister: String to Integer ms[9], ms=["+new String(msBytes)+"]");                        
                        log.error(t, t);                            
                    }
                    request = new MXitRegisterRequest(
                                version,
                                id,
                                ms[0],
                                ms[1],
                                maxMsgReply,
                                ms[3],
                                bday,
                                male,
                                ms[6],
                                ms[7],
                                ms[8],
                                features,
                                ms[10],
                                ms[11]
                            );
                } else if (ms.length == 11) {
                    // Exactly eleven fields take the same path as twelve, but the last argument is
                    // the literal "en".
                    try { features = Long.parseLong(ms[9]); }
                    catch (Throwable t) {
                        log.error("parseRegister: String to Integer ms[9], ms=["+new String(msBytes)+"]");                        
                        log.error(t, t);
                    }
                    request = new MXitRegisterRequest(
                                version,
                                id,
                                ms[0],
                                ms[1],
                                maxMsgReply,
                                ms[3],
                                bday,
                                male,
                                ms[6],
                                ms[7],
                                ms[8],
                                features,
                                ms[10],
                                "en"
                            );
                } else {
                    // Eight to ten fields are accepted only when the parsed version is below 50;
                    // ms[8] and ms[9], when present, are unused on this path. Example: nine fields
                    // with version 50 throw, while with version 49 they build the short request.
                    if (version >= 50) { 
                        throw new ProtocolDecoderException("parseMXitLogin: Invalid Registration Packet, Version Error ms=[" + new String(msBytes) + "]");
                    } else {
                        request = new MXitRegisterRequest(
                                version,
                                id,
                                ms[0],
                                ms[1],
                                maxMsgReply,
                                ms[3],
                                bday,
                                male,
                                ms[6],
                                ms[7]
                            );
                        
                    }                            
                }

            } else {
                throw new ProtocolDecoderException("parseMXitLogin: Invalid Registration Packet ms=[" + new String(msBytes) + "]");
            }
        } else {
            throw new ProtocolDecoderException("parseMXitLogin: Invalid Registration Packet ms=[" + new String(msBytes) + "]");
        }
        return request;

    }

    private static MXitSendMsgRequest parseSendMsg(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        MXitSendMsgRequest request = null;

        // ms[0] and ms[1] are required; type and flags are optional.
        if (ms.length < 2) {
            throw new ProtocolDecoderException("parseSendMsg: Invalid Send Message Packet ms=[" + new String(msBytes) + "]");
        }

        if (ms.length < 3) {
            log.warn("parseSendMsg: type and flag fields not provided");
        }

        // Defaults when type or flags are omitted are type 1 and flags 0. Unlike most parsers
        // here, a type or flags value that is present but not numeric rejects the packet instead
        // of falling back.
        int msType  = 1;
        int msFlags = 0;
        
        if (ms.length > 2) {
            try { msType = Integer.parseInt(ms[2]); }
            catch (Throwable t) {
                log.warn("parseSendMsg: String to Integer ms[2]=["+ms[2]+"]");
                throw new ProtocolDecoderException("parseSendMsg: Invalid type");
            }
        }

        if (ms.length > 3) {
            try { msFlags = Integer.parseInt(ms[3]); }
            catch (Throwable t) {
                log.warn("parseSendMsg: String to Integer ms[3]=["+ms[3]+"]");        
                throw new ProtocolDecoderException("parseSendMsg: Invalid flags");
            }
        }

        // Fields beyond the fourth are ignored.
        request = new MXitSendMsgRequest(0, id, ms[0], ms[1], msType, msFlags);

        return request;
    }

    private static MXitRemoveContactRequest parseRemContact(String id, byte[] msBytes) throws ProtocolDecoderException {
        MXitRemoveContactRequest request = null;
        // The whole body becomes one string without splitting.
        request = new MXitRemoveContactRequest(0, id, new String(msBytes));
        return request;
    }

    private static MXitSubscribeRequest parseSubscribe(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);

        if (ms.length < 4) {
            throw new ProtocolDecoderException("parseMXitLogin: Invalid Subscribe Packet ms=[" + new String(msBytes) + "]");
        }

        int msType = 0;
        // ms[3] falls back to 0 when not numeric.
        try { msType = Integer.parseInt(ms[3]); } 
        catch (Throwable t) {
        	log.error("parseSubscribe: String to Integer ms[3]=["+ms[3]+"]");
        	log.error(t, t);
        }

        // A fifth field selects the longer constructor, passing ms[4] and a different first
        // argument; later fields are ignored.
        if (ms.length >= 5)
            return new MXitSubscribeRequest(54, id, ms[0], ms[1], ms[2], msType, ms[4]);
        
        return new MXitSubscribeRequest(0, id, ms[0], ms[1], ms[2], msType);
    }

    private static MXitUpdateCtcInfoRequest parseUpdateCtcInfo(String id, byte[] msBytes) throws ProtocolDecoderException {
        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);

        // At least three fields, passed as strings; extras are ignored.
        if (ms.length < 3) {
            throw new ProtocolDecoderException("parseMXitLogin: Invalid Update Contact Info Packet ms=[" + new String(msBytes) + "]");
        }

        return new MXitUpdateCtcInfoRequest(0, id, ms[0], ms[1], ms[2]);
    }

    private static MXitLogoutRequest parseLogout(String id, byte[] msBytes) throws ProtocolDecoderException {
        
        boolean offNotify = false;
        
        try {
            // No splitting: only a body exactly equal to "0" turns the flag off, and an empty body
            // or any other text turns it on.
            if (new String(msBytes).equals("0")) {
                offNotify = false;
            } else {
                offNotify = true;
            }
        } catch (Throwable t) {
            log.error("parseMXitLogout: String to Boolean ms=[" + new String(msBytes) + "]");
            log.error(t, t);
        }

        return new MXitLogoutRequest(0, id, offNotify);
    }

    private static MXitLoginRequest parseLogin(String id, byte[] msBytes, byte[] crBytes) throws ProtocolDecoderException {
        MXitLoginRequest request;

        // This is the only parser that checks for a missing ms= body before using it.
        if (msBytes == null) {
            throw new ProtocolDecoderException("parseMXitLogin: Invalid Login Packet, ms= field not found");
        }

        String[] ms = new String(msBytes).split(MXitProtocolConstants.FIELD_SEP);
        String[] cr = null;
        
        // cr is optional; an absent or empty value leaves cr null for every constructor below.
        if (crBytes != null && crBytes.length > 0) {
            cr = new String(crBytes).split(MXitProtocolConstants.FIELD_SEP);
        }

        if (ms.length >= 3) {

            int version = Utils.parseVersion(ms[1]);
            boolean getContactList = true;

            // getContactList is false only when ms[2] is exactly "0".
            try { getContactList = !ms[2].equals("0"); } 
            catch (Throwable t) {
                log.error("parseMXitLogin: String to Boolean failed");
                log.error(t, t);
            }

            if (ms.length >= 4) {
                // Eight or more fields use ms[3] to ms[7], with ms[5] parsed as a long (0 on
                // failure); four to seven fields use only ms[3] and ignore ms[4] onward.
                if (ms.length >= 8) {
                    long features = 0;
                    try { features = Long.parseLong(ms[5]); } 
                    catch (Throwable t) {
                        log.error("parseMXitLogin: String to Long failed ms[5]=["+ms[5]+"]");                        
                        log.error(t, t);
                    }

                    request = new MXitLoginRequest(
                            version,
                            id,
                            ms[0],
                            ms[1],
                            getContactList,
                            ms[3],
                            ms[4],
                            features,
                            ms[6],
                            ms[7],
                            cr);                
                } else {
                    request = new MXitLoginRequest(
                            version,
                            id,
                            ms[0],
                            ms[1],
                            getContactList,
                            ms[3],
                            cr);                
                }
            } else {
                request = new MXitLoginRequest(     // Request without the fourth field
                        version,
                        id,
                        ms[0],
                        ms[1],
                        getContactList,
                        null,
                        cr);                
            }
        } else {
            // Fewer than three fields, including a body of only separators, build the request from
            // id and cr alone.
            request = new MXitLoginRequest(id, cr);
        }
        return request;
    }

    /**
     * Find and extract header field from MXitPacket
     *
     * @param msg Buffer holding the MXit-packet
     * @param bm Compiled pattern to search for
     * @param start Position to start searching from
     * @param keyLen Length of Header key XXXX=
     *
     * @return byte array containing found data
     */
    private static byte[] extractHeaderField(ByteBuffer msg, BoyerMoore bm, int start, int keyLen) {
        byte[] ret = null;
        int startPos = -1;
        // A search that throws IndexOutOfBoundsException is treated the same as a key that is not
        // found.
        try { startPos = bm.search(msg, start, msg.limit()); } 
        catch (IndexOutOfBoundsException ie) { }

        if (startPos != -1) {

            int endPos = startPos + keyLen;
            // The scan stops one past the first 0 or 2 byte after the key; with no delimiter it
            // reaches limit + 1, so the value extends to the limit.
            for (; endPos < (msg.limit() + 1); endPos++) {
                byte b = msg.get(endPos - 1);
                if ((b == 0) || (b == 2))
                    break;
            }

            // After these steps startPos is the first value byte and endPos the delimiter index.
            // Example: a key at 10 with keyLen 3 and a delimiter at 16 gives value bytes 13 to 15,
            // so len is 3.
            startPos += keyLen;
            endPos--;

            int len = endPos - startPos;

            // An empty value gives len 0 and returns null without moving the position, so
            // decodePacket treats it as a missing field.
            if (len > 0) {
                // Extract String data
                msg.position(startPos);
                ret = new byte[len];
                // The read leaves the position on the delimiter after the value, where
                // decodePacket starts looking for ms=.
                msg.get(ret, 0, len);
            }

        } else if (log.isDebugEnabled()) {
            log.debug("findPos: key not found");
        }

        return ret;
    }

}
