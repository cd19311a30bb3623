package com.fenvevan.client.protocol.packet;

/**
 * The PresenceItem contains the properties of a user's presence.
 */
public class PresenceItem
{
	/** Contact address */
	private String rContactAddress;

	/** Presence of user */
	private int rPresence;

	/** Generic/Stock mood of user */
	private int rMood;

	/** Custom mood status of user */
	private String rCustomMood;

	/** Status message of user */
	private String rStatusMsg;

	/** Avatar ID of user */
	private String rAvatarId;

	/** Group */
	private String rGroup;

	/** Nickname */
	private String rNickname;

	/** Contact Type */
	private int rType;

	/** Feature flags */
	private long rFlags;

	/**
	 * <p>
	 * Create a PresenceItem using using custom mood
	 * </p>
	 * 
	 * @param aContactAddress
	 *            contact address
	 * @param aPresence
	 *            presence of user
	 * @param aMood
	 *            mood of user
	 * @param aCustomMood
	 *            custom mood of user
	 * @param aStatusMsg
	 *            status message of user
	 * @param aAvatarId
	 *            avatar ID of user
	 */
	public PresenceItem(String aContactAddress, int aPresence, int aMood, String aCustomMood, String aStatusMsg, String aAvatarId)
	{
		// rFlags is left at 0, so getRecord writes "0" as the flags field. Group, nickname and
		// type stay null or 0 until setCompatibility is called.
		rContactAddress = aContactAddress;
		rPresence = aPresence;
		rMood = aMood;
		rCustomMood = aCustomMood;
		rStatusMsg = aStatusMsg;
		rAvatarId = aAvatarId;
	}

	/**
	 * <p>
	 * Create a PresenceItem using using custom mood and feature flags
	 * </p>
	 * 
	 * @param aContactAddress
	 *            contact address
	 * @param aPresence
	 *            presence of user
	 * @param aMood
	 *            mood of user
	 * @param aCustomMood
	 *            custom mood of user
	 * @param aStatusMsg
	 *            status message of user
	 * @param aAvatarId
	 *            avatar ID of user
	 * @param aFlags
	 *            feature flags
	 */
	public PresenceItem(String aContactAddress, int aPresence, int aMood, String aCustomMood, String aStatusMsg, String aAvatarId, long aFlags)
	{
		// Same as the six-argument form, except that the feature flags are stored too.
		rContactAddress = aContactAddress;
		rPresence = aPresence;
		rMood = aMood;
		rCustomMood = aCustomMood;
		rStatusMsg = aStatusMsg;
		rAvatarId = aAvatarId;
		rFlags = aFlags;
	}
	
	/**
	 * Sets compatibility variables for older servers.
	 * @param aGroup
	 *            group
	 * @param aNickname
	 *            nickname
	 * @param aType
	 *            contact type
	 */
	public void setCompatibility(String aGroup, String aNickname, int aType)
	{
		// These values are held only for callers to read. getRecord never writes group, nickname
		// or type.
		rGroup = aGroup;
		rNickname = aNickname;
		rType = aType;
	}

	/**
	 * Appends this presence item as a record of the packet.
	 * 
	 * @param rec
	 *            the record string to append to
	 */
	protected void getRecord(StringBuilder rec)
	{
		// Seven fields are joined by \1, and the record ends with \0 instead of a separator. For
		// example, "bob", presence 1, mood 0, null custom mood, status "hi", null avatar and flags
		// 0 give "bob\11\10\1\1hi\1\10\0".
		char SEP = (char) 1;
		rec.append(rContactAddress).append(SEP);
		rec.append(rPresence).append(SEP);
		rec.append(rMood).append(SEP);
		// Null custom mood, status message and avatar become empty fields, so the field count
		// stays at seven. The contact address gets no such substitution.
		rec.append(rCustomMood != null ? rCustomMood : "").append(SEP);
		rec.append(rStatusMsg != null ? rStatusMsg : "").append(SEP);
		rec.append(rAvatarId != null ? rAvatarId : "").append(SEP);
		rec.append(rFlags).append((char) 0);
	}

	/**
	 * Used to display the object in a readable format.
	 * 
	 * @see java.lang.Object#toString()
	 * 
	 * @return String of contents of presence item
	 */
	@Override
	public String toString()
	{
		return "PresenceItem {" + "rContactAddress=[" + rContactAddress + "] rPresence=[" + rPresence + "] rMood=[" + rMood + "] rCustomMood=[" + rCustomMood + "] rStatusMsg=[" + rStatusMsg + "] rAvatarId=[" + rAvatarId + "] rFlag=[" + rFlags + "]" + "}";
	}

	/**
	 * @return returns the rContactAddress.
	 */
	public final String getRContactAddress()
	{
		return rContactAddress;
	}

	/**
	 * @param aContactAddress
	 *            the rContactAddress to set.
	 */
	public final void setRContactAddress(String aContactAddress)
	{
		rContactAddress = aContactAddress;
	}

	/**
	 * @return returns the rPresence.
	 */
	public final int getRPresence()
	{
		return rPresence;
	}

	/**
	 * @param aPresence
	 *            the rPresence to set.
	 */
	public final void setRPresence(int aPresence)
	{
		rPresence = aPresence;
	}

	/**
	 * @return returns the rMood.
	 */
	public final int getRMood()
	{
		return rMood;
	}

	/**
	 * @param aMood
	 *            the rMood to set.
	 */
	public final void setRMood(int aMood)
	{
		rMood = aMood;
	}

	/**
	 * @return returns the rCustomMood.
	 */
	public final String getRCustomMood()
	{
		return rCustomMood;
	}

	/**
	 * @param aCustomMood
	 *            the rCustomMood to set.
	 */
	public final void setRCustomMood(String aCustomMood)
	{
		rCustomMood = aCustomMood;
	}

	/**
	 * @return returns the rStatusMsg.
	 */
	public final String getRStatusMsg()
	{
		return rStatusMsg;
	}

	/**
	 * @param aStatusMsg
	 *            the rStatusMsg to set.
	 */
	public final void setRStatusMsg(String aStatusMsg)
	{
		rStatusMsg = aStatusMsg;
	}

	/**
	 * @return returns the rAvatarId.
	 */
	public final String getRAvatarId()
	{
		return rAvatarId;
	}

	/**
	 * @param aAvatarId
	 *            the rAvatarId to set.
	 */
	public final void setRAvatarId(String aAvatarId)
	{
		rAvatarId = aAvatarId;
	}
	
	/**
	 * Gets the feature flags of user.
	 * @return Feature flags.
	 */
	public long getrFlags()
	{
		return rFlags;
	}

	/**
	 * Sets the feature flags for the user.
	 * @param aFlags
	 *          Feature flags.
	 */
	public void setrFlags(long aFlags)
	{
		rFlags = aFlags;
	}
	


	/**
	 * Gets the group of user.
	 * 
	 * @return Group
	 */
	public final String getRGroup()
	{
		return rGroup;
	}

	/**
	 * Sets the group for the user.
	 * 
	 * @param aGroup
	 *            Group
	 */
	public final void setRGroup(String aGroup)
	{
		rGroup = aGroup;
	}

	/**
	 * Gets the nickname of user.
	 * 
	 * @return Nickname
	 */
	public final String getRNickname()
	{
		return rNickname;
	}

	/**
	 * Sets the nickname for the user.
	 * 
	 * @param aNickname
	 *            Nickname
	 */
	public final void setRNickname(String aNickname)
	{
		rNickname = aNickname;
	}

	/**
	 * Gets the contact type of user.
	 * 
	 * @return Contact type
	 */
	public final int getRType()
	{
		return rType;
	}

	/**
	 * Sets the contact type for the user.
	 * 
	 * @param aType
	 *            Contact type
	 */
	public final void setRType(int aType)
	{
		rType = aType;
	}
}
