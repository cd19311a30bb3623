/*
 * Shows the settings screen, with one entry per stored account followed by an entry for adding an
 * account. An AsyncTask loads accounts from the accounts content URI once the transport service
 * connects after onResume. It loads them again whenever the content observer registered in onStart
 * reports a change, and each load clears and rebuilds the accounts category. Each account entry
 * opens UserPreferences with its address, its id and the id of the next account in cursor order. A
 * touch gesture on the list sets a flag that makes the About entry also open DebugActivity.
 */
package com.fenvevan.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.analytics.AnalyticsUtils;
import com.fenvevan.comms.Config;
import com.fenvevan.comms.TransportConnection;
import com.fenvevan.comms.type.SessionState;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.preferences.IconPreference;
import com.fenvevan.ui.SimpleGestureFilter;
import com.fenvevan.util.InflaterUtils;
import com.fenvevan.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the main preferences page, listing the accounts stored on the device.
 */
public class MainPreferences extends PreferenceActivity implements View.OnTouchListener, SimpleGestureFilter.EasterEggListener
{
  /**
   * Extra naming a fallback account: the next account for account entries, and the current account
   * for the add-account entry.
   */
  public final static String KEY_ALTERNATE_ACCOUNT_ID = "alternateAccountId";

  /**
   * Created anew on every resume and unbound on pause. Its transport supplies avatars for the
   * account entries.
   */
  private TransportConnection mConnection;
  /**
   * Registered in onStart and unregistered in onStop. Each change it reports triggers a full
   * reload.
   */
  private AccountsObserver mObserver;
  /**
   * The most recent load, which onDestroy cancels if it has not finished.
   */
  AsyncTask<Void, Void, Cursor> queryAccountsTask;
  private SimpleGestureFilter eggDetector;
  /**
   * Set only by onEasterEgg and never cleared while this activity lives.
   */
  private boolean debug;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    LayoutInflater.from(this).setFactory(InflaterUtils.getTextViewFactory());
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_main);
    setTitle(R.string.settings_title);
    Preference p = findPreference("pref_general");
    p.setIntent(new Intent(this, GeneralPreferences.class));

    mObserver = new AccountsObserver(null);

    Preference about = findPreference("pref_about");
    if (about != null)
    {
      final Context context = this;
      about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
          // In debug mode the entry opens DebugActivity, and the version toast is shown either
          // way. Returning false leaves the click unconsumed.
          if (debug)
          {
            Intent i = new Intent(MainPreferences.this, DebugActivity.class);
            startActivity(i);
          }
          Toast t = Toast.makeText(MainPreferences.this,
              getString(R.string.title_version) + Config.getClientVersionNumber(context) + "-"
                  + getString(R.string.clientid) + "-2016-01-20 11:36:45 8-)",
              Toast.LENGTH_LONG);
          t.show();
          return false;
        }
      });


    }

    getListView().setOnTouchListener(this);
    eggDetector = new SimpleGestureFilter(this, this);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Loading waits for the service connection so that mConnection.getTransport() is available
    // when avatars are set.
    mConnection = new TransportConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
        super.onServiceConnected(name, service);
        populateAccountsFromCursor();
      }
    };
    mConnection.bind(this);
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    if (mConnection != null)
    {
      mConnection.unbind(this);
    }
  }

  /**
   * Method that gets the cursor iterating through the accounts stored on the device. A preference is populated for each user account on the
   * device. After all the accounts have been iterated through, a preference is added that allows the user to add a new account. If the user
   * navigated to this settings menu from their account, the alternative account id is this logged on account's id.
   */
  private void populateAccountsFromCursor()
  {
    queryAccountsTask = new AsyncTask<Void, Void, Cursor>()
    {
      @Override
      protected Cursor doInBackground(Void... params)
      {
        // The query runs off the UI thread. The cursor then goes to onPostExecute, or to
        // onCancelled, which closes it.
        return getContentResolver().query(UserContract.Accounts.CONTENT_URI, Query.Accounts.getProjection(), null, null, null);
      }

      @Override
      protected void onCancelled(Cursor cursor)
      {
        if (cursor != null)
        {
          cursor.close();
        }
      }

      @Override
      protected void onPostExecute(Cursor cursor)
      {
        if (isCancelled())
          return;

        LogUtils.d("Start populating from accounts");
        PreferenceCategory pc = (PreferenceCategory) findPreference("pref_accounts");
        // Clearing first lets each reload replace the entries rather than duplicate them.
        pc.removeAll();

        long currentAccountId = 0;

        try
        {
          // The first pass collects every id in cursor order, so each row can look up the id of
          // the row after it.
          if (cursor.moveToFirst())
          {
            List<Long> allIds = new ArrayList<Long>(cursor.getCount());
            do
            {
              allIds.add(Query.Accounts.ID.getLong(cursor));
            }
            while (cursor.moveToNext());

            cursor.moveToFirst(); //go back to the first account

            do
            {
              // The alternate id is the next row's id, wrapping to the first, and it stays 0 when
              // there is one account. Example: ids [4, 9, 12] give 4→9, 9→12 and 12→4.
              long alternateAccountId = 0;
              if (cursor.getCount() > 1)
              {
                int alternateId = cursor.getPosition() + 1;
                if (alternateId == cursor.getCount()) //Recycle to the first one
                {
                  alternateId = 0;
                }

                alternateAccountId = allIds.get(alternateId);
              }

              String address = Query.Accounts.ADDRESS.getString(cursor);
              String psw = Query.Accounts.PASSWORD.getString(cursor);
              boolean isGenerated = Query.Accounts.IS_GENERATED.getInt(cursor) == 1;
              boolean isPasswordGenerated = Query.Accounts.IS_PASSWORD_GENERATED.getInt(cursor) == 1;

              String displayName = Query.Accounts.MXIT_ID.getString(cursor);
              String clientKey = Query.Accounts.CLIENT_KEY.getString(cursor);
              String avatarId = Query.Accounts.AVATAR_ID.getString(cursor);
              String statusMsg = Query.Accounts.DISPLAY_NAME.getString(cursor);
              long flags = Query.Accounts.FLAGS.getLong(cursor);

              long accountId = Query.Accounts.ID.getLong(cursor);
              String offlineErrorState = Query.Accounts.OFFLINE_ERROR_STATE.getString(cursor);
              String offlineErrorMessage = Query.Accounts.OFFLINE_ERR_MESSAGE.getString(cursor);

              // Remembered for the add-account entry. It stays 0 if no row is marked current.
              boolean isCurrent = Query.Accounts.IS_CURRENT.getBool(cursor);
              if (isCurrent)
              {
                currentAccountId = accountId; //It might be the current one.
              }

              Intent i = new Intent(MainPreferences.this, UserPreferences.class);
              i.putExtra("address", address);
              i.putExtra("accountId", accountId);
              i.putExtra(KEY_ALTERNATE_ACCOUNT_ID, alternateAccountId);

              IconPreference p = new IconPreference(MainPreferences.this);
              p.setAvatar(mConnection.getTransport(), address, avatarId);
              // A generated id shows statusMsg and asks for an id change. A generated password
              // shows displayName and asks for a password. Otherwise the summary reflects the
              // offline state.
              if (isGenerated)
              {
                p.setTitle(statusMsg);
                p.setSummary(R.string.change_mxit_id);
                p.setLayoutResource(R.layout.alert_preference);
              } else if (!isGenerated && isPasswordGenerated)
              {
                p.setTitle(displayName);
                p.setSummary(R.string.set_password);
                p.setLayoutResource(R.layout.alert_preference);
              } else
              {
                p.setTitle(displayName);
                p.setSummary(makeSummary(offlineErrorState, offlineErrorMessage));
              }
              p.setIntent(i);
              pc.addPreference(p);
            }
            while (cursor.moveToNext());
          }
        } finally
        {
          if (cursor != null)
          {
            cursor.close();
          }
        }

        // Appended after all account entries, and it passes the current account id.
        Intent i = new Intent(MainPreferences.this, AddAccountActivity.class);
        i.putExtra(KEY_ALTERNATE_ACCOUNT_ID, currentAccountId);
        IconPreference p = new IconPreference(MainPreferences.this);
        p.setTitle(getString(R.string.title_add_account));
        p.setIntent(i);

        Drawable d = getResources().getDrawable(R.drawable.add_new_account);
        p.setIcon(d);
        pc.addPreference(p);

        LogUtils.d("Finished populating from accounts");
      }
    };

    queryAccountsTask.execute();
  }

  /**
   * Method that extracts the status message from the updated error state and error message to display on the main
   * preferences page.
   *
   * @param errorState Offline error state of the account
   * @param errorMsg   Offline error message of the account
   * @return Status message displayed to user for specific account
   */
  private String makeSummary(String errorState, String errorMsg)
  {
    String stringResult = getString(R.string.empty);
    // An empty or null state gives the empty string.
    if (!TextUtils.isEmpty(errorState))
    {
      // valueOf throws IllegalArgumentException when the stored string is not a constant name of
      // ConnectionOfflineState.
      SessionState.ConnectionOfflineState e = SessionState.ConnectionOfflineState.valueOf(errorState);

      switch (e)
      {
        case LOGOUT:
        case AUTO_LOGOUT:
          stringResult = getString(R.string.empty);
          break;
        case AUTH_FAILED:
        case CONN_FAILED:
        case INVALID_SOCKET_ADDRESS:
        case LOGIN_FAILED:
          stringResult = errorMsg;
          break;
        // NONE means there is no offline error, so the entry shows the logged-in text.
        case NONE:
          stringResult = getString(R.string.logged_in);
          break;
        default:
          stringResult = errorMsg;
          break;
      }
    }
    return stringResult;
  }

  @Override
  protected void onStop()
  {
    // Unregistered before super.onStop so that no reload starts after the screen stops.
    getContentResolver().unregisterContentObserver(mObserver);
    super.onStop();
    AnalyticsUtils.activityStop(this);
  }

  @Override
  protected void onStart()
  {
    // notifyForDescendants is true, so changes to any URI below the accounts URI also trigger a
    // reload.
    getContentResolver().registerContentObserver(UserContract.Accounts.CONTENT_URI, true, mObserver);
    super.onStart();
    AnalyticsUtils.activityStart(this);
  }

  @Override
  protected void onDestroy()
  {
    if (queryAccountsTask != null && queryAccountsTask.getStatus() != AsyncTask.Status.FINISHED)
    {
      // cancel(false) lets a running query finish, and onCancelled then closes its cursor.
      queryAccountsTask.cancel(false);
      queryAccountsTask = null;
    }
    super.onDestroy();
  }

  class AccountsObserver extends ContentObserver
  {
    public AccountsObserver(Handler handler)
    {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange)
    {
      LogUtils.d("Accounts changed selfChange=" + selfChange);
      populateAccountsFromCursor();
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    eggDetector.onTouchEvent(event);
    // Returns false, so the list still scrolls and handles clicks normally.
    return false;
  }

  @Override
  public void onEasterEgg()
  {
    debug = true;
  }
}
