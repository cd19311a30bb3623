package com.fenvevan.client.protocol.packet;

import com.fenvevan.client.protocol.util.MXitCharSet;

import java.nio.ByteBuffer;

/**
 * Wrapper class for MXitResponse packet data
 * 
 */
public abstract class MXitResponse extends ClientPacket
{
   protected static final char FIELD_SEP = '\u0001';
   protected int errorCode = 0;
   protected String errorMsg = null;
   protected int sequence;

   /**
    * Constructor for the MXitResponse class.
    * 
    * @param version
    * @param seqNo
    * @param cmd
    */
   public MXitResponse(int version, int seqNo, int cmd)
   {
      super(version, cmd);
      errorCode = 0;
      sequence = seqNo;
   }

   /**
    * Constructor for the MXitResponse class.
    * 
    * @param version
    * @param seqNo
    * @param cmd
    * @param errorCode
    * @param errorMsg
    */
   public MXitResponse(int version, int seqNo, int cmd, int errorCode, String errorMsg)
   {
      this(version, seqNo, cmd);
      this.errorCode = errorCode;
      this.errorMsg = errorMsg;
      this.sequence = seqNo;
   }

   protected ByteBuffer getMmPacket(ByteBuffer buffer, boolean isUtf8Expected)
   {
      // Derived classes which use buffer as MM should override this
      return null;
   }

   @Override
   public String getHttpPacket(ByteBuffer buffer)
   {
      return null;
   }

   @Override
   public ByteBuffer getSocketPacket(ByteBuffer paramBuffer, boolean isUtf8Expected)
   {
      StringBuilder rec = new StringBuilder();

      // Sequence(optional)
      if (version >= 67)
      {
         rec.append(sequence).append('\0');
      }

      // Cmd
      // ErrorCode
      rec.append(cmd).append('\0').append(errorCode);

      if (errorCode != 0)
      {
         // ErrorMsg
         if (errorMsg != null)
         {
            rec.append(FIELD_SEP).append(errorMsg);
         }
      }

      if (isBinary())
      {
         rec.append('\0');
         paramBuffer.put(MXitCharSet.getUtf8Bytes(rec.toString()));
         getMmPacket(paramBuffer, isUtf8Expected);
      }
      else
      {
         // Cr
         if (errorCode == 0)
         {
            rec.append('\0');
            getRecords(rec);
         }
         paramBuffer.put(isUtf8Expected ? MXitCharSet.getUtf8Bytes(rec.toString()) : MXitCharSet.getLatin1Bytes(rec.toString()));
      }

      return paramBuffer;
   }

   /**
    * Abstract method to encode Cr records which must be implemented by all concrete classes.
    * 
    * @param rec
    */
   protected abstract void getRecords(StringBuilder rec);

   /**
    * Returns the errorCode error code.
    * 
    * @return errorCode
    */
   public int getErrorCode()
   {
      return errorCode;
   }

   /**
    * Sets the errorCode error code.
    * 
    * @param errorCode
    */
   public void setErrorCode(int errorCode)
   {
      this.errorCode = errorCode;
   }

   /**
    * Returns the error message.
    * 
    * @return errorMsg
    */
   public String getErrorMsg()
   {
      return errorMsg;
   }

   /**
    * Sets the error message.
    * 
    * @param errorMsg
    */
   public void setErrorMsg(String errorMsg)
   {
      this.errorMsg = errorMsg;
   }

   /**
    * Returns the sequence field
    * 
    * @return
    */
   public int getSequence()
   {
      return sequence;
   }

   /**
    * Sets the sequence field
    * 
    * @param sequence
    */
   public void setSequence(int sequence)
   {
      this.sequence = sequence;
   }

   @Override
   public String toString()
   {
      return super.toString() + " Sequence=[" + sequence + "] ErrorCode=[" + errorCode + "] ErrorMsg=[" + errorMsg + "]";
   }
}
