package com.fenvevan.client.protocol.packet;

/**
 * <p>
 * The MXitUpdateCtcInfoResponse packet contains the response code of
 * the MXitUpdateCtcInfoRequest.
 * </p>
 * 
 * @see MXitResponse for list of response codes.
 */
public class MXitUpdateCtcInfoResponse extends MXitResponse{
	
	/**
	 * The result-code form always uses version 0. Command 5 ties this response to
	 * MXitUpdateCtcInfoRequest.
	 */
	public MXitUpdateCtcInfoResponse(int aSeqNo, int aResponseCode, String aMessage){
		super(0, aSeqNo, 5, aResponseCode, aMessage);
	}

	/**
	 * The version and sequence form takes its result from the parent defaults.
	 */
	public MXitUpdateCtcInfoResponse(int aVersion, int aSeqNo){
		super(aVersion, aSeqNo, 5);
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
	public String toString()
	{
		return 	"MXitUpdateCtcInfoResponse {" + super.toString() + "}";
	}


}
