package com.fenvevan.client.protocol.packet;

/**
 * The MXitUpdateMxitIdResponse packet contains the response code of the MXitUpdateMxitIdRequest
 * packet.
 * 
 * @see MXitResponse for a list of response codes
 */
public class MXitUpdateMxitIdResponse extends MXitResponse{
	
	/**
	 * Version is always 0 here. Command 16 must match MXitUpdateMxitIdRequest for the response to
	 * pair with it.
	 */
	public MXitUpdateMxitIdResponse(int aSeqNo, int aResultCode, String aDesc){
		//Call Parent Constructor (packet command 16)
		super(0, aSeqNo, 16, aResultCode, aDesc);
	}

	/**
	 * Not Used
	 */
	@Override
	protected void getRecords(StringBuilder rec) {
	}

	/**
	 * The toString method will print out the information contained within the packet.
	 * @see java.lang.Object#toString()
	 * 
	 */
	@Override
	public String toString() {
		return	"MXitUpdateMxitIdResponse {" + super.toString() + "}";
	}

}
