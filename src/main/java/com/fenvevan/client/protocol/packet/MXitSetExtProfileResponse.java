/*
 * Encodes the reply to command 58. MXitResponse writes the sequence, command and error code. On
 * the text path, when the error code is zero, it calls getRecords. That method appends the
 * last-modified time from version 59 and, from version 62, the flags, the attribute count and each
 * attribute's four fields. getSocketPacket first switches the command to 12 for versions below 59
 * and then hands off to the base encoder.
 */
package com.fenvevan.client.protocol.packet;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Concrete class implementation of the Response for the SetExtProfile Response mxit packet
 * 
 */
public class MXitSetExtProfileResponse extends MXitResponse
{
	public static final int ATTR_START_IDX = 3;
	
   // Cr
   private long rLastModified;
   private long flags;
   private List<AttributeItem> rAttributes = new LinkedList<AttributeItem>();

   // Constructor
   public MXitSetExtProfileResponse(int version, int seqNo)
   {
      super(version, seqNo, 58);
   }
   
   // Constructor
   public MXitSetExtProfileResponse(int version, int seqNo, int errorCode, String errorMsg)
   {
      super(version, seqNo, 58, errorCode, errorMsg);
   }
   
   /**
    * Only the first field has no leading FIELD_SEP. Below version 59 the record is empty, and at
    * versions 59 to 61 it is just the timestamp. For example, at version 62 with one attribute the
    * output is lastModified, SEP, flags, SEP, 1, then SEP name SEP value SEP status SEP message.
    */
   @Override
   protected void getRecords(StringBuilder rec)
   {
      // LastModified
      if (version >= 59)
      {
         rec.append(rLastModified);
      }

      if (version >= 62)
      {
         // Flags
         rec.append(FIELD_SEP).append(flags);
         
         // The count comes from the same list the loop walks, so it always matches the number of
         // attributes written after it.
         rec.append(FIELD_SEP).append(rAttributes.size());
         
         for (AttributeItem item : rAttributes)
         {
            item.getRecord(rec);
         }
      }
   }

   @Override
   public ByteBuffer getSocketPacket(ByteBuffer buffer, boolean isUtf8Expected)
   {
	   // Protocol versions below 59 use the short command code
	   if (version < 59)
	   {
	         // This assigns the inherited cmd field, so the change stays on the object. It has to
	         // happen before the super call, because MXitResponse reads cmd while it writes the
	         // header.
	         cmd = 12;
	   }
      return super.getSocketPacket(buffer, isUtf8Expected);
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("MXitSetExtProfileResponse {" + super.toString() + " lastModified=[" + rLastModified +
            "] flags=[" + flags + "] numAttributes=[" + rAttributes.size() + "] ");

      for (AttributeItem item : rAttributes)
      {
         sb.append(item).append(" ");
      }

      return sb.append("}").toString();
   }

   public final long getLastModified()
   {
      return rLastModified;
   }

   public final void setLastModified(long lastModified)
   {
      this.rLastModified = lastModified;
   }

   public long getFlags()
   {
      return flags;
   }

   public void setFlags(long flags)
   {
      this.flags = flags;
   }

   public int getNumAttributes()
   {
      return rAttributes.size();
   }

   /**
    * Attributes are encoded in the order they are added here.
    */
   public final void addAttribute(String name, String value, int status, String message)
   {
      rAttributes.add(new AttributeItem(name, value, status, message));
   }

   /**
    * Returns the live list, not a copy, so changes made through it show up in the next encoding.
    */
   public final List<AttributeItem> getAttributes()
   {
      return rAttributes;
   }

   public class AttributeItem
   {
      // Field count
      public static final int NUM_FIELDS = 4;

      // Attribute
      private String name;
      private String value;
      private int status;
      private String statusMessage;

      public AttributeItem(String name, String value, int status, String statusMessage)
      {
         this.name = name;
         this.value = value;
         this.status = status;
         this.statusMessage = statusMessage;
      }

      /**
       * Appends this attribute to the record.
       * 
       * @param rec
       */
      public void getRecord(StringBuilder rec)
      {
         // Each attribute writes four fields, matching NUM_FIELDS, each one preceded by the
         // separator. A null name, value or message is appended as the text null.
         rec.append(FIELD_SEP).append(name);
         rec.append(FIELD_SEP).append(value);
         rec.append(FIELD_SEP).append(status);
         rec.append(FIELD_SEP).append(statusMessage);

      }

      public String toString()
      {
         return ("name=[" + name + "] value=[" + value + "] status=[" + status + "] statusMessage=[" + statusMessage + "]");
      }

      public final String getName()
      {
         return name;
      }

      public final void setName(String name)
      {
         this.name = name;
      }

      public final String getValue()
      {
         return value;
      }

      public final void setValue(String value)
      {
         this.value = value;
      }

      public final int getStatus()
      {
         return status;
      }

      public final void setStatus(int status)
      {
         this.status = status;
      }

      public String getStatusMessage()
      {
         return statusMessage;
      }

      public void setStatusMessage(String statusMessage)
      {
         this.statusMessage = statusMessage;
      }
   }
}
