/*
 * Stand-in for the SIP softphone SDK's audio route (device-level engine, not served by any registry).
 */
package cz.dorvezo.libsoftphone.data;

public enum AudioRoute {
    Receiver, Speaker, BluetoothSCO
}
