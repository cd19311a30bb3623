package com.fenvevan.client.protocol.packet;

/**
 * <p> The RosterItem represents a particular contact on a users roster.
 * </p>
 */
public class RosterItem {

	/** Default subscription type */
	public static char DEFAULT_SUB_TYPE = 'N';

	/** The group. */
	private String group = "";
	
	/** The msisdn. */
	private String msisdn = "";
	
	/** The nickname. */
	private String nickname = "";
	
	/** The presence. */
	private int presence = 0;
	
	/** The type. */
	private int type = 0;
	
	/** The mood. */
	private int mood = 0;
	
	/** The version. */
	private int version = 60;
	
	/** The flags. */
	private long flags = 0;
	
	/** The sub type. */
	private char subType = DEFAULT_SUB_TYPE;
	
	/** The message. */
	private String message = "";
	
	/** The port. */
	private int port = 0;
	
	/**
	 * <p> The constructor is used to create a RosterItem  
	 * </p>
	 *
	 * @param aGroup contacts group.
	 * @param aMsisdn contacts msisdn.
	 * @param aNickname contacts nickname.
	 * @param aPresence contacts presence.
	 * @param aType type of contact.
	 */
	public RosterItem(String aGroup, String aMsisdn, String aNickname, int aPresence, int aType){
		// Mood, flags and port stay 0, message stays "", sub type takes DEFAULT_SUB_TYPE, and
		// version stays 60.
		group = aGroup;
		msisdn = aMsisdn;
		nickname = aNickname;
		presence = aPresence;
		type = aType;
	}
	
	/**
	 * <p> The constructor is used to create a RosterItem  
	 * </p>
	 *
	 * @param aGroup contacts group.
	 * @param aMsisdn contacts msisdn.
	 * @param aNickname contacts nickname.
	 * @param aPresence contacts presence.
	 * @param aType type of contact.
	 * @param aMood contacts mood.
	 */
	public RosterItem(String aGroup, String aMsisdn, String aNickname, int aPresence, int aType, int aMood){
		group = aGroup;
		msisdn = aMsisdn;
		nickname = aNickname;
		presence = aPresence;
		type = aType;
		mood = aMood;
	}

	
	/**
	 * <p> The constructor is used to create a RosterItem  
	 * </p>
	 *
	 * @param aGroup contacts group.
	 * @param aMsisdn contacts msisdn.
	 * @param aNickname contacts nickname.
	 * @param aPresence contacts presence.
	 * @param aType type of contact.
	 * @param aMood contacts mood.
	 * @param aVersion current version.
	 */
	public RosterItem(String aGroup, String aMsisdn, String aNickname, int aPresence, int aType, int aMood, int aVersion){
		group = aGroup;
		msisdn = aMsisdn;
		nickname = aNickname;
		presence = aPresence;
		type = aType;
		mood = aMood;
		version = aVersion;
	}
	
	/**
	 * <p> The constructor is used to create a RosterItem  
	 * </p>
	 *
	 * @param aGroup contacts group.
	 * @param aMsisdn contacts msisdn.
	 * @param aNickname contacts nickname.
	 * @param aPresence contacts presence.
	 * @param aType type of contact.
	 * @param aMood contacts mood.
	 * @param aFlags contacts flags.
	 * @param aSubType subscription type wanted.
	 * @param aMessage message to append.
	 * @param aVersion current version.
	 * @param aPort port number.
	 */
	public RosterItem(String aGroup, String aMsisdn, String aNickname, int aPresence, int aType, int aMood, long aFlags, char aSubType, String aMessage, int aVersion, int aPort){
		// Every field is set from the arguments. The two shorter flag-taking constructors delegate
		// here.
		group = aGroup;
		msisdn = aMsisdn;
		nickname = aNickname;
		presence = aPresence;
		type = aType;
		mood = aMood;
		flags = aFlags;
		subType = aSubType;
		version = aVersion;
		message = aMessage;
		port = aPort;
	}
	
	/**
	 * <p> The constructor is used to create a RosterItem  
	 * </p>
	 *
	 * @param aGroup contacts group.
	 * @param aMsisdn contacts msisdn.
	 * @param aNickname contacts nickname.
	 * @param aPresence contacts presence.
	 * @param aType type of contact.
	 * @param aMood contacts mood.
	 * @param aFlags contacts flags.
	 * @param aSubType subscription type wanted.
	 * @param aVersion current version.
	 */
	public RosterItem(String aGroup, String aMsisdn, String aNickname, int aPresence, int aType, int aMood, long aFlags, char aSubType, int aVersion){
		// Message defaults to "" and port to 0. Port is still written when aVersion is 61 or more.
		this(aGroup, aMsisdn, aNickname, aPresence, aType, aMood, aFlags, aSubType, "", aVersion, 0);
	}
	/**
	 * <p> The constructor is used to create a RosterItem  
	 * </p>
	 *
	 * @param aGroup contacts group.
	 * @param aMsisdn contacts msisdn.
	 * @param aNickname contacts nickname.
	 * @param aPresence contacts presence.
	 * @param aType type of contact.
	 * @param aMood contacts mood.
	 * @param aFlags contacts flags.
	 * @param aSubType subscription type wanted.
	 * @param aMessage message to append.
	 * @param aVersion current version.
	 */
	public RosterItem(String aGroup, String aMsisdn, String aNickname, int aPresence, int aType, int aMood, long aFlags, char aSubType, String aMessage, int aVersion){
		// Port defaults to 0, which is written as "0" from version 61.
		this(aGroup, aMsisdn, aNickname, aPresence, aType, aMood, aFlags, aSubType, aMessage, aVersion, 0);
	}
	
	/**
	 * @return returns the group of the ctc.
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * @return returns the msisdn of the ctc.
	 */
	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * @return returns the nickname of the ctc.
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * @return returns the presence of the ctc.
	 */
	public int getPresence() {
		return presence;
	}

	/**
	 * @return returns the type of the ctc.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return returns the mood of the ctc.
	 */
	public int getMood() {
		return mood;
	}

	/**
	 * Constructs the Record String. 
	 * 
	 * @param rec the Record String
	 */
	protected void getRecord(StringBuilder rec) {
		
		//format: ctc_group|ctc_msisdn|ctc_nickname|ctc_presence|ctc_type
		rec.append(group != null ? group : "");
		// The five base fields are always written. Group and nickname become "" when null, while
		// msisdn is appended as is.
		rec.append('\01');
		rec.append(msisdn);
		rec.append('\01');
		rec.append(nickname != null ? nickname : "");
		rec.append('\01');
		rec.append(presence);
		rec.append('\01');
		rec.append(type);

		// The version blocks add fields cumulatively and must stay in ascending order so that
		// older layouts stay a prefix of newer ones. For example, version 59 gives
		// group|msisdn|nickname|presence|type|mood|flags|subType.
		if (version >= 51) {
			rec.append('\01');
			rec.append(mood);
		}

		// Flags and sub type are added together, so both appear from version 59 or neither does.
		if (version >= 59) {
			rec.append('\01');
			rec.append(flags);
			rec.append('\01');
			rec.append(subType);
		}

		if (version >= 60) {
			rec.append('\01');
			// A null message becomes an empty field, which keeps the port in its position for
			// version 61.
			rec.append(message != null ? message : "");
		}

		// Port is the last field. At version 61, a record for "Friends", "bob", "Bobby", presence
		// 1, type 0, mood 0, flags 0, 'N', message "" and port 0 is
		// "Friends\1bob\1Bobby\11\10\10\10\1N\1\10\0".
		if (version >= 61) {
			rec.append('\01');
			rec.append(port);
		}
		
		//Add termination character
		rec.append('\0');
	}

	
	/**
	 * Used to display the object in a readable format.
	 * @see java.lang.Object#toString()
	 *
	 * @return String of contents of roster item
	 */
	@Override
	public String toString()
	{
		return "RosterItem {" +
				"Group=[" +  group + "] " +
				"Msisdn=[" +   msisdn + "] " +
				"NickName=[" +   nickname + "] " +
				"Presence=[" +   presence + "] " +
				"Type=[" +   type + "] " +
				"Mood=[" +   mood + "] " +
				"Flags=[" +   flags + "] " +
				"SubType=[" +   subType + "] " +
				"Message=[" +   message + "] " +
				"Port=[" +   port+ "]" +
				"}";
	}
	
	/**
	 * @param aGroup the group to set
	 */
	public void setGroup(String aGroup) {
		group = aGroup;
	}

	/**
	 * @param aMsisdn the msisdn to set
	 */
	public void setMsisdn(String aMsisdn) {
		msisdn = aMsisdn;
	}

	/**
	 * @param aNickname the nickname to set
	 */
	public void setNickname(String aNickname) {
		nickname = aNickname;
	}

	/**
	 * @param aPresence the presence to set
	 */
	public void setPresence(int aPresence) {
		presence = aPresence;
	}

	/**
	 * @param aType the type to set
	 */
	public void setType(int aType) {
		type = aType;
	}

	/**
	 * @param aMood the mood to set
	 */
	public void setMood(int aMood) {
		mood = aMood;
	}

	/**
	 * @return the flags
	 */
	public final long getFlags() {
		return flags;
	}

	/**
	 * @param aFlags the flags to set
	 */
	public final void setFlags(long aFlags) {
		flags = aFlags;
	}

	/**
	 * @return the subType
	 */
	public final char getSubType() {
		return subType;
	}

	/**
	 * @param aSubType the subType to set
	 */
	public final void setSubType(char aSubType) {
		subType = aSubType;
	}

	/**
	 * @return the message
	 */
	public final String getMessage() {
		return message;
	}

	/**
	 * @param aMessage the message to set
	 */
	public final void setMessage(String aMessage) {
		message = aMessage;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}	
	
	/**
	 * Returns a hash code consistent with equals.
	 * @see java.lang.Object#hashCode()
	 *
	 * @return hash code of roster item
	 */
	@Override
	public int hashCode() {
		int result = 1;
		result = 31 * result + (group == null ? 0 : group.hashCode());
		result = 31 * result + mood;
		result = 31 * result + (msisdn == null ? 0 : msisdn.hashCode());
		result = 31 * result + (nickname == null ? 0 : nickname.hashCode());
		result = 31 * result + presence;
		result = 31 * result + type;
		result = 31 * result + (int) (flags ^ (flags >>> 32));
		result = 31 * result + subType;
		result = 31 * result + (message == null ? 0 : message.hashCode());
		result = 31 * result + port;
		result = 31 * result + version;
		return result;
	}

	/**
	 * Checks if two RosterItems are equal
	 * @see java.lang.Object#equals(java.lang.Object)
	 * 
	 * @param aObject Object to compare
	 *  
	 * @return Returns true if objects are equal
	 */
	@Override
	public boolean equals(Object aObject) {

		//Check if it is the same object
		if (this == aObject)
			return true;
	
		//Check if the other object is null
		if (aObject == null)
			return false;
	
		//Check if it of the same type
		if (getClass() != aObject.getClass())
			return false;
		
		//Cast object to be of this type
		RosterItem other = (RosterItem) aObject;
		
		//Check if the group names are the same
		if (group == null) {
			// Null group, msisdn, nickname and message count as equal only to another null, not to
			// "".
			if (other.group != null)
				return false;
		} else {
			if (!group.equals(other.group))
				return false;
		}
		
		//Check if moods are the same
		if (mood != other.mood)
			return false;
		
		//Check if msisdns are the same
		if (msisdn == null) {
			if (other.msisdn != null)
				return false;
		} else {
			if (!msisdn.equals(other.msisdn))
				return false;
		}
		
		//Check if nicknames are the same
		if (nickname == null) {
			if (other.nickname != null)
				return false;
		} else {
			if (!nickname.equals(other.nickname))
				return false;
		}
		
		//Check if presences are the same
		if (presence != other.presence)
			return false;
		
		//Check if types are the same
		if (type != other.type)
			return false;
		
		//Check if flags are the same
		if (flags != other.flags)
			return false;
		
		//Check if sub types are the same
		if (subType != other.subType)
			return false;
		
		//Check if messages are the same
		if (message == null) {
			if (other.message != null)
				return false;
		} else {
			if (!message.equals(other.message))
				return false;			
		}

		//Check if ports are the same
		if (port != other.port)
			return false;
		
		//Check if versions are the same
		if (version != other.version)
			return false;
		
		return true;
	}	
}
