/*
 * Stand-in for the SIP softphone SDK's call data types (device-level engine, not served by any registry).
 */
package cz.dorvezo.libsoftphone.data;

public final class Call {

    private Call() {
    }

    /** What media a call asks for. The stand-in engine carries none, so voice only is all it is asked. */
    public static final class DesiredMedia {

        private DesiredMedia() {
        }

        public static DesiredMedia voiceOnly() {
            return new DesiredMedia();
        }
    }

    public enum State {
        Trying, Ringing, Busy, Established, Unauthorized, Unknown, Error, Terminated,
        IncomingTrying, IncomingRinging, IncomingAnsweredElsewhere, IncomingForwarded, IncomingIgnored, IncomingMissed,
        IncomingRejected
    }

    /** Media statistics. The stand-in engine carries no media, so it loses no packets and has no jitter. */
    public static class Statistics {

        public int jitterBufferPacketLossPercentage;
        /** In microseconds. */
        public long meteredNetworkJitter;
    }

    public static class History {

        public enum Result {
            InProgress, Answered, NotAnswered, Missed, Rejected
        }

        public Result result;

        public History(Result result) {
            this.result = result;
        }
    }

    public enum HoldState {
        Active, Held
    }

    public static class HoldStates {

        public HoldState local;
        public HoldState remote;

        public HoldStates(HoldState local, HoldState remote) {
            this.local = local;
            this.remote = remote;
        }
    }
}
