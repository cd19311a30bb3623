/*
 * Holds an avatar id and exposes it through a read-only getter.
 */
package com.fenvevan.comms.payload.timeline;

public class AvatarUpdatePayload {

    private String AvatarId;

    public String getAvatarId() {
        return AvatarId;
    }

}
