package com.fenvevan.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 *
 * Provide as expression for a message with a bundle attached.
 *
 */
public class MxHandler extends Handler {

    /**
     * Created lazily on the first put and never cleared. The same Bundle is set on every later
     * message, so earlier values ride along.
     */
    private Bundle bundle;

    public MxHandler() {
        super();
    }

    public MxHandler(Looper looper) {
        super(looper);
    }

    /**
     * If this handler has a bundle, we will attach it to the given message.
     *
     * @param msg
     */
    public void attachedSend(Message msg) {
        // Until something has been put, messages go out with no data bundle.
        if (hasBundle()) {
            msg.setData(getBundle());
        }
        sendMessage(msg);
    }

    private Bundle getBundle() {
        // Creates the bundle on first use; hasBundle reads the field directly so that checking
        // does not create one.
        return bundle == null ? bundle = new Bundle(): bundle;
    }

    private boolean hasBundle() {
        return this.bundle != null;
    }

    /**
     * Put key value pair into the current bundles contents.
     *
     * @param key
     * @param value
     */
    public void putBoolean(String key, boolean value) {
        getBundle().putBoolean(key, value);
    }

    /**
     * Put key value pair into the current bundles contents.
     *
     * @param key
     * @param value
     */
    public void putString(String key, String value) {
        getBundle().putString(key, value);
    }

    /**
     * Put key value pair into the current bundles contents.
     *
     * @param key
     * @param value
     */
    public void putStringArray(String key, String[] value) {
        getBundle().putStringArray(key, value);
    }

    /**
     * Sends a message with what set to 0.
     */
    public void sendMessage(){
        attachedSend(obtainMessage());
    }

    public void sendMessage(int what) {
        attachedSend(obtainMessage(what));
    }
}
