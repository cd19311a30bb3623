/*
 * Rings for an incoming call by playing a looping tone and vibrating in cycles, following the
 * device ringer mode, ring volume and vibrate setting. Tone playback runs on its own
 * HandlerThread: RingWorkerHandler posts itself a message every 100 ms, restarts the tone whenever
 * it has finished, and stops once its stop flag is set. Vibration runs on a separate
 * VibratorThread until that thread is interrupted. startRinging installs a tone (the bundled sound
 * registered in the media store, or else the default ringtone) before starting either loop,
 * updateRingerMode re-applies a changed mode while ringing, and stopRinging ends both loops; all
 * three lock the Ringer instance.
 */
package com.fenvevan.api;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;

import com.fenvevan.R;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;

import java.io.File;

public class Ringer
{

    private static final String TAG = "Ringer";

    /**
     * One vibrator cycle calls vibrate for VIBRATE_MS and then sleeps VIBRATE_MS + PAUSE_MS, so
     * with 1000 and 1000 the device buzzes 1 s and is still for 1 s.
     */
    private static final int VIBRATE_MS = 1000;
    private static final int PAUSE_MS = 1000;

    Context         context;

    Vibrator        mVibrator;
    /**
     * Non-null only while vibration runs; isRinging reads it, and it keeps startRinging and
     * updateRingerMode from starting a second thread.
     */
    VibratorThread  mVibratorThread;

    private RingWorkerHandler  ringerWorker;
    HandlerThread   mRingerThread;

    /**
     * Media store URI of the bundled tone's latest insert, or null if the insert returned null.
     */
    private Uri ringtoneUri;


    public Ringer(Context aContext)
    {
        this.context = aContext;

        mVibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);

        mRingerThread = new HandlerThread("RingerThread");
        mRingerThread.start();
        // The thread is started first because getLooper blocks until the started thread has
        // created its looper.
        ringerWorker = new RingWorkerHandler(mRingerThread.getLooper());
    }

    /**
     * Chooses a tone, then decides from the ringer mode whether to vibrate, play, both or neither;
     * silent mode does neither but still installs the tone.
     */
    public void startRinging()
    {
        synchronized(this)
        {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            Ringtone ringtone = getMxitRingtone();
            
            // Fall back to default ring tone if there was an error obtaining the custom Mxit ringtone
            if (ringtone == null) {
                ringtone = getDefaultRingtone();
            }

            // Stops any previous tone and clears the worker's stop flag, so an earlier stopRinging
            // does not end this ringing.
            ringerWorker.setRingtone(ringtone);

            int ringerMode = audioManager.getRingerMode();

            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                Log.d(TAG, "Silent mode - no ringing will be played");
            } else {
                int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
                // Vibration starts when the vibrate setting is on or the mode is vibrate, and only
                // if no vibrator thread exists yet.
                if ((mVibratorThread == null) &&
                        ((vibrateSetting == AudioManager.VIBRATE_SETTING_ON) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE))) {
                    mVibratorThread = new VibratorThread();
                    mVibratorThread.start();
                }

                // Vibrate mode or a ring volume of zero leaves vibration, if any, as the only
                // signal.
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE || audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) {
                    Log.d(TAG, "Vibrate / no volume mode - no ringing will be played");
                } else if (ringtone == null) {
                    Log.d(TAG, "No ringtone available - skipping");
                } else {
                    // Posts the first message of the worker's playback loop.
                    ringerWorker.startRinging(audioManager);
                }
            }
        }
    }

    public boolean isRinging()
    {
        // Reports true while the worker still holds a tone without a stop flag, or while the
        // vibrator thread reference is set; right after stopRinging this is false even though the
        // tone may keep sounding until the next 100 ms tick.
        return ((!ringerWorker.isStopped()) || (mVibratorThread != null));
    }

    public void stopRinging()
    {
        synchronized (this)
        {
            stopVibrator();
            stopRingerWorker();
            
        }
    }

    private void stopRingerWorker()
    {
        // Only sets the flag; the tone is actually stopped on the ringer thread when the next
        // queued message is handled.
        ringerWorker.setStopFlag();
    }

    private void stopVibrator()
    {
        if (mVibratorThread != null)
        {
            // The interrupt breaks the thread out of sleep, and its finally block cancels the
            // current buzz.
            mVibratorThread.interrupt();

            try
            {
                // Waits at most 250 ms for the thread to end; an interrupt during the wait is
                // ignored and the reference is cleared regardless.
                mVibratorThread.join(250);
            }
            catch (InterruptedException e1)
            {
            }

            mVibratorThread = null;
        }
    }

    /**
     * Re-checks the ringer mode while a call rings: silent stops everything, vibrate or zero
     * volume stops only the tone, and otherwise playback is resumed. Vibration, once started, is
     * not stopped here unless the mode is silent.
     */
    public void updateRingerMode()
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        synchronized (this)
        {
            int ringerMode = audioManager.getRingerMode();

            if (ringerMode == AudioManager.RINGER_MODE_SILENT)
            {
                // The lock on this is reentrant, so calling stopRinging inside it does not block.
                stopRinging();
            }
            else
            {
                int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
                if ((mVibratorThread == null) &&
                        ((vibrateSetting == AudioManager.VIBRATE_SETTING_ON) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)))
                {
                    mVibratorThread = new VibratorThread();
                    mVibratorThread.start();
                }

                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE || audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0)
                {
                    stopRingerWorker();
                }
                else
                {
                    // Posts a message only if the worker still holds a tone; after a stop has been
                    // handled the tone is null and this does nothing until startRinging installs a
                    // new one.
                    ringerWorker.startRinging(audioManager);
                }
            }
        }
    }
    
    /**
     * Copies a raw resource to a file, registers that file in the media store as a ringtone and
     * returns a Ringtone for the new entry. It returns null if the file is null, the insert
     * returns null or any step throws, which makes startRinging fall back to the default ringtone.
     */
    private Ringtone getMxitRingtone() {

        Ringtone mxitRingtone = null;

        try {

            // MXit custom tone
            File mxitRingtoneSoundFile = FileUtils.getOrCreateSoundFileFromRawResource(context, R.raw.cellphone_ring_basic, "cellphone_ring_basic.mp3");
            if (mxitRingtoneSoundFile != null) {
                //add it to the media store

                // Put file metadata in content values
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DATA, mxitRingtoneSoundFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, "cellphone_ring_basic");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.MediaColumns.SIZE, mxitRingtoneSoundFile.length());
                values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                
                // Delete any existing entry for this file before inserting the new values.
                
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(mxitRingtoneSoundFile.getAbsolutePath());
                String WHERE = MediaStore.MediaColumns.DATA + "=?";
                // Removing rows with the same file path first means repeated calls leave one media
                // store entry for the file instead of piling up duplicates.
                int n = context.getContentResolver().delete(uri, WHERE, new String[]{mxitRingtoneSoundFile.getAbsolutePath()});
                LogUtils.d("Deleted " + n + " rows from " + uri + ", WHERE= " + WHERE);

                // Insert into MediaStore.
                ringtoneUri = context.getContentResolver().insert(uri, values);
                if (ringtoneUri != null) {
                    LogUtils.d("Ringtone successfully created! Uri: " + ringtoneUri);
                    mxitRingtone = RingtoneManager.getRingtone(context, ringtoneUri);
                }
            }

        } catch (Exception e) {
            LogUtils.e("Failed to create Mxit ringtone", e);
            e.printStackTrace();
        }

        return mxitRingtone;
    }

    /**
     * May also return null; startRinging then logs that no ringtone is available and skips
     * playback.
     */
    private Ringtone getDefaultRingtone() {
        Uri ringtoneURI =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        return RingtoneManager.getRingtone(context, ringtoneURI);
    }


    /**
     * Holds the current tone and stop flag under its own monitor; callers on other threads change
     * them, while handleMessage runs on the ringer thread.
     */
    private class RingWorkerHandler extends Handler
    {
        public static final int PROGRESS_RING = 0;
        private Boolean mShallStop = false;

        private Ringtone        mRingtone = null;

        public RingWorkerHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Switches the audio mode to ringtone and queues one PROGRESS_RING message; with no tone
         * set nothing is queued and the mode is left unchanged.
         */
        public void startRinging(AudioManager audioManager)
        {
            // Then start playing. Assume 'setRingtone' was called before this asynchronous run.
            if (mRingtone != null)
            {
                Message msg = ringerWorker.obtainMessage(PROGRESS_RING);
                msg.arg1 = PROGRESS_RING;

                audioManager.setMode(AudioManager.MODE_RINGTONE);
                ringerWorker.sendMessage(msg);
            }
        }

        /**
         * The old tone is stopped before being replaced so two tones never sound together.
         */
        public synchronized void setRingtone(Ringtone ringtone)
        {
            // Before to change mRingtone, make sure that the previous one is stopped:
            if (mRingtone != null)
                mRingtone.stop();
            mRingtone = ringtone;
            mShallStop = false;
        }

        public synchronized void setStopFlag()
        {
            mShallStop = true;
        }

        /**
         * Also true when no tone is held, such as before setRingtone or after a stop has been
         * handled.
         */
        public synchronized boolean isStopped()
        {
            return (mShallStop || (mRingtone == null));
        }

        /**
         * Each message either handles a pending stop, by stopping the tone and dropping it so the
         * loop ends, or plays the tone again if it has finished and queues the next tick 100 ms
         * later. Because a finished tone is restarted on the next tick, a short tone repeats with
         * a gap of up to 100 ms.
         */
        @Override
        public synchronized void handleMessage(Message msg)
        {
            if ((mRingtone != null) && (msg.arg1 == 0))
            {
                synchronized(this)
                {
                    if (mShallStop)
                    {
                        mRingtone.stop();
                        mRingtone = null;
                        return; // exit before to send a new message.
                    }
                }
                if (!mRingtone.isPlaying())
                    mRingtone.play();

                // Re-send the message with a small delay.
                Message msgBis = ringerWorker.obtainMessage(PROGRESS_RING);
                msg.arg1 = PROGRESS_RING;
                ringerWorker.sendMessageDelayed(msgBis, 100);
            }
        }
    };

    /**
     * Loops until interrupted; the finally block cancels any vibration still running, so an
     * interrupt midway through a 1 s buzz ends it at once.
     */
    private class VibratorThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    mVibrator.vibrate(VIBRATE_MS);
                    sleep(VIBRATE_MS + PAUSE_MS);
                }
            }
            catch (InterruptedException e)
            {
                Log.d(TAG, "Vibrator thread interrupted");
            }
            finally
            {
                mVibrator.cancel();
            }
            Log.d(TAG, "Vibrator thread exiting");
        }
    }

}
