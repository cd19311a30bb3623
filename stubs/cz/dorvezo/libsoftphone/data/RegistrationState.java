/*
 * Stand-in for the SIP softphone SDK's account registration state (device-level engine, not served by any
 * registry). The stand-in engine reports None, Registering, Registered, Unregistering, NotRegistered and
 * Error; the app's switch names the rest.
 */
package cz.dorvezo.libsoftphone.data;

public enum RegistrationState {
    Registering, Registered, Unregistering, NotRegistered, Discovering, Forwarding, None, PushHandshake, Unauthorized, Error
}
