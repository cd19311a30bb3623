/*
 * Keeps an in-memory copy of the current account row and offers per-account SharedPreferences
 * helpers. A headless fragment, found or added under TAG by getInstance, fills its fields from the
 * current-account content URI in two ways: a synchronous query through init, and a CursorLoader
 * started in onCreate. Every update that finds a row passes the row's address to the registered
 * listeners. The static helpers find the account's preferences file by querying the same URI for
 * the address on every call. While no account row exists, reads return their defaults and writes
 * are skipped. The nested Account class adds typed put and get over that same file.
 */
package com.fenvevan.datamodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.fenvevan.client.utils.DateUtil;
import com.fenvevan.compat.SharedPreferencesEditorCompat;
import com.fenvevan.datamodel.types.OnAccountChangeListener;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PreferencesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    public static final String TAG = "PreferencesFragmentTAG";
    
    private String coverImageId;
    
    private String status;
    
    private String avatarId;
    
    private String address;
    
    private Long accountId;
    
    private String mxitId;
    
    private int profileId;
    
    private String displayName;
    
    private String password;
    
    private int currentPresence;
    
    private String resUrl;
    
    private String dotbotUrl;
    
    private String birthdate;
    
    private boolean isGenerated;
    private boolean isPasswordGenerated;
    
    /**
     * Listeners are held weakly, so registering here does not keep a listener alive; references
     * that have been cleared are pruned in update.
     */
    private ArrayList<WeakReference<OnAccountChangeListener>> listeners = new ArrayList<WeakReference<OnAccountChangeListener>>();

    private Context context;

    public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Queries on the calling thread and fills the fields through update, which also notifies
	 * listeners. The cursor is closed here because this code owns it, unlike the loader's cursor.
	 */
	private void init(Context ctx)
    {
        Cursor cursor = ctx.getContentResolver().query(UserContract.CurrentAccount.CONTENT_USER_URI, Query.CurrentAccount.getProjection(), null, null, null);
        if (cursor != null)
        {
            update(cursor);

            if (!cursor.isClosed())
                cursor.close();
        }
    }

    public static PreferencesFragment getInstance(FragmentActivity ctx)
    {
        return getInstance(ctx, false);
    }

    public static PreferencesFragment getInstance(FragmentActivity ctx, boolean forceReload)
    {
        return getInstance(ctx, ctx.getSupportFragmentManager(), forceReload);
    }
    
    /**
     * Returns null when ctx is null. When no fragment is tagged TAG, a new one is loaded
     * synchronously before it is added, so its getters have data at once. When one already exists,
     * ctx is cast to FragmentActivity so a forced reload can run on the UI thread; in that branch
     * ctx must be an activity.
     */
    public static PreferencesFragment getInstance(Context ctx, FragmentManager fm, final boolean forceReload)
    {
        PreferencesFragment returnPf = null;
        
        if (ctx != null)
        {
            // The application context is what gets stored, so the retained fragment never holds on
            // to an activity that may be destroyed.
            final Context context = ctx.getApplicationContext();
            if(context != null)
            {
                final PreferencesFragment pf = (PreferencesFragment) fm.findFragmentByTag(TAG);
    
                if (pf == null)
                {
                    returnPf = new PreferencesFragment();
                    returnPf.init(context);
    
                    // Add the fragment to the activity
                    fm.beginTransaction().add(returnPf, TAG).commit();
                    returnPf.setContext(context);
                }
                else
                {
                    ((FragmentActivity)ctx).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (forceReload)
                            {
                                pf.init(context);
                            }
                        }
                    });
                    pf.setContext(context);
                    returnPf = pf;
                }
            }
        }

        return returnPf;
    }
    
    /**
     * The check compares identity, so the same object is never registered twice. Passing null
     * matches any cleared reference and returns early; if no reference is cleared, a weak
     * reference to null is added instead.
     */
    public void addOnAccountChangeListener(OnAccountChangeListener listener)
    {
        // The list holds weak references, so compare against the referenced listeners
        for (WeakReference<OnAccountChangeListener> wr : listeners)
        {
            if (wr.get() == listener)
                return;
        }
        listeners.add(new WeakReference<OnAccountChangeListener>(listener));
    }
    
    public String getDisplayName()
    {
        return displayName;
    }
    
    /**
     * Falls back to mxitId when displayName is null or "". Both may be null before the first load
     * finds a row.
     */
    public String getName()
    {
        return !TextUtils.isEmpty(displayName) ? displayName : mxitId;
    }
    
    public String getCoverImageId()
    {
        return coverImageId;
    }
    
    public String getStatus()
    {
        return status;
    }
    
    public String getAvatarId()
    {
        return avatarId;
    }
    
    /** @return may be null */
    public String getMxitId()
    {
        return mxitId;
    }
    
    public String getAddress()
    {
        return address;
    }
    
    /**
     * This file is named GENERAL_PREFS and is shared by all accounts. A null context gives null
     * instead of throwing.
     */
    public static SharedPreferences getSharedGeneralPrefs(Context context)
    {
        return context == null ? null : context.getSharedPreferences("GENERAL_PREFS", Context.MODE_PRIVATE);
    }
    
    /**
     * The file is named after the current account's address, so each account keeps separate
     * settings. A null context makes getContentResolver throw; the catch logs that error, and null
     * is returned. An empty result or an empty address also gives null.
     */
    public static SharedPreferences getSharedAccountPrefs(Context context)
    {
        String address = null;
        Cursor cursorCurrent = null;
        
        try
        {
            cursorCurrent = context.getContentResolver().query(UserContract.CurrentAccount.CONTENT_USER_URI, Query.CurrentAccount.getProjection(), null, null, null);
            if (cursorCurrent != null && cursorCurrent.moveToFirst())
                address = Query.CurrentAccount.ADDRESS.getString(cursorCurrent);
        }
        catch (Throwable tr)
        {
            LogUtils.e("Error retrieving the current account ID", tr);
        }
        finally
        {
            if (cursorCurrent != null)
                cursorCurrent.close();
        }
        
        return context == null || TextUtils.isEmpty(address) ? null : context.getSharedPreferences(address, Context.MODE_PRIVATE);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the loaded fields across configuration changes. Loader id 0
        // reconnects to an existing loader instead of starting a new one.
        setRetainInstance(true);
        getLoaderManager().initLoader(0, null, this);
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Uses the same URI and projection as init, so both paths fill the same fields.
        // CursorLoader watches the URI and delivers a new cursor when the account changes.
        return new CursorLoader(getActivity(), UserContract.CurrentAccount.CONTENT_USER_URI, Query.CurrentAccount.getProjection(), null, null, null);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // The loader owns this cursor, so it is not closed here.
        if (cursor != null)
            update(cursor);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
       // ignore
    }  
    
    /**
     * Only the first row is read. An empty cursor leaves every field unchanged and notifies no
     * one.
     */
    private void update(Cursor cursor)
    {
        if (cursor != null && cursor.moveToFirst())
        {
            accountId = Query.CurrentAccount.ID.getLong(cursor);
            profileId = Query.CurrentAccount.PROFILE_ID.getInt(cursor);
            address = Query.CurrentAccount.ADDRESS.getString(cursor);
            password = Query.CurrentAccount.PASSWORD.getString(cursor);
            avatarId = Query.CurrentAccount.AVATAR_ID.getString(cursor);
            mxitId = Query.CurrentAccount.MXIT_ID.getString(cursor);
            currentPresence = Query.CurrentAccount.PRESENCE.getInt(cursor);
            status = Query.CurrentAccount.STATUS.getString(cursor);
            coverImageId = Query.CurrentAccount.COVER_IMAGE_ID.getString(cursor);
            displayName = Query.CurrentAccount.DISPLAY_NAME.getString(cursor);
            // A flag is true only when the stored int is exactly 1; a stored 2, for example, reads
            // as false.
            isGenerated = Query.CurrentAccount.IS_GENERATED.getInt(cursor) == 1;
            isPasswordGenerated = Query.CurrentAccount.IS_PASSWORD_GENERATED.getInt(cursor) == 1;
            resUrl = Query.CurrentAccount.RES_URL.getString(cursor);
            dotbotUrl = Query.CurrentAccount.DOTBOT_URL.getString(cursor);
            birthdate = Query.CurrentAccount.BIRTHDATE.getString(cursor);
            
            // Cleared references are collected first and removed after the loop, because removing
            // inside the for-each would throw ConcurrentModificationException.
            ArrayList<WeakReference<OnAccountChangeListener>> removeOld = new ArrayList<WeakReference<OnAccountChangeListener>>();
            
            for (WeakReference<OnAccountChangeListener> wr : listeners)
            {
                OnAccountChangeListener listener = wr.get();
                if (listener != null)
                    listener.accountChanged(address);
                else
                    removeOld.add(wr);
            }
            
            if (removeOld.size() > 0)
            {
                for (WeakReference<OnAccountChangeListener> wr : removeOld)
                    listeners.remove(wr);
            }
        }
    }
    
    /**
     * Returns null, with a warning, when the activity is null. Otherwise it returns whatever
     * getSharedAccountPrefs resolves, which can also be null.
     */
    private static SharedPreferences getSharedPreferences(FragmentActivity activity)
    {
        SharedPreferences preferences = null;
        if (activity == null)
        {
            LogUtils.w("Empty activity");
        }
        else
        {
            preferences = getSharedAccountPrefs(activity);
        }
        return preferences;
    }

    /**
     * Returns defValue unchanged when the activity is null or no account address is found.
     */
    public static String getString(FragmentActivity activity, String key, String defValue)
    {
        SharedPreferences preferences = getSharedPreferences(activity);
        if (preferences == null)
            LogUtils.w("Shared preferences is null for key=" + key);
        else
            defValue = preferences.getString(key, defValue);
        return defValue;
    }

    /**
     * The write is dropped, with a warning, when no account file can be resolved. Otherwise it is
     * applied through the compat helper.
     */
    public static void putString(FragmentActivity activity, String key, String value)
    {
        SharedPreferences preferences = getSharedPreferences(activity);
        if (preferences == null)
        {
            LogUtils.w("Shared preferences is null for key=" + key + " value=" + value);
        }
        else
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            SharedPreferencesEditorCompat.apply(editor);
        }
    }
    
    public Long getAccountId()
    {
        return accountId;
    }

    public int getProfileId()
    {
        return profileId;
    }
    
    public boolean isGenerated()
    {
       return isGenerated;
    }
    
    public boolean isPasswordGenerated()
    {
        return isPasswordGenerated;
    }
    
    public String getPassword()
    {
        return password;
    }

    public String getBirthdate()
    {
        return birthdate;
    }
    
    /**
     * The age is computed on each call from the stored birthdate string, not cached.
     */
    public int getAge()
    {
        int age = ContactUtils.getAge(DateUtil.parseDateTime(birthdate));
        
        return age;
    }

    public int getCurrentPresence()
    {
        return currentPresence;
    }

    public String getResUrl()
    {
        return resUrl;
    }
    
    public String getDotbotUrl()
    {
        return dotbotUrl;
    }
    
    /**
     * Helper class to provide methods to store and retrieve data specific to
     * the current user's account
     */
    public static class Account
    {
        /**
         * The runtime type of value picks the editor method. Types other than Boolean, Integer,
         * Long, String and Float, and a null value, write nothing, but apply is still called. Any
         * error is logged and not rethrown.
         */
        public static <T> void put(FragmentActivity activity, String key, T value)
        {
            try
            {
                SharedPreferences prefs = getSharedAccountPrefs(activity);
                if (prefs != null)
                {
                    SharedPreferences.Editor ed = prefs.edit();
                
                    if (value instanceof Boolean)
                        ed.putBoolean(key, (Boolean) value);
                    else if (value instanceof Integer)
                        ed.putInt(key, (Integer) value);
                    else if (value instanceof Long)
                        ed.putLong(key, (Long) value);
                    else if (value instanceof String)
                        ed.putString(key, (String) value);
                    else if (value instanceof Float)
                        ed.putFloat(key, (Float) value);
                    
                    SharedPreferencesEditorCompat.apply(ed);
                }
            }
            catch (Throwable tr)
            {
                LogUtils.e(tr);
            }
        }

        /**
         * The type of defaultValue picks the getter, so the caller's default decides how the key
         * is read. A null default returns null without reading anything. If the key was stored
         * under another type, SharedPreferences throws ClassCastException; the catch logs it and
         * the default is returned.
         */
        public static <T> T get(FragmentActivity activity, String key, T defaultValue)
        {
            try
            {
                SharedPreferences prefs = getSharedAccountPrefs(activity);
                if (prefs != null && defaultValue != null)
                {
                    if (defaultValue instanceof Boolean)
                    {
                        boolean val = prefs.getBoolean(key, ((Boolean) defaultValue).booleanValue());
                        defaultValue = (T) Boolean.valueOf(val);
                    }
                    else if (defaultValue instanceof Integer)
                    {
                        int val = prefs.getInt(key, ((Integer) defaultValue).intValue());
                        defaultValue = (T) Integer.valueOf(val);
                    }
                    else if (defaultValue instanceof Long)
                    {
                        long val = prefs.getLong(key, ((Long) defaultValue).longValue());
                        defaultValue = (T) Long.valueOf(val);
                    }
                    else if (defaultValue instanceof String)
                    {
                        defaultValue = (T) prefs.getString(key, (String) defaultValue);
                    }
                    else if (defaultValue instanceof Float)
                    {
                        float val = prefs.getFloat(key, ((Float) defaultValue).floatValue());
                        defaultValue = (T) Float.valueOf(val);
                    }
                }
            }
            catch (Throwable tr)
            {
                LogUtils.e(tr);
            }
            
            return defaultValue;
        }

    }
    
}
