/*
 * Listens for notification broadcasts and, for each one, decides whether to play the default
 * notification sound. The decision reads an account preference, the chat shown in the content
 * frame, an account looked up by the event's receiver and that account's contact row for the
 * sender. The sound plays on an AsyncTask that polls until it ends, and mIsPlaying, set before the
 * task starts and cleared in onPostExecute, drops events that arrive during playback. subscribe
 * must run before events are delivered, and unsubscribe uses the handler it stored.
 */
package com.fenvevan.api;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.fenvevan.R;
import com.fenvevan.comms.event.BroadcastEventListener;
import com.fenvevan.comms.event.Event;
import com.fenvevan.comms.event.EventHandler;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.fragments.MessageFragment;
import com.fenvevan.util.LogUtils;

/**
 * Plays the default notification sound for "com.fenvevan.notification" events. Nothing plays when the
 * preference is off, the sender's chat is open, the contact is muted, no account matches, or a
 * sound is already playing.
 */
public class SoundManager implements BroadcastEventListener
{

    private EventHandler mEventHandler;
    private ActionBarActivity mContext;
    /**
     * Read and written on the event thread and in onPostExecute, which runs on the main thread.
     */
    private boolean mIsPlaying = false;

    public SoundManager(ActionBarActivity context)
    {
        mContext = context;
    }

    public void subscribe()
    {
        // The returned handler is kept because unsubscribe needs it.
        mEventHandler = Event.subscribe(mContext, "com.fenvevan.notification", this);
    }

    public void unsubscribe()
    {
        Event.unsubscribe(mContext, mEventHandler);
    }
   
    @Override
    public void onEvent(String event, Bundle data)
    {
        if ("com.fenvevan.notification".equals(event))
        {

            SharedPreferences prefs = PreferencesFragment.getSharedAccountPrefs(mContext);
            // Defaults to on when no account preferences exist.
            boolean sound = true;

            if (prefs != null)
            {
                sound = prefs.getBoolean("pref_notif_sound", true);
            }

            if (sound)
            {
                // Stays empty unless a MessageFragment fills the content frame; its address is
                // compared with the event's address later.
                String messageFragmentAddress = "";

                // If the chat message is for the same chat that is current, don't play sound
                Fragment frag = mContext.getSupportFragmentManager().findFragmentById(R.id.content_frame);

                if (frag instanceof MessageFragment)
                {
                    MessageFragment cf = (MessageFragment) frag;
                    messageFragmentAddress = cf.getAddress();
                }

                // If the contact has been muted, don't play sound
                boolean isSoundForMutedContact = false;
                try {

                    Uri uriAccounts = UserContract.Accounts.CONTENT_URI;
                    // The account is matched by the event's receiver value.
                    Cursor accountCursor = mContext.getContentResolver().query(uriAccounts, Query.Accounts.getProjection(), Query.Accounts.ADDRESS + "=?", new String[]{data.getString("receiver")}, null);

                    // Query account to get account id; without an account no sound is played
                    if (accountCursor == null || !accountCursor.moveToFirst())
                    {
                        if (accountCursor != null)
                        {
                            accountCursor.close();
                        }
                        // Without a matching account the method ends here, so no sound plays.
                        return;
                    }

                    // Reads the ID column via the CurrentAccount definition from a cursor built
                    // with the Accounts projection.
                    long accountId = Query.CurrentAccount.ID.getLong(accountCursor);
                    accountCursor.close();

                    // Query contact to check if contact is muted
                    Uri uri = UserContract.Contacts.uriByAccount(accountId);

                    Cursor cursor = mContext.getContentResolver().query(uri, Query.Contacts.getProjection(), Query.Contacts.ADDRESS + "=?", new String[]{data.getString("address")}, null);

                    boolean isExistingContact = false;
                    if (cursor != null && cursor.moveToFirst())
                    {
                        isExistingContact = true;
                    }

                    //Check if contact is muted
                    if (isExistingContact) {
                        // The contact counts as muted only when the column holds 1; an unknown
                        // sender plays sound.
                        isSoundForMutedContact = (Query.Contacts.MUTED.getInt(cursor) == 1);
                    }

                    if (cursor != null)
                    {
                        cursor.close();
                    }

                }
                catch (Throwable t)
                {
                    LogUtils.e("Unable to determine whether the contact has been muted or not", t);
                }

                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                final Ringtone r = RingtoneManager.getRingtone(mContext, notification);

                if (r == null)
                {
                    LogUtils.w("Unable to get default ringtone");
                }
                else if ((mIsPlaying == false) && (isSoundForMutedContact == false) && (messageFragmentAddress.equals(data.getString("address")) == false))
                {
                    try
                    {
                        // Set before the task starts, so a second event arriving during playback
                        // finds it true and is skipped.
                        mIsPlaying = true;

                        AsyncTask<Ringtone, Void, Void> task = new AsyncTask<Ringtone, Void, Void>()
                        {
                            @Override
                            protected Void doInBackground(Ringtone... params)
                            {
                                try
                                {
                                    params[0].play();
                                    // Polling keeps the background task alive until the sound
                                    // finishes, so mIsPlaying stays true for the whole sound.
                                    while (params[0].isPlaying())
                                    {
                                        Thread.sleep(100);
                                    }

                                    params[0].stop();
                                }
                                catch (Exception e)
                                {
                                    // Exceptions are swallowed and null returned, so onPostExecute
                                    // still runs and clears mIsPlaying.
                                    LogUtils.e("Exception while playing sound");
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result)
                            {
                                mIsPlaying = false;
                            }
                        };

                        task.execute(r);

                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }
}
