/*
 * Stand-in for the SIP softphone SDK's DNS SRV record (device-level engine, not served by any registry).
 * The stand-in engine makes no DNS queries, so it reports none.
 */
package cz.dorvezo.libsoftphone.data;

public class DnsSrvRecord {

    public String host;
    public int port;
}
