package com.fenvevan.client.protocol.packet;

/**
 * <p> The MXitUpdateCtcInfoRequest is used to update Contact Details:
 * the contact's group, msisdn and nickname.
 * </p>
 */
public class MXitUpdateCtcInfoRequest extends MXitRequest {

	/** The msGroup. */
	private String msGroup = "";
	
	/** The msMsisdn. */
	private String msMsisdn = "";
	
	/** The msNickName. */
	private String msNickName = "";


	/**
	 *
	 * <p> The constructor is used to create a MXitUpdateCtcInfoRequest packet 
	 * </p>
	 *
	 * @param aVersion mxit version.
	 * @param aMsisdn users msisdn.
	 * @param aSession session to track packet requests.
	 * @param aSequence sequence to track packet requests.
	 * @param aMsGroup contacts group.
	 * @param aMsMsisdn contacts msisdn.
	 * @param aMsNickName contacts nickname.
	 */
	public MXitUpdateCtcInfoRequest(int aVersion, String aMsisdn, int aSession, int aSequence, String aMsGroup, String aMsMsisdn, String aMsNickName) {
		//Call the parent constructor (packet command 5)
		super(aVersion, aSession, aSequence, 5, aMsisdn);
		
		// The three contact fields are stored as given, so a null replaces the empty-string
		// defaults.
		msGroup = aMsGroup;
		msMsisdn = aMsMsisdn;
		msNickName = aMsNickName;
			
	}

	/**
	 *
	 * <p> The constructor is used to create a MXitUpdateCtcInfoRequest packet 
	 * </p>
	 *
	 * @param aVersion mxit version.
	 * @param aMsisdn users msisdn.
	 * @param aMsGroup contacts group.
	 * @param aMsMsisdn contacts msisdn.
	 * @param aMsNickName contacts nickname.
	 */
	public MXitUpdateCtcInfoRequest(int aVersion, String aMsisdn, String aMsGroup, String aMsMsisdn, String aMsNickName) {
			
		//Call the parent constructor (packet command 5)
		super(aVersion, 5, aMsisdn);

		// This form sets no session or sequence; command 5 is the same as in the other
		// constructor.
		msGroup = aMsGroup;
		msMsisdn = aMsMsisdn;
		msNickName = aMsNickName;
			
	}
	
	
	/**
	 * Get CR - no value for packet.
	 * 
	 * @param rec the record string
	 */
	@Override
	protected void getCr(StringBuilder rec){
		//No record for this packet
	}
	
	/**
	 * Get MS - the specific details of this packet.
	 * 
	 * @param rec the record string
	 */
	@Override
	protected void getMs(StringBuilder rec) {
		
		// Group, msisdn and nickname are joined by the \1 separator with none after the last
		// field. For example, "Friends", "bob", "Bobby" give "ms=Friends\1bob\1Bobby". Unlike
		// RosterItem, no field is replaced with "" when null.
		rec.append("ms=");
		rec.append(msGroup);
		rec.append('\01');
		rec.append(msMsisdn);
		rec.append('\01');
		rec.append(msNickName);
	}
	
	/**
	 * Used to display the packet in a readable format.
	 * @see java.lang.Object#toString()
	 *
	 * @return String of contents of packet
	 */
	@Override
	public String toString()
	{
		return "MXitUpdateCtcInfoRequest {" + super.toString() + 
				" msGroup=[" + msGroup + 
				"] msMsisdn=[" + msMsisdn + 
				"] msNickName=[" + msNickName + "]}";
	}
	
	/**
	 * @return returns the contact Group.
	 */
	public String getMsGroup() {
		return msGroup;
	}

	/**
	 * @return returns the contact msisdn.
	 */
	public String getMsMsisdn() {
		return msMsisdn;
	}

	/**
	 * @return returns the contact nickname.
	 */
	public String getMsNickName() {
		return msNickName;
	}
}
