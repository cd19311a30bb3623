/*
 * Records one device endpoint: its identity strings, its location, and its SIP and TURN server
 * details. Every field is set only by the fourteen-argument constructor and is read back through
 * getters, since the class has no setters.
 */
package com.fenvevan.client.http.packet.voip.entities;

public class VoipEndpoint {
    private String device;
    private String imei;
    private String imsi;
    private VoipEndpointLocation location;
    private String name;
    private String os;
    private String sipPassword;
    private String sipServerAddress;
    /**
     * Ports are kept as strings, so callers parse them themselves, and no range check is made
     * here.
     */
    private String sipServerPort;
    /**
     * ttl and expiryTimestamp are stored as given, with no check that one agrees with the other.
     */
    private int ttl;
    private long expiryTimestamp;
    private String turnServerPassword;
    private String turnServerAddress;
    private String turnServerPort;
    
    /**
     * Arguments come in field order, with ttl as an int and then expiryTimestamp as a long between
     * the SIP and TURN groups. None are checked, so null or empty values pass straight through to
     * the getters.
     */
    public VoipEndpoint(String device, String imei, String imsi, VoipEndpointLocation location, String name, String os, String sipPassword, String sipServerAddress, String sipServerPort, int ttl, long expiryTimestamp, String turnServerPassword, String turnServerAddress, String turnServerPort) {
    	this.device = device;
    	this.imei = imei;
    	this.imsi = imsi;
    	this.location = location;
    	this.name = name;
    	this.os = os;
    	this.sipPassword = sipPassword;
    	this.sipServerAddress = sipServerAddress;
    	this.sipServerPort = sipServerPort;
    	this.ttl = ttl;
    	this.expiryTimestamp = expiryTimestamp;
    	this.turnServerPassword = turnServerPassword;
    	this.turnServerAddress = turnServerAddress;
    	this.turnServerPort = turnServerPort;
    }
    
    public String getDevice() {
        return device;
    }
    
    public long getExpiryTimestamp() {
    	return expiryTimestamp;
    }
    
    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }

    public VoipEndpointLocation getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }
    
    public String getOs() {
    	return os;
    }
    
    public String getSipPassword() {
        return sipPassword;
    }
    
    public String getSipServerAddress() {
        return sipServerAddress;
    }
    
    public String getSipServerPort() {
        return sipServerPort;
    }

	public int getTtl() {
		return ttl;
	}
	
	public String getTurnServerAddress() {
		return turnServerAddress;
	}
	
	public String getTurnServerPassword() {
		return turnServerPassword;
	}
	
	public String getTurnServerPort() {
		return turnServerPort;
	}
}
