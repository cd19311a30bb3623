/*
 * Stand-in for the SIP softphone SDK's push test result (device-level engine, not served by any registry).
 * The stand-in engine schedules no push tests, so it reports none.
 */
package cz.dorvezo.libsoftphone.data;

public enum PushTestScheduleResult {
}
