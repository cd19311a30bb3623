package com.fenvevan.client.protocol.packet;

public class MxitSetMoodResponse extends MXitResponse{
	
	/**
	 * <p>
	 * Create a MxitSetMoodResponse using a sequence number, error code and description
	 * </p>
	 * 
	 * @param aSeqNo In sequence number of packet
	 * @param aResultCode Error code of packet
	 * @param aDesc describes any error with packet
	 */
	public MxitSetMoodResponse(int aSeqNo, int aResultCode, String aDesc) {
		//Call parent constructor (packet command 41)
		super(0, aSeqNo, 41, aResultCode, aDesc);
	}

	/**
	 * <p>
	 * Create a MxitSetMoodResponse using the version and sequence
	 * </p>
	 * 
	 * @param aVersion Version of packet
	 * @param aSeqNo Sequence number of packet
	 * 
	 * @throws IllegalArgumentException if the version is below 51
	 * 
	 */
	public MxitSetMoodResponse(int aVersion, int aSeqNo) {
		//Call parent constructor (packet command 41)
		super(aVersion, aSeqNo, 41);
		
		//Check the version
		if (aVersion < 51)
			throw new IllegalArgumentException("Version not support for this packet");
	}

	/**
	 * Not Used
	 * 
	 * @see com.fenvevan.client.protocol.packet.MXitResponse#getRecords()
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
		return "MxitSetMoodResponse {" + super.toString() + "}";
	}
}
