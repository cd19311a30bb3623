package com.fenvevan.client.protocol.client;

/**
 * Settings of one stand-alone Client: account, server address and the values sent on login and
 * register.
 */
public class ClientConfig {

	String msisdn;
	String password;
	String clientId;
	String fullname;
	String dateOfBirth;
	boolean male;
	String locale;
	String distributionCode;
	String dialCode;
	long features;
	private int protocolVersion;
	private String serverAddress;
	private int serverPort;

	public ClientConfig() {
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * The client version string sent in login and register ("E-major.minor.0-Y-java"), made
	 * from the protocol version so that the server reads the same version back from it.
	 */
	public String getVersionString() {
		return "E-" + (protocolVersion / 10) + "." + (protocolVersion % 10) + ".0-Y-java";
	}

	public String getDistributionCode() {
		return distributionCode;
	}

	public void setDistributionCode(String distributionCode) {
		this.distributionCode = distributionCode;
	}

	public long getFeatures() {
		return features;
	}

	public String getDialCode() {
		return dialCode;
	}

	public String getLocale() {
		return locale;
	}
}
