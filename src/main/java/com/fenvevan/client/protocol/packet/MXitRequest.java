package com.fenvevan.client.protocol.packet;

import com.fenvevan.client.protocol.util.MXitCharSet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public abstract class MXitRequest extends ClientPacket {

    protected static final int DEFAULT_SEQUENCE_NUMBER = 0;
    protected static final int DEFAULT_SESSION_ID = -1;
    protected static final char FIELD_SEP = '\u0001';
    protected static final String MSG_TOKEN = "ms=";

    static final Logger log = Logger.getLogger(MXitRequest.class);

    protected String msisdn = null;
    protected int sequence = DEFAULT_SEQUENCE_NUMBER;
    protected int sessionId = 1;

    public MXitRequest(int protocolVer, int sessionId, int sequenceNumber, int cmd, String msisdn) {
	super(protocolVer, cmd);
	this.msisdn = msisdn;
	this.sequence = sequenceNumber;
	this.sessionId = sessionId;
    }

    public MXitRequest(int protocolVer, int cmd, String msisdn) {
	this(protocolVer, DEFAULT_SEQUENCE_NUMBER, cmd, msisdn);
    }

    public MXitRequest(int protocolVer, int sequenceNumber, int cmd, String msisdn) {
	this(protocolVer, DEFAULT_SESSION_ID, sequenceNumber, cmd, msisdn);
    }

    protected abstract void getCr(StringBuilder cr);

    protected abstract void getMs(StringBuilder ms);

    protected void getChunk(ByteBuffer buffer) {
    }

    @Override
    public String getHttpPacket(ByteBuffer buffer) {

	// POST or GET ?
	StringBuilder req = new StringBuilder();
	if (this.isBinary())
	    req.append("POST /mxit?");
	else
	    req.append("GET /mxit?");

	// Build Id
	req.append("id=").append(msisdn);

	// Build session and sequence
	StringBuilder tempText = new StringBuilder();
	req.append('&').append("s=");
	tempText.append(sessionId).append(FIELD_SEP).append(sequence);
	// Encode URL for the web (to conform with specification)
	String temp = "";
	try {
	    temp = URLEncoder.encode(tempText.toString(), "UTF8");
	} catch (UnsupportedEncodingException e1) {
	    e1.printStackTrace();
	}
	req.append(temp);

	// Build Cm
	req.append('&').append("cm=").append(cmd);

	// Build Ms
	StringBuilder tempReq = new StringBuilder();
	getMs(tempReq);
	if (!this.isBinary()) {
	    String http = "";
	    String msBody = tempReq.toString();
	    String msKey = msBody.startsWith(MSG_TOKEN) ? MSG_TOKEN : "";
	    try {
		// replace '+' with '%20' because '+' is not a valid character
		http = URLEncoder.encode(msBody.substring(msKey.length()), "UTF8").replace("+", "%20");
	    } catch (UnsupportedEncodingException e1) {
		e1.printStackTrace();
	    }
	    req.append('&');
	    req.append(msKey).append(http);
	}

	// Get Cr
	req.append("&cr= HTTP/1.0\r\n");

	// Get Content-Length (if necessary)
	if (this.isBinary()) {
	    // Fill chunk
	    int pos = buffer.position();
	    this.getChunk(buffer);
	    int contentLength = buffer.position() - pos;
	    ((Buffer) buffer).position(pos);
	    req.append("Content-Length: ").append(contentLength).append("\r\n");
	}

	// End of request
	req.append("\r\n");

	return req.toString();
    }

    public ByteBuffer getHttpBody(ByteBuffer buffer) {
	log.debug("getHttpBody: " + cmd);

	if (this.isBinary())
	    this.getChunk(buffer);
	else
	    buffer = null;

	return buffer;
    }

    protected void getSocketBody(ByteBuffer buffer, StringBuilder req, boolean isUtf8Expected) {

	if (this.isBinary()) {
	    buffer.put(MXitCharSet.getUtf8Bytes(req.toString()));
	    this.getChunk(buffer);
	} else {
	    if (isUtf8Expected) // UTF8
	    {
		// Convert to UTF8 byte buffer
		buffer.put(MXitCharSet.getUtf8Bytes(req.toString()));
	    } else // Latin1
	    {
		// Convert to Latin1 byte buffer
		buffer.put(MXitCharSet.getLatin1Bytes(req.toString()));
	    }
	}
    }
    
    @Override
    public ByteBuffer getSocketPacket(ByteBuffer buffer, boolean isUtf8Expected) {
	// Get Id
	StringBuilder req = new StringBuilder();
	req.append("id=").append(msisdn).append('\0');

	// Get Sequence
	if (version >= 67 && sequence > 0) {
	    req.append("s=").append(sequence).append('\0');
	}

	// Get Cm
	req.append("cm=").append(cmd).append('\0');

	getMs(req);

	// Only the login command carries a cr part
	if (cmd == 1) {
	    getCr(req);
	}

	getSocketBody(buffer, req, isUtf8Expected);

	return buffer;
    }

    @Override
    public String toString() {
	return super.toString() + "  Msisdn=[" + msisdn + "] Sequence=[" + sequence + "] SessionID=[" + sessionId + "]";
    }

    public String getMsisdn() {
	return msisdn;
    }

    public int getSequence() {
	return sequence;
    }

    public int getSessionId() {
	return sessionId;
    }

    public void setSequence(int sequence) {
	this.sequence = sequence;
    }

    public void setSessionId(int sessionId) {
	this.sessionId = sessionId;
    }

}
