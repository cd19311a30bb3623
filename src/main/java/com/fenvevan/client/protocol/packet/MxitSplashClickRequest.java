package com.fenvevan.client.protocol.packet;

/**
 * <p> The MxitSplashclickRequest is created with a MS which is sent as the
 * packet's ms value.
 * </p>
 */
public class MxitSplashClickRequest extends MXitRequest{

	
	/** The ms Name. */
	private String msName = null;
	
	public MxitSplashClickRequest(int aVersion, String aMsisdn, int aSession, int aSequence, String aMsName){

		//Call the parent constructor (packet command 31)
		super(aVersion, aSession, aSequence, 31, aMsisdn);

		// Stored as given and written unchanged after "ms=". This request has no CR part.
		msName = aMsName;
		
	}
	

	/**
	 * This form sets no session or sequence. The command stays 31.
	 */
	public MxitSplashClickRequest(int aVersion, String aMsisdn, String aMsName){

		//Call the parent constructor (packet command 31)
		super(aVersion, 31, aMsisdn);
		
		msName = aMsName;
		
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
		
		// The value is appended as is, with no separator or terminator. For example, "promo" gives
		// "ms=promo".
		rec.append("ms=");
		rec.append(msName);
		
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
		return "MxitSplashClickthroughRequest {" + super.toString() +"}";
	}

	/**
	 * @return returns the msName.
	 */
	public String getMsName() {
		return msName;
	}
}
