/*
 * Tracks whether Bluetooth SCO audio can be used and whether a headset is present, and starts or
 * stops SCO through the voice unit's AudioManager. getAvailable works out availability and sets
 * mPresent, and isAvailable caches that result in mAvailable. The inner Receiver is registered as
 * soon as a BluetoothSCO is constructed. It then updates both flags from SCO-state,
 * device-connection and adapter on/off broadcasts. It also tells the voice unit when SCO connects
 * and starts SCO itself when a known headset connects while SCO is the desired route.
 */
package cz.dorvezo.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.lang.reflect.Method;
import java.util.Collection;

public final class BluetoothSCO {

    public static final String TAG = "Bluetooth SCO";

    // Device classes treated as bluetooth headsets.
    private static int[] sSupportedClasses = { 0x420, 0x408, 0x404 };

    /**
     * Broadcast action for SCO audio state: API level 14 and later use the newer action name,
     * older releases the earlier one.
     */
    public static final String ACTION_SCO_AUDIO_STATE_UPDATED = Build.VERSION.SDK_INT >= 14
            ? "android.media.ACTION_SCO_AUDIO_STATE_UPDATED"
            : "android.media.SCO_AUDIO_STATE_CHANGED";

    private final VoiceUnit mVoiceUnit;
    private boolean mActive = false;
    /**
     * Read through isHeadsetConnected, which hides it while SCO is unavailable.
     */
    private boolean mPresent = false;
    private BluetoothAdapter mAdapter;
    private final Receiver mReceiver = new Receiver();
    /**
     * Null until the first isAvailable call; after that it holds the cached result, which the
     * receiver overwrites on headset connect and adapter on/off.
     */
    private Boolean mAvailable;

    public BluetoothSCO(VoiceUnit voiceUnit) {
        mVoiceUnit = voiceUnit;
    }

    /**
     * Returns false when there is no adapter or the platform can't use SCO outside a call.
     * Otherwise it returns true, even with no headset, and sets mPresent as a side effect.
     */
    private boolean getAvailable() {

        BluetoothAdapter ba = getAdapter();

        if (ba == null) {
            AndroidUtil.log(TAG, "No Bluetooth adapter");
            return false;
        }
        if (mVoiceUnit.getAudioManager() == null
                || !mVoiceUnit.getAudioManager().isBluetoothScoAvailableOffCall()) {
            AndroidUtil.log(TAG, "Not supported by the platform");
            return false;
        }

        if (isAlreadyConnected()) {
            AndroidUtil.log(TAG, "A headset is already connected");
            mPresent = true;
        } else {
            try {
                // Asks for the headset profile's connection state through reflection and treats
                // the value 2 as present. Any Throwable, including the method not existing, falls
                // through to the bonded-device scan.
                Method method = mAdapter.getClass().getMethod("getProfileConnectionState",
                        int.class);
                mPresent = ((Integer) method.invoke(mAdapter, BluetoothProfile.HEADSET))
                        .byteValue() == 0x2;
            } catch (Throwable t) {
                if (mAdapter == null) {
                    return false;
                }
                // Fallback: a headset counts as present if any bonded device has a class in
                // sSupportedClasses, connected or not. The two breaks stop both loops at the first
                // match.
                Collection<BluetoothDevice> devices = mAdapter.getBondedDevices();
                for (BluetoothDevice device : devices) {
                    BluetoothClass cls = device.getBluetoothClass();
                    if (cls != null) {
                        int devCls = cls.getDeviceClass();
                        for (int supported : sSupportedClasses) {
                            if (devCls == supported) {
                                mPresent = true;
                                break;
                            }
                        }
                        if (mPresent) {
                            break;
                        }
                    }
                }
            }
        }

        AndroidUtil.log(TAG, "Ready to be used, headset is " + (mPresent ? "" : "not ")
                + "present");
        return true;
    }

    /**
     * Computes availability only once; later calls return the cache, which changes only when the
     * receiver writes mAvailable.
     */
    public boolean isAvailable() {
        if (mAvailable == null) {
            mAvailable = getAvailable();
        }
        return mAvailable;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Example: if getAvailable returned false, this stays false even after an ACL connect sets
     * mPresent to true.
     */
    public boolean isHeadsetConnected() {
        if (!isAvailable()) {
            return false;
        }
        return mPresent;
    }

    /**
     * Requires a non-null audio manager. Stopping first ends any earlier SCO link, and mActive
     * turns true only if startBluetoothSco doesn't throw; a RuntimeException is just logged.
     */
    public void start() {
        // Stop any previous SCO connection before starting a new one.
        mVoiceUnit.getAudioManager().stopBluetoothSco();
        try {
            mVoiceUnit.getAudioManager().startBluetoothSco();
            mActive = true;
        } catch (RuntimeException e) {
            // Failing to start SCO is only logged.
            AndroidUtil.log(TAG, "Error strating SCO: " + e);
        }
    }

    public void stop() {
        mVoiceUnit.getAudioManager().stopBluetoothSco();
        mActive = false;
    }

    /**
     * Fetches the default adapter through AndroidUtil.runAsMainThread and caches it. On devices
     * without Bluetooth it stays null, so each call looks it up again.
     */
    public BluetoothAdapter getAdapter() {
        if (mAdapter == null) {
            AndroidUtil.runAsMainThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter = BluetoothAdapter.getDefaultAdapter();
                }
            });
        }
        return mAdapter;
    }

    public boolean isAlreadyConnected() {
        // Registering a null receiver returns the last sticky SCO state broadcast without
        // subscribing to later ones.
        Intent intent = AndroidUtil.getApplicationContext().registerReceiver(null,
                new IntentFilter(ACTION_SCO_AUDIO_STATE_UPDATED));

        // No sticky broadcast leaves MIN_VALUE; only state 1, which the receiver logs as
        // connected, returns true.
        int state = Integer.MIN_VALUE;
        if (intent != null) {
            state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
        }

        return state == 1;
    }

    /**
     * Runs when SCO reports connected: marks the headset present and lets the voice unit react to
     * the route change.
     */
    protected void onConnected() {
        mPresent = true;
        mVoiceUnit.onRouteChanged();
    }

    /**
     * Registers itself with the application context in its constructor, so it receives the four
     * actions from the moment BluetoothSCO's field initialiser creates it.
     */
    public class Receiver extends BroadcastReceiver {

        public Receiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_SCO_AUDIO_STATE_UPDATED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            AndroidUtil.getApplicationContext().registerReceiver(this, filter);
        }

        /**
         * This method is called when the BroadcastReceiver is receiving an
         * Intent broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInitialStickyBroadcast()) {
                // Ignore sticky intents carrying an old state.
                return;
            }

            String action = intent.getAction();
            if (action.equals(ACTION_SCO_AUDIO_STATE_UPDATED)) {
                int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                switch (state) {
                    case 0:
                        // disconnected
                        AndroidUtil.log(TAG, "Disconnected from the headset");
                        break;
                    case 1:
                        AndroidUtil.log(TAG, "Connected to a headset");
                        onConnected();
                        break;
                    case 2:
                        AndroidUtil.log(TAG, "Connecting to the headset...");
                        break;
                    case -1:
                        AndroidUtil.log(TAG, "Failed to connect to the headset");
                        break;
                    default:
                        AndroidUtil.log(TAG, "Unknown state " + state);
                        break;
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)
                    || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // Connection events from devices with no Bluetooth class, or a class not in
                // sSupportedClasses, are ignored.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return; // No device, no problem...
                }

                BluetoothClass cls = device.getBluetoothClass();
                if (cls == null) {
                    return;
                }
                int devCls = cls.getDeviceClass();
                for (int supported : sSupportedClasses) {
                    if (devCls == supported) {
                        // Only react if we do know this device type
                        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                            AndroidUtil.log(TAG, "New headset connected");
                            // Availability is recomputed before mPresent is forced true, so
                            // whatever getAvailable found for presence is overridden.
                            mAvailable = getAvailable();
                            mPresent = true;
                            // SCO starts automatically only when the desired route is Bluetooth
                            // SCO; start runs 100 ms later on AndroidUtil.handler rather than
                            // inside onReceive.
                            if (mVoiceUnit.getDesiredRoute() == AudioRoute.BluetoothSCO) {
                                // Start SCO after a short delay
                                AndroidUtil.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        start();
                                    }
                                }, 100);
                            }
                        } else {
                            AndroidUtil.log(TAG, "Headset disconnected");
                            mPresent = false;
                        }
                        return;
                    }
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra defaults to 0, which matches neither case, and intermediate
                // states are ignored. Setting mAvailable false means isAvailable won't re-check
                // until Bluetooth turns on or a headset connects.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    case BluetoothAdapter.STATE_OFF:
                        AndroidUtil.log(TAG, "Bluetooth disabled");
                        mPresent = false;
                        mAvailable = false;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        AndroidUtil.log(TAG, "Bluetooth enabled");
                        mAvailable = getAvailable();
                        break;
                }
            } else {
                AndroidUtil.log(TAG, "Unknown action " + action);
            }
        }
    }
}
