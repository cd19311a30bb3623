/*
 * Holds a client IP and a country code as plain strings, fixed at construction because the class
 * has no setters.
 */
package com.fenvevan.client.http.packet.voip.entities;

public class VoipEndpointLocation {
    private String clientIp;
    private String countryCode;
    
    public VoipEndpointLocation(String clientIp, String countryCode) {
    	this.clientIp = clientIp;
    	this.countryCode = countryCode;
    }
    
    public String getClientIp() {
        return clientIp;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
