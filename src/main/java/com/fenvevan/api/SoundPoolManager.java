/*
 * Plays one raw sound resource at a time through a SoundPool limited to one stream on the
 * voice-call stream, via a lazily created single instance. playSound releases any existing pool,
 * builds a new one for the running API level, loads the resource and starts it from the
 * load-complete callback, looping without end when asked. stopSound stops and unloads that sound
 * and releases the pool but keeps the reference, while destroy releases it and sets it to null.
 * The pool is a static field, but the sound and stream IDs belong to the instance.
 */
package com.fenvevan.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.fenvevan.util.LogUtils;

public class SoundPoolManager
{

    private static SoundPoolManager INSTANCE;
    private static SoundPool mSoundPool;
    private int mSound;
    /**
     * Stream ID returned by play; SoundPool returns 0 when playback fails, and stays 0 until the
     * first load completes.
     */
    private int mStreamID;

    /**
     * The first call creates the instance and its pool; later calls return the same object.
     */
    public static SoundPoolManager getInstance()
    {

        if (INSTANCE == null)
        {
            INSTANCE = new SoundPoolManager();
        }

        return INSTANCE;
    }

    private SoundPoolManager()
    {
        init();
    }

    /**
     * Initializes the sound pool creation. Checks if running on Android API < 21
     */
    private void init()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // if on Android 5+ (API 21)
            createNewSoundPool();
        }
        else
        {
            // if old Android (API < 21)
            createOldSoundPool();
        }
    }

    /**
     * Create a new SoundPool
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createNewSoundPool()
    {
        // The pool's audio is routed as voice-call audio, matching the stream type used on older
        // APIs.
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build();
        mSoundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audioAttributes).build();
    }

    /**
     * Create old SoundPool (deprecated)
     */
    @SuppressWarnings("deprecation")
    private void createOldSoundPool()
    {
        mSoundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
    }

    public void playSound(final Context context, int resId, final boolean loop)
    {
        try
        {
            // A new pool is built on every call, because stopSound releases the pool without
            // clearing the reference. Any previous pool is released first.
            if (mSoundPool != null)
            {
                mSoundPool.release();
            }
            init();

            if (mSoundPool != null)
            {
                // load returns a sample ID at once but decodes asynchronously, so playback waits
                // for the completion callback.
                mSound = mSoundPool.load(context.getApplicationContext(), resId, 1);
                LogUtils.d("SoundPoolManager: loaded sound with id = " + mSound + " waiting for it to play");
                mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
                {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
                    {
                        if (mSoundPool != null)
                        {
                            // Left and right volume 0.99, priority 1, rate 1.0; a loop value of -1
                            // repeats until stopped and 0 plays once.
                            mStreamID = mSoundPool.play(mSound, 0.99f, 0.99f, 1, loop ? -1 : 0, 1.0f);
                            LogUtils.d("SoundPoolManager: playing sound " + mSound + " with stream id = " + mStreamID);
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            LogUtils.e("Error in playing sound", e);
        }
    }

    public void stopSound()
    {
        try
        {
            LogUtils.d("SoundPoolManager: stopping sound");
            if (mSoundPool != null)
            {
                // Stops the stream started in the load callback; if stopSound runs before loading
                // completes, the stored ID belongs to an earlier call or is 0.
                mSoundPool.stop(mStreamID);
                boolean unloaded = mSoundPool.unload(mSound);
                if (unloaded)
                {
                    LogUtils.d("SoundPoolManager: sound successfully unloaded");
                }
                else
                {
                    LogUtils.d("SoundPoolManager: sound was already unloaded");
                }
                // The reference is kept, so the next playSound releases it again before building a
                // new pool.
                mSoundPool.release();
            }
        }
        catch (Exception e)
        {
            LogUtils.e("Error in playing sound", e);
        }
    }

    /**
     * After this the reference is null; a later playSound still works because it calls init.
     */
    public void destroy()
    {
        if (mSoundPool != null)
        {
            LogUtils.d("SoundPoolManager: destroying sound pool");
            mSoundPool.release();
            mSoundPool = null;
        }
    }
}
