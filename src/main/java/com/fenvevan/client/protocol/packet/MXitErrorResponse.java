package com.fenvevan.client.protocol.packet;

/**
 * The MXitErrorResponse command is sent whenever an error occurred whilst processing any MXit request, which must be
 * handled appropiately.
 */
public class MXitErrorResponse extends MXitResponse {

    /**
     * Instantiates a new mxit error response.
     * 
     * @param seqNumber
     *            the seq number
     * @param cmd
     *            the command
     * @param errorCode
     *            the error code
     * @param errDesc
     *            the err desc
     */
    public MXitErrorResponse(int seqNumber, int cmd, int errorCode, String errDesc) {
        // Without an interface version, the error is built with version 0.
        super(0, seqNumber, cmd, errorCode, errDesc);
    }

    /**
     * Instantiates a new mxit error response.
     * 
     * @param interVersion
     *            the inter version
     * @param seqNumber
     *            the seq number
     * @param cmd
     *            the command
     * @param errorCode
     *            the error code
     * @param errDesc
     *            the err desc
     */
    public MXitErrorResponse(int interVersion, int seqNumber, int cmd, int errorCode, String errDesc) {
        // The command number is passed in rather than fixed, so this one class can report an error
        // for any command.
        super(interVersion, seqNumber, cmd, errorCode, errDesc);
    }

    /**
     * Instantiates a new mxit error response.
     * 
     * @param seqNumber
     *            the seq number
     * @param cmd
     *            the command
     */
    public MXitErrorResponse(int seqNumber, int cmd) {
        // This form passes no error code or description to the parent.
        super(0, seqNumber, cmd);
    }

    @Override
    protected void getRecords(StringBuilder builder) {
        // No payload records for this response
    }
}
