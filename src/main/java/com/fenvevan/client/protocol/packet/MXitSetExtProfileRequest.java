package com.fenvevan.client.protocol.packet;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Command Pseudo-code
 * CTCP_SET_EXTENDED_PROFILE_REQUEST:
 * GCS_Header
 * Password (PIN)
 * Attrs					// NumAttrs {Name Type Value}
 * 
 * 
 */
public class MXitSetExtProfileRequest extends MXitRequest
{
	public static final String ATTR_FULLNAME = "fullname";
	public static final String ATTR_LASTSEEN = "lastseen";
  public static final String ATTR_DOB = "birthdate"; 
  public static final String ATTR_GENDER = "gender";
  public static final String ATTR_HIDE_NUMBER = "hidenumber";
  public static final String BOOL_TRUE_STRING = "1";
  
  public static final int ATTR_HIDE_NUMBER_TYPE = 2;
	public static final int ATTR_DOB_ISO8601_TYPE = 18;
	public static final int ATTR_GENDER_TYPE = 2;
	public static final int ATTR_FULLNAME_TYPE = 10;
	public static final int ATTR_UNICODE_TYPE = 10;
	
	// ATTR TYPES
	public static final int ATTR_INTEGER_TYPE = 5;
	public static final int ATTR_SHORT_TYPE = 4;
	public static final int ATTR_LONG_TYPE = 6;
	public static final int ATTR_ASCII_TYPE = 9;
	
	public static final int ATTR_START_IDX = 2;
	
   // MS
   private String msPin;
   
   private List<AttributeItem> msAttributes = new LinkedList<AttributeItem>();
   
   public MXitSetExtProfileRequest(int version, String from)
   {
      super(version, 58, from);
   }
   
   public final void addAttribute(String name, int type, String value)
   {
	   msAttributes.add(new AttributeItem(name, type, value));
   }
   
   public final List<AttributeItem> getAttributes()
   {
	   return msAttributes;
   }
   
   public void setAttributes(List<AttributeItem> attributes)
   {
	   List<AttributeItem> copy = new LinkedList<AttributeItem>(attributes);
	   msAttributes.clear();
	   msAttributes.addAll(copy);
   }
   
   @Override
   protected void getCr(StringBuilder cr)
   {
      // nothing
   }

   @Override
   protected void getMs(StringBuilder ms)
   {
      // Password
      ms.append("ms=");
      ms.append(msPin).append('\u0001');
      
      // NumAttributes
      ms.append(msAttributes.size());
      
      // Attributes
      for(AttributeItem item: msAttributes){
			item.getMs(ms);
      }
      
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      
      sb.append("MXitSetExtProfileRequest {" + super.toString());
      // the PIN itself is not written out
      sb.append(" password=[" + (msPin == null ? null : "****") + "] ");
      
      for(AttributeItem item: msAttributes)
      {
    	  sb.append(item).append(" "); 
      }
      
      return sb.append("}").toString();
   }
   
	public final String getMsPin() {
		return msPin;
	}

	public final void setMsPassword(String pin) {
		msPin = pin;
	}

	public final AttributeItem getItem(String name){
		AttributeItem item = null;
		
		Iterator<AttributeItem> i = msAttributes.iterator();
		while(i.hasNext()){
			item = i.next();
			if(item.getName().equals(name))
				return item;
		}
		
		return null;
	}
	
	public class AttributeItem
	{
	    // Field count
	    public static final int NUM_FIELDS = 3;
	    
	    // Attribute 
		private String name;
		private int type;
		private String value;
		
		public AttributeItem(String name, int type, String value){
			this.name = name;
			this.type = type;
			this.value = value;
		}
		
		public void getMs(StringBuilder ms){
			
			ms.append('\u0001').append(name);
			ms.append('\u0001').append(type);
			ms.append('\u0001').append(value);
		
		}
		
	    public String toString()
	    {
	       return ("name=[" + name + "] type=[" + type + "] value=[" + value + "]");
	    }
	    
		public final String getName() {
			return name;
		}

		public final void setName(String name) {
			this.name = name;
		}

		public final int getType() {
			return type;
		}

		public final void setType(int type) {
			this.type = type;
		}

		public final String getValue() {
			return value;
		}

		public final void setValue(String value) {
			this.value = value;
		}
	}
}
