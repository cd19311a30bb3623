package com.fenvevan.comms.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.fenvevan.util.LogUtils;

/**
 * Receives the broadcasts of one event id (see {@link Event}) and hands each to its listener.
 */
public class EventHandler extends BroadcastReceiver {

    private final String filter;
    private final BroadcastEventListener listener;

    public EventHandler(String filter, BroadcastEventListener listener) {
        this.filter = filter;
        this.listener = listener;
    }

    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter(filter);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter);
        }
    }

    /** Stops the events; a handler that is not registered is left alone. */
    public void unregister(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            LogUtils.w("Event handler for " + filter + " was not registered");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onEvent(intent.getAction(), intent.getExtras());
        }
    }
}
