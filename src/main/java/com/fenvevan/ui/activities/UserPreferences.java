/*
 * Shows and edits the settings of one account, chosen by the "address" intent extra, whose
 * preferences live in a SharedPreferences file named after that address. onCreate loads the
 * preference XML and disables every control when no address is given. onResume binds a transport
 * connection, and once the service connects, getAccountInfoFromDb reads the account row on a
 * background thread and setupUIfromDB fills the title, icon and checkboxes from it. A content
 * observer registered between onStart and onStop reruns that read whenever account rows change,
 * and preference changes drive profile updates, account switching and deletion.
 */
package com.fenvevan.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.fenvevan.R;
import com.fenvevan.analytics.AnalyticsUtils;
import com.fenvevan.comms.TransportConnection;
import com.fenvevan.comms.builder.UpdateProfileBuilder;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.util.InflaterUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.cache.ContactAvatarLoader;
import com.fenvevan.util.cache.ImageCache;

public class UserPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Each onResume replaces this with a subclass that loads the account once bound, and onPause
	 * unbinds whichever instance is current.
	 */
	private TransportConnection mConnection = new TransportConnection();

	/**
	 * Comparing accountId with currentAccountId decides throughout whether this screen's account
	 * is the active one, and only then are profile controls editable; -1 is the default when the
	 * extra is absent.
	 */
	private long                           accountId;
	/**
	 * Account switched to when the active account is deleted; 0 if the extra is missing.
	 */
	private long                           alternateAccountId;
	private long                           currentAccountId;
	private String                         password;
	private String                         clientKey;
	private String                         address;
	private String                         displayName       = "";
	private String                         avatarId;
	private String                         mxitId;
	private AccountObserver                mObserver;
	private boolean                        isGenerated;
	private boolean                        isPasswordGenerated;
	private Preference                     passwordPref;
	/**
	 * Captured in onCreate so setupUIfromDB can restore the normal layout after the alert layout
	 * was swapped in.
	 */
	private int                            changeMxitIdPrefResourceId;
	private Preference                     changeMxitIdPref;
	private AsyncTask<Void, Void, Cursor> accountInfoTask;

	public static final String KEY_SEARCH = "pref_search";
	public static final String KEY_SUGGEST = "pref_suggest";
	public static final String KEY_CURRENT = "pref_current";
	public static final String KEY_SHOW_APPS = "pref_show_apps";
	public static final String KEY_SHOW_PHONE_ADDRESS_BOOK = "pref_hide_address_book";
	public static final String KEY_ADDRESS_BOOK_HASH = "pref_uploaded_address_book";
	public static final String KEY_GOT_ADDRESS_BOOK_MATCHES_RESPONSE = "pref_got_address_book_matches_response";
	public static final String KEY_CHANGE_PASSWORD = "pref_change_password";
	public static final String KEY_DELETE = "pref_delete";
	public static final String KEY_PHOTO = "pref_photo";
	private static final String KEY_CHANGE_MXITID = "pref_change_mxitid";

	public static final String KEY_MAKE_FRIENDS_SETTINGS;
	public static final String KEY_MAKE_FRIENDS_HAS_SWIPED_LEFT;
	public static final String KEY_MAKE_FRIENDS_HAS_SWIPED_RIGHT;
	public static final String KEY_MAKE_FRIENDS_FILTER_HAS_CHANGED;
	public static final String KEY_MAKE_FRIENDS_GENDER_FILTER;
	public static final String KEY_MAKE_FRIENDS_MIN_AGE_FILTER;
	public static final String KEY_MAKE_FRIENDS_MAX_AGE_FILTER;

	static {
		KEY_MAKE_FRIENDS_SETTINGS = "pref_make_friends_settings";
		KEY_MAKE_FRIENDS_HAS_SWIPED_LEFT = "pref_make_friends_has_swiped_left";
		KEY_MAKE_FRIENDS_HAS_SWIPED_RIGHT = "pref_make_friends_has_swiped_right";
		KEY_MAKE_FRIENDS_FILTER_HAS_CHANGED = "pref_make_friends_filter_has_changed";
		KEY_MAKE_FRIENDS_GENDER_FILTER = "pref_make_friends_gender_filter";
		KEY_MAKE_FRIENDS_MIN_AGE_FILTER = "pref_make_friends_min_age_filter";
		KEY_MAKE_FRIENDS_MAX_AGE_FILTER = "pref_make_friends_max_age_filter";
	}

	/**
	 * Profile bit field from the account row: a set 8 bit means suggest is off and a set 2 bit
	 * means search is off, so flags 10 leaves both checkboxes unchecked.
	 */
	private long flags;

	CheckBoxPreference canSearch;
	CheckBoxPreference canSuggest;
	private CheckBoxPreference currentCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory must be installed before super.onCreate inflates any views, because an
        // inflater accepts a factory only once.
        LayoutInflater.from(this).setFactory(InflaterUtils.getTextViewFactory());
        super.onCreate(savedInstanceState);

		accountId = getIntent().getLongExtra("accountId", -1);
		alternateAccountId = getIntent().getLongExtra("alternateAccountId", 0);
		address = getIntent().getStringExtra("address");

		// Naming the file before addPreferencesFromResource makes the XML preferences read and
		// write per-address values.
		getPreferenceManager().setSharedPreferencesName(address);
		addPreferencesFromResource(R.xml.preferences_user);

		// The default preferences file differs from the per-address one; this registration lasts
		// until onDestroy, while the per-address one follows onResume and onPause.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

		canSuggest = (CheckBoxPreference) getPreferenceManager().findPreference(KEY_SUGGEST);
		canSearch = (CheckBoxPreference) getPreferenceManager().findPreference(KEY_SEARCH);
		currentCheck = (CheckBoxPreference) getPreferenceManager().findPreference(KEY_CURRENT);
		passwordPref = getPreferenceManager().findPreference(KEY_CHANGE_PASSWORD);
		changeMxitIdPref = getPreferenceManager().findPreference(KEY_CHANGE_MXITID);
		// Save the layout resource id of the change mxit ID preference
		changeMxitIdPrefResourceId = changeMxitIdPref.getLayoutResource();
		final CheckBoxPreference showAllAppsPref = (CheckBoxPreference) getPreferenceManager().findPreference(KEY_SHOW_APPS);

		// A main-thread handler makes onChange run on the main thread.
		mObserver = new AccountObserver(new Handler());

		// Synchronous query; -1 if the lookup fails.
		currentAccountId = getCurrentAccount();

		// With no address the account query never runs, so these controls stay disabled.
		if (TextUtils.isEmpty(address)) {
			canSearch.setEnabled(false);
			canSuggest.setEnabled(false);
			passwordPref.setEnabled(false);
			changeMxitIdPref.setEnabled(false);
			currentCheck.setEnabled(false);
			passwordPref.setEnabled(false);
		}
    }

    private void setupUIfromDB()
    {
		if (isGenerated) {
			String title = displayName + " - " + getString(R.string.generated);
			setTitle(title);
		} else {
			setTitle(mxitId + "'s Settings");
		}

		// ActionBar.setIcon(Drawable) needs API 14; the icon is set only when the avatar bitmap is
		// already cached, nothing loads it here.
		if (Build.VERSION.SDK_INT >= 14)
		{
			int avatarSize = getResources().getDimensionPixelSize(R.dimen.contact_avatar_size);
			String key = ContactAvatarLoader.getKey(avatarId, avatarSize);
			Bitmap bitmap = ImageCache.with(this).getBitmap(key);
			if (bitmap != null) {
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				getActionBar().setIcon(bitmapDrawable);
			}
		}

        if ((flags & 8L) == 8L) {
            canSuggest.setChecked(false);
        } else
            canSuggest.setChecked(true);

        if ((flags & 2L) == 2L)
            canSearch.setChecked(false);
        else
            canSearch.setChecked(true);

        // Listeners are reattached each time the account row is reloaded.
        canSuggest.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Toggle the suggest bit in flags
                flags ^= 8L;

                new UpdateProfileBuilder().setFlags(flags).sendRequest(mConnection.getTransport());

                return true;
            }

        });

        canSearch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Toggle the search bit in flags
                flags ^= 2L;

                new UpdateProfileBuilder().setFlags(flags).sendRequest(mConnection.getTransport());

                return true;
            }

        });

		setupCurrentAccountCheckbox();

        // Only the active account's profile can be changed from here.
        canSearch.setEnabled(currentAccountId == accountId);

        canSuggest.setEnabled(currentAccountId == accountId);

		changeMxitIdPref.setEnabled(currentAccountId == accountId);

        if (currentAccountId == accountId) {
            if (!isGenerated) {
                // Restore the original layout if it was replaced by the alert layout
                if ((changeMxitIdPrefResourceId != 0)
						&& (changeMxitIdPrefResourceId != changeMxitIdPref.getLayoutResource())) {
                    changeMxitIdPref.setLayoutResource(changeMxitIdPrefResourceId);
                }
				changeMxitIdPref.setTitle(R.string.update_mxit_id);
            } else {
                passwordPref.setEnabled(false);
                changeMxitIdPref.setLayoutResource(R.layout.alert_preference);
            }
        }

        // Flags a generated password on a real, active account with the alert layout.
        if (!isGenerated && isPasswordGenerated && currentAccountId == accountId) {
            passwordPref.setLayoutResource(R.layout.alert_preference);
        }
    }

	private void setupCurrentAccountCheckbox() {
		// The active account is shown checked and locked; others stay enabled so checking them
		// triggers a switch in onSharedPreferenceChanged.
		currentCheck.setChecked(currentAccountId == accountId);
		currentCheck.setEnabled(currentAccountId != accountId);
		if (currentAccountId != accountId) {
			currentCheck.setSummary("Select to go online with this account.");
		}

		passwordPref.setEnabled(currentAccountId == accountId);
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Deletion runs only when the value becomes true; clearing the per-address file removes
        // every stored value for that address, including the delete flag itself.
        if (KEY_DELETE.equals(key)) {
            if (sharedPreferences.getBoolean(KEY_DELETE, false)) {
                deleteAccount();
	            SharedPreferences pref = getSharedPreferences(address, Context.MODE_PRIVATE);
	            pref.edit().clear().commit();
	            finish();
            }
        } else if (KEY_CURRENT.equals(key)) {
            // Only checking switches accounts; unchecking does nothing.
            if (sharedPreferences.getBoolean(KEY_CURRENT, false))
            {
                mConnection.switchAccountTo(accountId);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Built anew each resume so the account is read only after the service is bound, since the
        // flag listeners send through this connection's transport.
        mConnection = new TransportConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                super.onServiceConnected(className, iBinder);

				getAccountInfoFromDb(address);
			}
        };
        mConnection.bind(this);

        // Listens on the per-address file, where the XML preferences store delete and current.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mConnection != null) {
            mConnection.unbind(this);
        }

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

	@Override
	protected void onStart()
	{
		super.onStart();
		// Descendant URIs are included so a change to any single account row also triggers a
		// reload.
		this.getContentResolver().registerContentObserver(UserContract.Accounts.CONTENT_URI, true, mObserver);
		AnalyticsUtils.activityStart(this);
	}

	@Override
	protected void onStop()
	{
		// Unregistered before super.onStop so no reload starts while the activity is stopped.
		this.getContentResolver().unregisterContentObserver(mObserver);
		super.onStop();
		AnalyticsUtils.activityStop(this);
	}

	@Override
	protected void onDestroy()
	{
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	class AccountObserver extends ContentObserver {
		public AccountObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Reloads on both self and external changes, for example after the transport switches
			// accounts.
			LogUtils.d("Accounts changed selfChange=" + selfChange);
			getAccountInfoFromDb(address);
		}
	}

    private void deleteAccount()
    {
        LogUtils.d("Delete account");
        // The active account is switched away from before its row is deleted; -1 means the current
        // account could not be read.
        if(currentAccountId != -1 && currentAccountId == accountId)
            mConnection.switchAccountTo(alternateAccountId);

        int result = UserContract.Accounts.deleteAccount(this, accountId);

        LogUtils.d("delete result " + result);
    }

    private void getAccountInfoFromDb(final String address)
    {
        // Without an address there is no row to match, so nothing is queried.
        if (!TextUtils.isEmpty(address)) {
            accountInfoTask = new AsyncTask<Void, Void, Cursor>()
            {
                @Override
                protected Cursor doInBackground(Void... params)
                {
                    // Runs off the main thread; the address is bound as a selection argument
                    // rather than concatenated.
                    return getContentResolver().query(UserContract.Accounts.CONTENT_URI, Query.Accounts.getProjection(), Query.Accounts.ADDRESS + "=?", new String[] { address }, null);
                }

                @Override
                protected void onPostExecute(Cursor cursor)
                {

					// Check if task is cancelled
                    if (isCancelled()) {
						return;
					}

                    try {
                        // Only the first matching row is used.
                        if (cursor != null && cursor.moveToFirst()) {
                            password = Query.Accounts.PASSWORD.getString(cursor);
                            isGenerated = Query.Accounts.IS_GENERATED.getInt(cursor) == 1;
		                    isPasswordGenerated = Query.Accounts.IS_PASSWORD_GENERATED.getInt(cursor) == 1;
                            mxitId = Query.Accounts.MXIT_ID.getString(cursor);
                            clientKey = Query.Accounts.CLIENT_KEY.getString(cursor);
		                    avatarId = Query.Accounts.AVATAR_ID.getString(cursor);
		                    displayName = Query.Accounts.DISPLAY_NAME.getString(cursor);
                            flags = Query.Accounts.FLAGS.getLong(cursor);

	                        // Re-read because a switch may have changed the active account since
	                        // onCreate.
	                        currentAccountId = getCurrentAccount();

	                        setupUIfromDB();
                        } else {
                            // No matching row leaves the account uneditable.
                            canSearch.setEnabled(false);
                            canSuggest.setEnabled(false);
                            passwordPref.setEnabled(false);
                            changeMxitIdPref.setEnabled(false);
                            currentCheck.setEnabled(false);
                        }
                    } finally {
                        // The cursor is closed whether or not filling the UI throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            };
            accountInfoTask.execute();
        }
    }

	/**
	 * Reads the single current-account row on the calling thread, using the ID enum's ordinal as
	 * the column index, so the projection order must match the enum. A null or empty cursor throws
	 * inside the try and is caught, so any failure yields -1.
	 */
	private long getCurrentAccount() {
		long currentAccount = -1;

		Cursor cursor = null;
		try {
			cursor = this.getContentResolver().query(UserContract.CurrentAccount.CONTENT_USER_URI, Query.CurrentAccount.getProjection(), null, null, null);
			// should get just one row
			cursor.moveToFirst();

			currentAccount = cursor.getLong(Query.CurrentAccount.ID.ordinal());
		} catch (Throwable t) {
			LogUtils.e("Error retrieving the current account ID", t);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return currentAccount;
	}
}
