/*
 * Stand-in for the SIP softphone SDK's preferences (device-level engine, not served by any registry). The
 * engine makes one from the class that the app hands to Instance.init and lets it override defaults.
 */
package cz.dorvezo.libsoftphone;

public class Preferences {

    /** One setting with a default that a subclass may override. */
    public static final class Value {

        private String value;

        Value(String value) {
            this.value = value;
        }

        public void overrideDefault(String value) {
            this.value = value;
        }
    }

    protected final Value userAgent = new Value("libsoftphone");

    protected void overrideDefaults() {
    }
}
