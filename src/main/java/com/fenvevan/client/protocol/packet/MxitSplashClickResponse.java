package com.fenvevan.client.protocol.packet;

/**
 * This packet is used for a response to a MxitSplashclickRequest. 
 */

public class MxitSplashClickResponse extends MXitResponse{
	
	/**
	 * <p>
	 * Create a MxitSplashClickResponse using the version and sequence
	 * </p>
	 * 
	 * @param aVersion Version of packet
	 * @param aSeqNo Sequence number of packet
	 */
	public MxitSplashClickResponse(int aVersion, int aSeqNo) {

		// Command 31 matches MxitSplashClickRequest. This is the only constructor that takes the
		// caller's version.
		super(aVersion, aSeqNo, 31);

	}

	/**
	 * <p>
	 * Create a MxitSplashClickResponse using a sequence number, error code and
	 * description
	 * </p>
	 * 
	 * @param aSeqNo Sequence number of packet
	 * @param aResultCode Error code of packet
	 * @param aDesc describes any error with packet
	 */
	public MxitSplashClickResponse(int aSeqNo, int aResultCode, String aDesc) {

		//Call parent constructor (packet command 31)
		super(0, aSeqNo, 31, aResultCode, aDesc);

	}

	/**
	 * Not Used
	 */
	@Override
	protected void getRecords(StringBuilder rec) {
	}
	
	/**
	 * Used to display the packet in a readable format.
	 * @see java.lang.Object#toString()
	 * 
	 * @return String of contents of packet
	 */
	@Override
	public String toString() {
		return "MxitSplashClickResponse {" + super.toString() + "}";
	}

}
