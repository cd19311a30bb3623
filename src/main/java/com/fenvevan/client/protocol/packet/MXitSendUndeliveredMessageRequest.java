package com.fenvevan.client.protocol.packet;

/**
 * Command Pseudo-code
 * 
 * 
 * CTCP_SEND_UNDELIVERED_MESSAGE_REQUEST: GCS_Header
 * [PacketType NUL]
 * ContactAddress
 * RDateTime
 * RType
 * RMsgId
 * RFlags
 * RMsg
 * 
 * RSP_SEND_UNDELIVERED_MESSAGE_RESPONSE:
 * Error
 * 
 */
public class MXitSendUndeliveredMessageRequest extends MXitRequest
{
   // Undelivered Packet Type
   private int packetType = 0;
   private String contactAddress = "";
   private long rDateTime = 0L;
   private int rType = 1;
   private String rMsgId = null;
   private int rFlags = 0;
   private String rMsg = "";

   public MXitSendUndeliveredMessageRequest(int version, String from)
   {
      super(version, 59, from);
   }
   
   public MXitSendUndeliveredMessageRequest(int version, String from, String contactAddress, long dateTime, int type, String msg)
   {
      super(version, 59, from);
      this.contactAddress = contactAddress;
      this.rDateTime = dateTime;
      this.rType = type;
      this.rMsg = msg;
   }
   
   public MXitSendUndeliveredMessageRequest(int version, String from, String contactAddress, long dateTime, int type, String msgId, int flags, String msg)
   {
      super(version, 59, from);
      
      this.contactAddress = contactAddress;
      this.rDateTime = dateTime;
      this.rType = type;
      this.rMsgId = msgId;
      this.rFlags = flags;
      this.rMsg = msg;
   }   
   
   public MXitSendUndeliveredMessageRequest(int version, int packetType, String from, String contactAddress, long dateTime, int type, String msg)
   {
      super(version, 59, from);
      
      this.packetType = packetType;
      this.contactAddress = contactAddress;
      this.rDateTime = dateTime;
      this.rType = type;
      this.rMsg = msg;
   }

   public MXitSendUndeliveredMessageRequest(int version, int packetType, String from, String contactAddress, long dateTime, int type, String msgId, int flags, String msg)
   {
      super(version, 59, from);
      
      this.packetType = packetType;
      this.contactAddress = contactAddress;
      this.rDateTime = dateTime;
      this.rType = type;
      this.rMsgId = msgId;
      this.rFlags = flags;
      this.rMsg = msg;
   }
   
   @Override
   protected void getCr(StringBuilder cr)
   {
      // no Cr
   }

   @Override
   protected void getMs(StringBuilder ms)
   {
      // pTo
      ms.append("ms=");
      if (packetType > 0)
      {
         ms.append(packetType).append('\0');
      }
      
      ms.append(contactAddress).append('\u0001');
      
      // rDateTime
      ms.append(rDateTime).append('\u0001');
      
      // rType
      ms.append(rType).append('\u0001');
      
      // rMsgId
      ms.append(rMsgId != null ? rMsgId : "").append('\u0001');
      
      // rFlags
      ms.append(rFlags).append('\u0001');
      
      // rMsg
      ms.append(rMsg);
   }

   public String getContactAddress()
   {
      return contactAddress;
   }

   public long getRDateTime()
   {
      return rDateTime;
   }

   public int getRType()
   {
      return rType;
   }

   public String getRMsgId()
   {
      return rMsgId;
   }

   public int getRFlags()
   {
      return rFlags;
   }

   public String getRMsg()
   {
      return rMsg;
   }

   public int getPacketType()
   {
      return packetType;
   }
   
   @Override
   public String toString()
   {
      String s = super.toString();
      String s1 = " packetType=[" + packetType + "] contactAddress=[" + contactAddress + "] rDateTime=[";
      return "MXitSendUndeliveredMessageRequest { " + s + s1 + rDateTime + "] rType=[" + rType + 
            "] rMsgId=[" + rMsgId + "] rFlags=[" + rFlags + "] rMsg=[" + rMsg + "] }";
   }
}
