/*
 * Runs VoIP rules against the test application, which is a SipManager, and the user content
 * provider. One helper stores a profile, an account and the current-account link; another
 * registers SIP accounts with the calling engine. Listener proxies record the arguments of one
 * named callback. The engine observer's proxy also passes that callback on to the SIP manager, so
 * an engine-side incoming call can be traced through to the UI listener. A second test writes a
 * VoIP account row, lets the account manager read and store it, and checks the columns.
 */
package com.fenvevan.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;

import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.data.Call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/** Rules of the VoIP calls and accounts, through the application's SIP manager and the data store. */
@RunWith(RobolectricTestRunner.class)
public class VoipRulesTest {

    private final SipManager sip = (SipManager) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = sip.getContentResolver();

    /** The signed-in user, with the given address, as the current account; gives its id. */
    private long storeCurrentAccount(String address) throws Exception {
        ContentValues profile = new ContentValues();
        profile.put("presence", 0);
        profile.put("address", address);
        // The new row's id is read from the second path segment of the URI the insert returns.
        long profileId = Long.parseLong(resolver.insert(UserContract.Profiles.CONTENT_URI, profile).getPathSegments().get(1));
        ContentValues account = new ContentValues();
        account.put("mxit_id", "27820000001");
        account.put("profile_id", profileId);
        long accountId = Long.parseLong(resolver.insert(UserContract.Accounts.CONTENT_URI, account).getPathSegments().get(1));
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // The current account is set by an update, run as a batch on the provider's authority,
        // that links it to the account just stored.
        batch.add(ContentProviderOperation.newUpdate(UserContract.CurrentAccount.CONTENT_URI)
                .withValue("account_id", accountId).build());
        resolver.applyBatch("com.fenvevan.android.user", batch);
        return accountId;
    }

    private static void registerSipAccount(String id, String user) {
        XML account = XML.create("account");
        account.setAttribute("id", id);
        account.setChildValue("username", user);
        account.setChildValue("host", "sip.test");
        Instance.Registration.saveAccount(account, false);
    }

    /** An implementation of the interface that hands on the named method's arguments and does nothing else. */
    private static <T> T only(Class<T> type, final String name, final String[] heard, final Object target) {
        // The proxy answers every call with null. Only the named method records its first two
        // arguments as strings into heard and, when a target is given, is invoked on it with the
        // same arguments.
        return type.cast(Proxy.newProxyInstance(VoipRulesTest.class.getClassLoader(), new Class<?>[]{type},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (method.getName().equals(name)) {
                            heard[0] = (String) args[0];
                            heard[1] = (String) args[1];
                            if (target != null) {
                                method.invoke(target, args);
                            }
                        }
                        return null;
                    }
                }));
    }

    @Test(timeout = 20000)
    public void anIncomingCallTellsTheCallScreenWhoIsCalling() throws Exception {
        storeCurrentAccount("m100");
        // "me" uses m100, the current profile's address, and "friend" uses m200; both accounts
        // live in the same engine.
        registerSipAccount("me", "m100");
        registerSipAccount("friend", "m200");
        String[] told = new String[2];
        sip.addUiListener(only(VoipUiListener.class, "onIncomingCall", told, null));
        // The friend's account is on this engine too: the app hears only of the incoming leg.
        String[] reported = new String[2];
        // The engine's observer forwards only onIncomingCall to the SIP manager, which must then
        // tell the UI listener.
        Instance.setObserver(only(Observer.class, "onIncomingCall", reported, sip));

        // "friend" calls m100 at the test host, so the engine raises the incoming leg on "me".
        Instance.Calls.call("friend", "sip:m100@sip.test", Call.DesiredMedia.voiceOnly());
        // Idling the main looper runs whatever the SIP manager posted there, before the UI
        // listener's record is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("me", reported[0]);
        // The observer's second argument must reach the UI as its first, and the caller must be
        // named by its user, m200.
        assertEquals(reported[1], told[0]);
        assertEquals("m200", told[1]);
    }

    @Test
    public void storedVoipAccountKeepsEachValueInItsColumn() throws Exception {
        long accountId = storeCurrentAccount("m100");
        ContentValues info = new ContentValues();
        info.put("account_id", accountId);
        info.put("user_id", "m100");
        info.put("did", "27210000001");
        info.put("sip_password", "sip-secret");
        info.put("turn_password", "turn-secret");
        info.put("turn_address", "turn.test");
        info.put("turn_port", "3478");
        info.put("ttl", 3600);
        // The expiry is set 3,600,000 ms, one hour, ahead of now.
        info.put("expiry_timestamp", String.valueOf(System.currentTimeMillis() + 3600000));
        resolver.insert(UserContract.VoipAccountInfo.CONTENT_URI, info);

        // Read back at start-up, then stored again as after a DID is allocated.
        VoipAccountManager.getInstance().shouldRegisterNewEndpoint(sip);
        VoipAccountManager.getInstance().storeToProvider(sip);

        // A single row after the read and the store shows the store updated the existing row
        // rather than adding one. The three checks catch values moved between the password and
        // address columns.
        Cursor c = resolver.query(UserContract.VoipAccountInfo.CONTENT_URI, Query.VoipAccountsInfo.getProjection(), null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals("turn-secret", Query.VoipAccountsInfo.TURN_PASSWORD.getString(c));
        assertEquals("turn.test", Query.VoipAccountsInfo.TURN_ADDRESS.getString(c));
        assertEquals("sip-secret", Query.VoipAccountsInfo.SIP_PASSWORD.getString(c));
        c.close();
    }
}
