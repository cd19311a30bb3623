/*
 * Pairs GenericPacket requests and responses by match id, which FutureMatcher also uses as the
 * lookup key. A response with result code SUCCESS completes the future with that response. Any
 * other code fails the future with the code as its reason, which requires the future to be a
 * GenericFuture.
 */
package com.fenvevan.comms.future;

import com.fenvevan.client.socket.packet.GenericPacket;

public class GenericPacketMatcher<T extends GenericPacket, E extends GenericPacket> implements
        FutureMatcher.Matcher<T, E, Long> {

    @Override
    public boolean match(T request, E response) {
        boolean match = false;
        if (request != null && response != null)
            match = request.getMatchId() == response.getMatchId();
        return match;
    }

    @Override
    public Long getKey(E response) {
        // A null response gives the key -1.
        return response == null ? -1L : response.getMatchId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setResponse(TimedFuture<T, E, Long> future, E response) {

        if (response.getResultCode() == GenericFuture.SUCCESS) {
            future.success(response);
        } else {
            ((GenericFuture)future).fail(response.getResultCode());
        }

    }

}
