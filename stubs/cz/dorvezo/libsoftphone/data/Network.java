/*
 * Stand-in for the SIP softphone SDK's network description (device-level engine, not served by any
 * registry). The stand-in engine watches no network, so it reports none.
 */
package cz.dorvezo.libsoftphone.data;

public class Network {
}
