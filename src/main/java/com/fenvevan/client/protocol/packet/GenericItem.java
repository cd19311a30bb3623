package com.fenvevan.client.protocol.packet;

import com.fenvevan.client.protocol.MXitProtocolConstants;
import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.HexFormatter;
import com.fenvevan.client.protocol.util.MXitCharSet;
import com.fenvevan.client.protocol.util.ParseUtil;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class GenericItem {
  static final Logger log = Logger.getLogger(GenericItem.class);
  
  private String contactAddress;
  private long flags;
  private GenericPayload payload = new GenericPayload();
  
  private void parseFields(ByteBuffer buf) throws ProtocolDecoderException {
    String str = ParseUtil.readUntil(buf, '\0');
    String[] fields = str.split(MXitProtocolConstants.FIELD_SEP);
    
    if(fields.length > 0) {
      this.contactAddress = fields[0];
    }
    if(fields.length > 1) {
      try {
        this.flags = Long.parseLong(fields[1]);
      } catch(Exception e) {
        throw new ProtocolDecoderException("MXitGeneric: Invalid field, flags=[" + fields[1] + "]");
      }
    }
    if(fields.length > 2) {
      try {
        int payloadSize = Integer.parseInt(fields[2]);
        if(payloadSize > ClientPacket.MAX_PACKET_SIZE) {
          throw new ProtocolDecoderException("MXitGeneric: Max packet size exceeded, payloadSize: " + payloadSize);
        }
      } catch(NumberFormatException e) {
        throw new ProtocolDecoderException("MXitGeneric: Invalid field, payloadSize=[" + fields[2] + "]");
      } 
    }
  }
  
  public void parse(byte[] data) throws ProtocolDecoderException {
    parse(ByteBuffer.wrap(data, 0, data.length));
  }
  
  public void parse(ByteBuffer buf) throws ProtocolDecoderException {
    if(log.isDebugEnabled()) {
      log.debug("parse: " + HexFormatter.formatHex(buf));
    }
    parseFields(buf);
    int length = buf.getInt();
    if (length > ClientPacket.MAX_PACKET_SIZE) {
      throw new ProtocolDecoderException("MXitGeneric: Max packet size exceeded, length: " + length);
    }
    
    try {
      payload.subSystem = buf.getInt();
      payload.dataPacketType = buf.getShort();
      payload.data = new byte[length - GenericPayload.HEADER_SIZE]; 
      buf.get(payload.data);
    } catch (Exception e) {
      throw new ProtocolDecoderException("MXitGeneric: cannot parse item");
    }
  }
  
  public void encode(ByteBuffer buf) {
    StringBuffer rec = new StringBuffer();
    rec.append(contactAddress).append('\u0001');
    rec.append(flags).append('\u0001');
    rec.append(payload.getPayloadSize()).append('\0');
    buf.put(MXitCharSet.getLatin1Bytes(rec.toString()));
    payload.encode(buf);
  }
  
  public String getContactAddress() {
    return contactAddress;
  }
  
  public void setContactAddress(String contactAddress) {
    this.contactAddress = contactAddress;
  }
  
  public long getFlags() {
    return flags;
  }
  
  public void setFlags(long flags) {
    this.flags = flags;
  }

  public int getSubSystem() {
    return payload.subSystem;
  }

  public void setSubSystem(int subSystem) {
    this.payload.subSystem = subSystem;
  }
  
  public short getDataPacketType() {
    return payload.dataPacketType;
  }
  
  public void setDataPacketType(short dataPacketType) {
    this.payload.dataPacketType = dataPacketType;
  }
  
  public void setData(byte[] data) {
    this.payload.data = data;
  }
  
  public byte[] getData() {
    return payload.data;
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    sb.append(" contactAddress=[").append(contactAddress).append("]");
    sb.append(" flags=[").append(flags).append("]");
    sb.append(" payloadSize=[").append(payload.getPayloadSize()).append("]");
    sb.append(" payload=[").append(payload).append("]");
    sb.append(" }");
    
    return sb.toString();
  }
}
