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
public class MXitSendUndeliveredMessageResponse extends MXitResponse
{
   public MXitSendUndeliveredMessageResponse(int seqNo, int errorCode, String errorMsg)
   {
      // Version 0 is below 67, so the encoded header leaves out the sequence even though seqNo is
      // stored.
      super(0, seqNo, 59, errorCode, errorMsg);
   }

   @Override
   protected void getRecords(StringBuilder rec)
   {
      // no records
   }

   @Override
   public String toString()
   {
      return "MXitSendUndeliveredMessageResponse {" + super.toString();
   }
}
