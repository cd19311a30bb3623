package com.fenvevan.client.protocol.packet;

/**
 * <p>
 * The MxitUpdateMxitIdRequest packet is sent by the client to the server
 * as a request to update the user's Mxit ID.
 * </p>
 * 
 * The server will respond with a MXitUpdateMxitIdResponse.
 */
public class MXitUpdateMxitIdRequest extends MXitRequest{

	/** The New mxitId. */
	private String newMxitId;
	
	/**
	 *
	 * <p> The constructor is used to create a MXitUpdateMxitIdRequest packet 
	 * </p>
	 *
	 * @param aVersion mxit version.
	 * @param aMsisdn users msisdn.
	 * @param aNewMxitId users new mxit Id.
	 */
	public MXitUpdateMxitIdRequest(int aVersion, String aMsisdn, String aNewMxitId) {
		// Call Parent constructor (packet command 16)
		super(aVersion, 16, aMsisdn);
		// Stored as given. getMs writes it as the whole MS value.
		newMxitId = aNewMxitId;
	}

	/**
	 * Get CR - no value for packet.
	 * 
	 * @param rec the record string
	 */
	@Override
	protected void getCr(StringBuilder rec) {
	}

	/**
	 * Get MS - the specific details of this packet.
	 * 
	 * @param rec the record string
	 */
	@Override
	protected void getMs(StringBuilder rec) {
		// A single value follows "ms=" with no separator. For example, a new ID "bob2" gives
		// "ms=bob2".
		rec.append("ms=");
		rec.append(newMxitId);
	}

	/**
	 * @return users new Mxit Id.
	 */
	public String getNewMxitId() {
		return newMxitId;
	}

	/**
	 * Used to display the packet in a readable format.
	 * @see java.lang.Object#toString()
	 *
	 * @return String of contents of packet
	 */
	@Override
	public String toString() {
		return 	"MXitUpdateMxitId {" + super.toString() + 
		
		 		" newMxitId=[" + newMxitId + "] }";
	}
}
