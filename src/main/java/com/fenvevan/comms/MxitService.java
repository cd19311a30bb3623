/*
 * Runs one ClientConnection for the app and keeps its account in step with the current-account row
 * in the content provider. onCreate builds the connection, queues an account reload on a
 * single-thread executor, watches the current-account URI, starts the profile fetcher and asks
 * over HTTP for an embedding id if none is saved. Content observers call onAccountUpdated, which
 * reloads the account from the provider and connects when the account can log in. Bound clients
 * reach the connection through RemoteConnectionBinder. Its switchAccountTo stops the old
 * connection, installs a new one and writes the new id to the current-account row that the service
 * watches. onDestroy removes the observers, shuts down the executor and stops the connection.
 */
package com.fenvevan.comms;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.fenvevan.R;
import com.fenvevan.analytics.AnalyticsUtils;
import com.fenvevan.client.http.packet.GenericResponse;
import com.fenvevan.client.http.packet.activation.DeviceEmbeddingRequest;
import com.fenvevan.client.http.packet.activation.DeviceEmbeddingResponse;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.comms.http.HttpCallback;
import com.fenvevan.comms.http.HttpConnection;
import com.fenvevan.comms.type.SessionState;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.preferences.Preferences;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.PhoneUtils;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MxitService extends Service implements HttpCallback {

    public static final String NEW_STATUS_RECEIVED = "MXit_New_Status_Received";

    /**
     * Watches the current account's own row; it is null while unregistered, and
     * registerAccountObservers only creates it when it is null.
     */
    private AccountObserver mAccountObserver;

    /**
     * Watches the whole profiles table while the account has no user id yet.
     */
    private AccountObserver mProfileObserver;

    /**
     * Watches the account's own profile row once the user id is known.
     */
    private AccountObserver mProfileAddressObserver;

    /**
     * Holds the live ClientConnection; the service's getConnection and setConnection delegate to
     * it, so replacing the binder's connection switches the whole service to the new one.
     */
    private RemoteConnectionBinder mBinder = new RemoteConnectionBinder();

    private ProfileFetcher profileFetcher = new ProfileFetcher(this);

    /**
     * With a null Handler, onChange runs on whatever thread delivers the notification; it only
     * queues work on the executor.
     */
    private CurrentAccountObserver mCurrentAccountObserver = new CurrentAccountObserver(null);

    /**
     * A single thread runs account reloads one at a time in submission order; onDestroy shuts it
     * down and onAccountUpdated makes a new one if it finds it shut down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public static UUID connectionId;

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.d("service bind");
        // Every bind gets the same binder, so all clients share one connection holder.
        return mBinder;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        LogUtils.d("service is being started...");

        // The connection must exist before onAccountUpdated, because the queued reload reads
        // getConnection().getAccount().
        ClientConnection connection = new ClientConnection(this);

        mBinder.setConnection(connection);

        // Passing true drops any account observers before the first load, so they are registered
        // afresh for the loaded account.
        onAccountUpdated(true);

        // Later changes to the current-account row trigger reloads through CurrentAccountObserver.
        getContentResolver()
            .registerContentObserver(
                UserContract.CurrentAccount.CONTENT_URI, false, mCurrentAccountObserver);

        profileFetcher.start();

        checkEmbeddingId(this);

        checkStorageWritable(this);
    }

    /**
     * Reports writability as the event value: 1 when external storage is writable, 0 otherwise.
     */
    private void checkStorageWritable(Context context) {
    	// check if external storage is writable
    	boolean isWritable = FileUtils.hasExternalStorage(true) ? true : false;

    	// track if storage is writable
    	AnalyticsUtils.trackEvent(context, "System", "system.EXTERNAL_STORAGE_WRITABLE", "", Long.valueOf(isWritable ? 1l : 0l));
    }

    /**
     * Returns whatever connection the binder holds at the moment; switchAccountTo replaces it, so
     * a reference kept across a switch points at the stopped connection.
     */
    public final ClientConnection getConnection() {
        return mBinder.getConnection();
    }

    private final void setConnection(ClientConnection connection) {
        mBinder.setConnection(connection);
    }

    /**
     * Synchronized with registerAccountObservers so that a reset and a registration never
     * interleave. Setting the fields to null lets the next registration create fresh observers.
     */
    private synchronized void unregisterAccountObservers() {
        if (mAccountObserver != null) {
            getContentResolver().unregisterContentObserver(mAccountObserver);
        }
        if (mProfileObserver != null) {
            getContentResolver().unregisterContentObserver(mProfileObserver);
        }
        if (mProfileAddressObserver != null) {
            getContentResolver().unregisterContentObserver(mProfileAddressObserver);
        }

        mAccountObserver = null;
        mProfileObserver = null;
        mProfileAddressObserver = null;
    }

    /**
     * Registers observers on the account row and on the account's profile.
     *
     * @param account
     */
    private synchronized void registerAccountObservers(Account account) {

        // An id of zero or less, such as the -1 of an unloaded account, means there is no account
        // row to watch.
        if (mAccountObserver == null) {
            if (account.getAccountId() > 0) {
                mAccountObserver = new AccountObserver(null);
                Uri uri = UserContract.Accounts.buildAccountUri(account.getAccountId());
                LogUtils.i("account uri=" + uri);
                getContentResolver().registerContentObserver(uri, false, mAccountObserver);
            }
        }

        // Once the user id is known, only that profile row is watched, and the table-wide observer
        // is unregistered.
        if (mProfileAddressObserver == null) {
            if (account.hasUserId()) {
                mProfileAddressObserver = new AccountObserver(null);
                Uri uri = UserContract.Profiles.buildProfileUri(account.getUserId());
                LogUtils.i("profile address uri=" + uri);
                getContentResolver().registerContentObserver(uri, false, mProfileAddressObserver);
                if (mProfileObserver != null) {
                    getContentResolver().unregisterContentObserver(mProfileObserver);
                }
            } else {
                // Without a user id, a change anywhere in the profiles table triggers a reload.
                // When the reload finds a user id, the next registration moves to the row
                // observer.
                if (mProfileObserver == null) {
                    mProfileObserver = new AccountObserver(null);
                    LogUtils.i("profile uri=" + UserContract.Profiles.CONTENT_URI);
                    getContentResolver().registerContentObserver(UserContract.Profiles.CONTENT_URI,
                        false, mProfileObserver);
                }
            }
        }

    }

    /**
     * Reloads the current account and connects if it is able to log in.
     *
     * @param accountSwitched
     */
    private void onAccountUpdated(final boolean accountSwitched) {
        // After onDestroy has called shutdownNow the executor rejects tasks, so a replacement is
        // made to keep later reloads running.
        if ((executor.isShutdown()) || (executor.isTerminated())) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.submit(new Runnable() {

            @Override
            public void run() {
                // The connection is read inside the task so that the reload uses the one current
                // when it runs, which may be a connection installed by switchAccountTo.
                final ClientConnection connection = getConnection();
                long accountId = connection.getAccount().getAccountId();

                LogUtils.i("updating account: accountSwitched=" + accountSwitched + " accountId=" + accountId);

                Cursor cursor = null;
                boolean hasAccount = false;
                try {
                    if (accountSwitched) {
                        // Observers are dropped before the query so that registerAccountObservers
                        // sets them up again for the newly loaded ids.
                        unregisterAccountObservers();
                    }
                    cursor = getContentResolver().query(
                        UserContract.CurrentAccount.CONTENT_USER_URI,
                        Query.CurrentAccount.getProjection(), null, null, null);
                    if (cursor.moveToFirst()) {
                        // got an account
                        hasAccount = true;
                        // The row is applied only when the connection's account is still unset
                        // (-1) or has the same id. For example, if the connection holds account 5
                        // and the row says 5, it updates; if the row says 7, the account is left
                        // as is.
                        if ((accountId == -1)
                                || (accountId == Query.CurrentAccount.ID.getLong(cursor))) {
                            // update reports whether anything changed. Observers are only
                            // re-registered after a change, and registration skips any observer
                            // that is already present.
                            boolean updated = connection.getAccount().update(cursor);

                            if (updated) {
                                registerAccountObservers(connection.getAccount());
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                	// A failure is only logged. Whether a connect follows still depends on whether
                	// a row had already been found.
                	LogUtils.e("Unable to get current user", e);
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // don't attempt to login if we have no account
                if (hasAccount && !executor.isShutdown()) {
                    if (getConnection().getAccount().canLogin()) {
                        getConnection().connect();
                    }
                }
            }
        });
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        LogUtils.d("service is being destroyed...");

        // The observers are removed first so that no new reloads are queued while the service
        // tears down.
        getContentResolver().unregisterContentObserver(mCurrentAccountObserver);

        unregisterAccountObservers();

        // shutdownNow interrupts a reload in progress and drops queued ones; the reload also
        // checks isShutdown before it connects.
        executor.shutdownNow();

        profileFetcher.stop();

        if (getConnection() != null) {
            getConnection().stopAndWaitForLogout();
        }

        // track destroy
        AnalyticsUtils.trackEvent(this, "Service", "service.destroy", "");

        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startid) {
        // Only logs; all setup happens in onCreate.
        LogUtils.d("service is being started...");
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not read, so a null intent on restart does no harm.
        return Service.START_STICKY;
    }

    /**
     * Requests an embedding id when none has been saved yet.
     *
     * @param context
     */
    private void checkEmbeddingId(final Context context) {
        // The first entry of the activation_values array is used as the request URL.
        String targetUrl = (context.getResources().getStringArray(R.array.activation_values))[0];
        String embeddingId = Preferences.getEmbedid(context);

        final boolean bFirstTime = false;

        // The unique device id is sent as the campaign id.
        String campaignId = PhoneUtils.getUniqueDeviceId(context);

        // The request is only made when no embedding id is saved. httpCallback saves the id from
        // the response, so later starts skip the request.
        if (TextUtils.isEmpty(embeddingId)) {
            DeviceEmbeddingRequest req =
                new DeviceEmbeddingRequest(targetUrl, campaignId, Integer.parseInt("0"));
            DeviceEmbeddingResponse response = new DeviceEmbeddingResponse();
            HttpConnection.getInstance().addRequest(req, response, this, bFirstTime);
        }
    }

    @Override
    public void httpCallback(GenericResponse response) {
        // check for any errors
        if (response.hasError()) {
            // Errors are only logged. Nothing is saved, so the next onCreate asks again.
            LogUtils.d(getString(R.string.network_error) + " Status: " +
                response.getHttpStatusCode() + " Code: " + response.getErrorCode());
            return;
        }

        switch (response.getCommandType()) {
            // device embedding response
            case 7: {

                // The cast relies on this command type always carrying a DeviceEmbeddingResponse.
                // Other command types fall through the switch unhandled.
                DeviceEmbeddingResponse r = (DeviceEmbeddingResponse) response;
                Preferences.setEmbedid(this, r.getEmbeddingId());
                break;
            }

        }
    }

    /**
     * Reloads the account when the current account changes.
     */
    class CurrentAccountObserver extends ContentObserver {

        public CurrentAccountObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Passing true drops and re-registers the account observers, since the current account
            // may now be a different one.
            onAccountUpdated(true);
        }
    }

    /**
     * Used for the account row, the profile table and the profile row. Passing false reloads while
     * keeping the registered observers.
     */
    class AccountObserver extends ContentObserver {

        public AccountObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            onAccountUpdated(false);
        }
    }

    /**
     * The Binder handed to bound clients. Most accessors return null, -1 or an empty string while
     * no connection is set, instead of failing.
     */
    class RemoteConnectionBinder extends Binder implements RemoteConnection {

        private ClientConnection mConnection;

        @Override
        public ClientTransport getTransport() {
            return mConnection != null ? mConnection.getTransport() : null;
        }

        @Override
        public Account getCurrentAccount() {
            return mConnection != null ? mConnection.getAccount() : null;
        }

        private long getCurrentAccountId() {
            Account account = getCurrentAccount();
            // -1 matches the unset id that onAccountUpdated treats as accepting any row.
            return account != null ? account.getAccountId() : -1;
        }

        /**
         * @param accountId
         */
        @Override
        public void switchAccountTo(long accountId) {

            // Switching to the current account only reloads it: no stop, no analytics event, no
            // database write. A login screen saves a new password and resets a refused state
            // before it switches; the reload after that reset is what logs in again.
            if (accountId == getCurrentAccountId()) {
                LogUtils.i("not switching: accountId=" + accountId +
                    " is already the current account");
                onAccountUpdated(false);
                return;
            }

            LogUtils.i("switching to accountId=" + accountId);

            // track switching users
            AnalyticsUtils.trackEvent(MxitService.this, "Service", "service.switchuser", "");

            // The old connection is only asked to stop. The listener just logs the outcome, and
            // the switch goes on without waiting.
            RequestFuture stopFuture = getConnection().stop();

            stopFuture.addListener(new ClientFutureListener() {

                /* (non-Javadoc)
                 * @see com.fenvevan.client.protocol.common.ClientFutureListener#operationComplete(com.fenvevan.client.protocol.common.ClientFuture)
                 */
                @Override
                public void operationComplete(ClientFuture future) {
                    if (LogUtils.isDebug()) {
                        LogUtils.d("clientConnection stop completed successfully");
                    }
                }

                /* (non-Javadoc)
                 * @see com.fenvevan.client.protocol.common.ClientFutureListener#exceptionCaught(com.fenvevan.client.protocol.common.ClientFuture, java.lang.Throwable)
                 */
                @Override
                public void exceptionCaught(ClientFuture future, Throwable t) {
                    if (LogUtils.isDebug()) {
                        LogUtils.d("clientConnection stop completed with exception", t);
                    }
                }
            });

            // swap accounts
            if (accountId > 0) {
            	// Only a positive id gets a fresh connection. For zero or less, the stopped
            	// connection stays in the binder while the row is still written.
            	mBinder.setConnection(new ClientConnection(MxitService.this));
            	mBinder.getConnection().getAccount().setAccountId(accountId);
            	
            	LogUtils.d("Connection just created, account ID:" + getConnection().getAccount().getAccountId() + 
                        ", Session Error State: " + getConnection().getSessionState().getOfflineErrorState());
                
            }

            ContentValues values = new ContentValues();
            // The id is stored in the current-account row, which mCurrentAccountObserver watches.
            values.put("account_id", Long.valueOf(accountId));

            // check if we have a current account
            Cursor cursor =
                getContentResolver().query(UserContract.CurrentAccount.CONTENT_URI,
                    new String[] {
                        "_id"
                    }, null, null, null);

            // update rather than insert
            boolean hasAccount = (cursor != null) && cursor.moveToFirst();
            if (cursor != null) {
                cursor.close();
            }

            if (hasAccount) {
                getContentResolver().update(UserContract.CurrentAccount.CONTENT_URI, values, null,
                    null);
            }
            else {
                getContentResolver().insert(UserContract.CurrentAccount.CONTENT_URI, values);
            }
            
            // Logged after the write to show the connection's account id and offline error state
            // at that point.
            LogUtils.d("DB updated, account ID: " + getConnection().getAccount().getAccountId() + ", Session Error State " + getConnection().getSessionState().getOfflineErrorState());

        }

        /**
         * Resets the connection state to default values so that the reconnection
         * functionality can be used without having to switch between active accounts.
         */
        @Override
        public void resetConnectionState() {
        	// Unlike most accessors here, this one has no null guard around the connection.
        	getConnection().resetConnectionState(); 
        }

        /**
         * Allows to force a reconnection to the MXit backend
         * @param forceRetryCountReset
         */
        @Override
        public void reconnect(boolean forceRetryCountReset) {
            if(mConnection != null)
            {
            	// The current session is dropped with CONN_FAILED before a fresh connect.
            	mConnection.disconnect(SessionState.ConnectionOfflineState.CONN_FAILED, "Connection failed", true);
            	if(forceRetryCountReset)
                {
                	// Resetting the counter here, before connect, lets the new attempt start from
                	// a zero retry count.
                	mConnection.resetReconnectCounter();                    
                }				
                mConnection.connect();
            }
        }
        
        @Override
        public int getCurrentReconnectionRetryCount() {
        	// -1 signals that there is no connection.
        	return mConnection !=null ? mConnection.getCurrentReconnectionRetryCount() : -1;
        }

        @Override
        public void startAutoAwayMonitor() {
            if (mConnection != null) {
                getConnection().startAutoAwayMonitor();
            }
        }

        @Override
        public void stopAutoAwayMonitor() {
            if (mConnection != null) {
                getConnection().stopAutoAwayMonitor();
            }
        }

        ClientConnection getConnection() {
            return mConnection;
        }

        /**
         * @param mConnection
         */
        void setConnection(ClientConnection mConnection) {
            this.mConnection = mConnection;
        }

		@Override
		public String tryGetLocalIpAddress() {
			// An empty string signals that there is no connection.
			return mConnection != null ? mConnection.tryGetLocalIpAddress() : "";
		}
    }
}
