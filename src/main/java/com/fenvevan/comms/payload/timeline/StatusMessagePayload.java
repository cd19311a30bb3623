/*
 * Holds a status message and exposes it through a read-only getter.
 */
package com.fenvevan.comms.payload.timeline;

public class StatusMessagePayload {

    private String StatusMessage;

    public String getStatusMessage(){
        return this.StatusMessage;
    }

}
