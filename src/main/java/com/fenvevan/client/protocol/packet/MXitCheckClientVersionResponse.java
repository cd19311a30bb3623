package com.fenvevan.client.protocol.packet;

/**
 * The MXitCheckClientVersionResponse command is only sent in response to the {@link MXitCheckClientVersionRequest}
 * command. If the client sends the command to check for an available update, this response will contain the necessary
 * fields needed for the client to let the user know if there is an update and how to download it.
 */
public class MXitCheckClientVersionResponse extends MXitResponse {

    private String clientVersion;
    private String updateUrl;
    private String releaseNotes;
    private boolean updateAvailable;

    /**
     * Instantiates a new MXit check client version response.
     * 
     * @param interVersion
     *            the inter version
     * @param seqNo
     *            the seq no
     * @param errorCode
     *            the error code
     * @param errorDesc
     *            the error desc
     */
    public MXitCheckClientVersionResponse(int interVersion, int seqNo, int errorCode, String errorDesc) {
        super(interVersion, seqNo, 64, errorCode, errorDesc);
    }

    /**
     * Instantiates a new MXit check client version response.
     * 
     * @param interVersion
     *            the inter version
     * @param seqNo
     *            the seq no
     */
    public MXitCheckClientVersionResponse(int interVersion, int seqNo) {
        super(interVersion, seqNo, 64);
    }

    /**
     * Instantiates a new MXit check client version response.
     * 
     * @param seqNo
     *            the seq no
     * @param errorCode
     *            the error code
     * @param errorDesc
     *            the error desc
     */
    public MXitCheckClientVersionResponse(int seqNo, int errorCode, String errorDesc) {
        super(0, seqNo, 64, errorCode, errorDesc);
    }

    /**
     * Instantiates a new MXit check client version response.
     * 
     * @param seqNo
     *            the seq no
     */
    public MXitCheckClientVersionResponse(int seqNo) {
        super(0, seqNo, 64);
    }

    @Override
    protected void getRecords(StringBuilder builder) {
        builder.append((this.updateAvailable ? "1" : "0")).append('\u0001');
        builder.append(this.clientVersion).append('\u0001');
        builder.append(this.updateUrl).append('\u0001');
        builder.append(this.releaseNotes).append('\u0001');
    }

    /**
     * Gets the client version.
     * 
     * @return the client version
     */
    public String getClientVersion() {
        return this.clientVersion;
    }

    /**
     * Sets the client version.
     * 
     * @param clientVersion
     *            the new client version
     */
    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    /**
     * Gets the update url.
     * 
     * @return the update url
     */
    public String getUpdateUrl() {
        return this.updateUrl;
    }

    /**
     * Sets the update url.
     * 
     * @param updateUrl
     *            the new update url
     */
    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    /**
     * Gets the release notes.
     * 
     * @return the release notes
     */
    public String getReleaseNotes() {
        return this.releaseNotes;
    }

    /**
     * Sets the release notes.
     * 
     * @param releaseNotes
     *            the new release notes
     */
    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    /**
     * Checks if is update available.
     * 
     * @return the update available
     */
    public boolean isUpdateAvailable() {
        return this.updateAvailable;
    }

    /**
     * Sets the update available.
     * 
     * @param updateAvailable
     *            the new update available
     */
    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MXitCheckClientVersionResponse");
        builder.append(" [clientVersion=[").append(this.clientVersion).append("]");
        builder.append(", updateUrl=[").append(this.updateUrl).append("]");
        builder.append(", releaseNotes=[").append(this.releaseNotes).append("]");
        builder.append(", updateAvailable=[").append(this.updateAvailable).append("]");
        return builder.toString();
    }
}
