/*
 * Watches the profiles content provider and, after a short delay, asks the transport for profile
 * attributes in one bulk request. start registers a content observer, and each change calls
 * onProfilesChanged. While the connection is online, that arms a one-shot Timer, so a burst of
 * changes leads to a single run of queryProfileChanges. That run reads the account's profile rows
 * and decides for each row whether to fetch all attributes, incremental ones, a few stale-check
 * attributes or nothing. It records per-row timestamps in getProfileTimes, which carry over from
 * one run to the next. stop unregisters the observer, cancels the pending timer and shuts the
 * executor down.
 */
package com.fenvevan.comms;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.fenvevan.datamodel.UserContract;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.LogUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * started is touched by notification threads and Timer threads, and getProfileTimes by a new Timer
 * thread on each run; both use atomic or concurrent types for that sharing.
 */
public class ProfileFetcher
{
    /**
     * Delay in milliseconds from the first change in a burst to the query run; further changes
     * within this window add no extra run.
     */
    private static final int GET_PROFILES_DELAY = 500;

    // Debug logging is switched off even in debug builds
    private static final boolean DEBUG = LogUtils.isDebug() && false;

    private MxitService mService;

    private ProfileObserver mObserver;

    // Last fetch times per profile id
    private ConcurrentHashMap<Long, GetProfileTimes> getProfileTimes;

    /**
     * Holds only the most recently created Timer, the one stop cancels; each Timer cancels itself
     * after its single run.
     */
    private Timer queryProfileChangesTask;

    // Force an update of profile after X ms
    private int STALE_INTERVAL = 7200000; // 2 hours

    // Sanity check to limit overflooding of the server
    private int SANITY_INTERVAL = 30000; // 30 seconds

    private ExecutorService executor;

    /**
     * True from the moment a timer is armed until that timer begins its run; notifications in
     * between are absorbed.
     */
    private AtomicBoolean started;

    /**
     * Only builds the objects; nothing is observed until start is called.
     */
    public ProfileFetcher(MxitService service)
    {
        executor = Executors.newSingleThreadExecutor();
        started = new AtomicBoolean(false);

        getProfileTimes = new ConcurrentHashMap<Long, GetProfileTimes>();

        mService = service;
    }

    public void start()
    {
        // No Handler is given, so onChange runs on the thread that dispatches the notification
        // instead of being posted to a looper.
        mObserver = new ProfileObserver(null);

        // notifyForDescendants is true, so a change to any URI under the profiles content URI
        // triggers a run.
        mService.getContentResolver().registerContentObserver(UserContract.Profiles.CONTENT_URI, true, mObserver);
    }

    public void stop()
    {
        // The null check lets stop be called before start, or twice, without touching the resolver
        // again.
        if (mObserver != null)
        {
            mService.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }

        if (queryProfileChangesTask != null)
        {
            queryProfileChangesTask.cancel();
        }

        executor.shutdown();
    }

    /**
     * Called for every change notification, possibly many in a row; it only arms a timer, so each
     * notification costs little.
     */
    protected void onProfilesChanged()
    {
        // Can only execute this if online
        if (!mService.getConnection().isOnline())
        {
            // Changes seen while offline are dropped, not queued; only a later change, once
            // online, triggers a run.
            return;
        }

        // Only the first change in a window schedules a timer; later ones find started true and
        // return. Each window creates a new Timer, which ends after its pass; stop() cancels the
        // latest.
        if (started.weakCompareAndSet(false, true))
        {
            final Timer timer = new Timer();
            queryProfileChangesTask = timer;
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Cleared before querying, so a change that arrives during the query arms
                    // another timer instead of being lost.
                    started.set(false);
                    try
                    {
                        queryProfileChanges();
                    }
                    finally
                    {
                        // Cancelling in finally ends this Timer's thread even if the run fails;
                        // queryProfileChanges catches Exception itself, so this mainly matters for
                        // Errors.
                        timer.cancel();
                    }
                }
            }  , GET_PROFILES_DELAY);
        }
    }

    /**
     * Runs on a Timer thread. Any Exception, including one from a null cursor, is logged and the
     * run ends without a request; the cursor is closed either way.
     */
    private void queryProfileChanges()
    {
        Cursor cursor = null;

        try
        {
            Transport transport = mService.getConnection().getTransport();

            Uri uri = UserContract.Profiles.buildAccountUri(mService.getConnection().getAccount().getAccountId());

            // Columns are read by position below, so this order is binding: 0 is the distinct row
            // id, then address, contact type, the two timestamps, display name and the two voip
            // columns.
            String[] projection = new String[] { "DISTINCT(" + UserContract.Profiles.qualify("_id") + ")", "address", "contact_type", "last_modified", "last_fetched", "display_name", "voip_did", "voip_enabled" };

            // Only rows whose contact_type is 0 or 27 are read; other types are never fetched
            // here.
            cursor = mService.getContentResolver().query(
                    uri,
                    projection,
                    "contact_type IN (?,?)",
                    new String[] { String.valueOf(0), String.valueOf(27) },
                    null);
            // An empty result sends nothing. A non-empty one always ends in a getBulkProfile call,
            // with an empty list if every row was skipped.
            if (cursor.moveToFirst())
            {
                StringBuilder sb = new StringBuilder();

                // Keyed by row id, so a repeated id would replace the earlier item and only one
                // request per id goes out.
                Hashtable<Long, GetProfileItem> profiles = new Hashtable<Long, GetProfileItem>();

                do
                {
                    long id = cursor.getLong(0);
                    String address = cursor.getString(1);
                    int contactType = cursor.getInt(2);
                    long lastModified = cursor.getLong(3);
                    long lastFetched = cursor.getLong(4);
                    String displayName = cursor.getString(5);
                    String voipdid = cursor.getString(6);
                    int voipEnabled = cursor.getInt(7);

                    // Rows without an address are skipped before any timestamp entry is created
                    // for them.
                    if (address != null)
                    {
                        GetProfileTimes times = getProfileTimes.get(id);
                        if (times == null)
                        {
                            // A new entry starts with all timestamps at zero, which the branches
                            // below read as never done.
                            times = new GetProfileTimes();
                            getProfileTimes.put(id, times);
                        }

                        GetProfileItemWithId profileItem = new GetProfileItemWithId(transport, address, contactType);
                        profileItem.id = id;

                        boolean isGroupChat = ContactUtils.isGroupChat(contactType);

                        // We've never fetched details  for the account, so fetch all
                        if (times.sync == 0 && lastModified == 0)
                        {
                            // Reached only for a row this instance has never synced whose
                            // lastModified is still 0; group chats take this branch too, unlike
                            // the two below.
                            profileItem.addAllAttributes();
                            times.full = System.currentTimeMillis();

                            // We have details changes since the last fetch, so fetch all changes
                        } else if (lastModified > lastFetched)
                        {
                            // group chats are not re-requested here
                            if (!isGroupChat) {
                                // Example: after an incremental fetch at 100000 ms, another is
                                // skipped until the clock passes 130000 ms. continue jumps to the
                                // moveToNext test, so the loop goes on to the next row.
                                if ((times.incremental + SANITY_INTERVAL) > System.currentTimeMillis()) {
                                    if (DEBUG) {
                                        LogUtils.w("Trying to fetch profile for '" + displayName + "' again too quickly - skipping!");
                                    }

                                    continue;
                                }

                                profileItem.addIncrementalAttributes();
                                times.incremental = System.currentTimeMillis();
                            } else {
                                continue;
                            }

                            // We haven't fetched details for this account in a while
                            // Get limited bits
                        } else if ((times.sync + STALE_INTERVAL) < System.currentTimeMillis())
                        {
                            // group chats are not re-requested here
                            if (!isGroupChat) {
                                // For a first-seen row sync is 0, and 0 + 7200000 is far below the
                                // current time. So this branch is taken whenever lastModified is
                                // nonzero but not newer than lastFetched, and afterwards at most
                                // once every two hours per row.
                                profileItem.addAttribute("lastmodified");
                                profileItem.addAttribute("lastseen");
                                profileItem.addAttribute("isreachable");

                                // always request voip did and status on stale item
                                profileItem.addAttribute("voipdid");
                                profileItem.addAttribute("voip");
                            } else {
                                continue;
                            }

                            // Was fetched recently, don't get info
                        } else
                        {
                            continue;
                        }

                        // Stamped for every branch that queues a request, so the stale check waits
                        // two hours from the latest fetch of any kind.
                        times.sync = System.currentTimeMillis();

                        profiles.put(profileItem.id, profileItem);

                        if (DEBUG)
                        {
                            sb.append("fetching " + profileItem.getAttributes().size() + " attribute(s) for: address=" + profileItem.getAddress()  + " name=" + displayName + " lastModified=" + lastModified + " lastFetched: " + lastFetched + " fetchedTime: " + times.sync + " voipdid: " + voipdid + " voipEnabled: " + voipEnabled + "\n");
                        }
                    }
                } while (cursor.moveToNext());

                if (DEBUG)
                {
                    LogUtils.d(sb.toString());
                }

                ArrayList<GetProfileItem> profilesList = new ArrayList<GetProfileItem>();
                profilesList.addAll(profiles.values());

                mService.getConnection().getTransport().getBulkProfile(profilesList);
            }
        } catch (Exception ex)
        {
            LogUtils.e("Unable to get profile", ex);
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Forwards every notification and ignores selfChange, so changes written by this app also
     * trigger a run.
     */
    class ProfileObserver extends ContentObserver
    {
        public ProfileObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            onProfilesChanged();
        }
    }

    /**
     * Per-row times in milliseconds from System.currentTimeMillis, zero meaning not yet done;
     * incremental drives the 30-second check and sync drives the stale check.
     */
    static class GetProfileTimes
    {
        long full;
        long incremental;
        long sync;
    }

    /**
     * Carries the profile row id so items can be keyed in the hashtable; id is set after
     * construction.
     */
    static class GetProfileItemWithId extends GetProfileItem
    {
        long id;

        public GetProfileItemWithId(Transport transport, String address, int type)
        {
            super(transport, address, type);
        }
    }
}
