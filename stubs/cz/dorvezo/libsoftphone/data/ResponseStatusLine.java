/*
 * Stand-in for the SIP softphone SDK's SIP response status line (device-level engine, not served by any
 * registry).
 */
package cz.dorvezo.libsoftphone.data;

public class ResponseStatusLine {

    public int code;
    public String phrase;

    public ResponseStatusLine() {
    }

    public ResponseStatusLine(int code, String phrase) {
        this.code = code;
        this.phrase = phrase;
    }
}
