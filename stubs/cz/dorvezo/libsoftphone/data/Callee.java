/*
 * Stand-in for the SIP softphone SDK's call party (device-level engine, not served by any registry): a SIP
 * address. toString() gives it as scheme:user@host.
 */
package cz.dorvezo.libsoftphone.data;

public class Callee {

    private final String user;
    private final String host;

    public Callee(String user, String host) {
        this.user = user;
        this.host = host;
    }

    /** Reads "user", "user@host" or "sip:user@host"; a bare user is at the given host. */
    public static Callee parse(String address, String defaultHost) {
        String rest = address.startsWith("sip:") ? address.substring(4) : address;
        int at = rest.indexOf('@');
        return at < 0 ? new Callee(rest, defaultHost) : new Callee(rest.substring(0, at), rest.substring(at + 1));
    }

    public String getUser() {
        return user;
    }

    public String getHost() {
        return host;
    }

    public String humanReadable() {
        return user;
    }

    @Override
    public String toString() {
        return "sip:" + user + "@" + host;
    }
}
