/*
 * Stand-in for Fabric's Kit, the base of its SDK parts (Crashlytics), which no registry serves.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
