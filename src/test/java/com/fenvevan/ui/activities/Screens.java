package com.fenvevan.ui.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevan.client.protocol.util.Encryption;
import com.fenvevan.comms.MxitService;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.AppHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Screen-test fixture: an account stored through the app's provider as a login leaves it, a
 * roster entry, and MxitService handed to bindService as Android would.
 */
public final class Screens {

    static final String KEY = "0123456789abcdef";

    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Stores an account with its profile and makes it current. It has no distribution code, so a
     * bound service does not try to log in.
     */
    static long storeAccount(String mxitId, String address, String displayName, boolean generated) throws Exception {
        ContentResolver resolver = app().getContentResolver();
        ContentValues profile = new ContentValues();
        profile.put("presence", 0);
        profile.put("country", "ZA");
        profile.put("address", address);
        profile.put("display_name", displayName);
        long profileId = Long.parseLong(
                resolver.insert(UserContract.Profiles.CONTENT_URI, profile).getPathSegments().get(1));
        ContentValues account = new ContentValues();
        account.put("mxit_id", mxitId);
        account.put("password", Encryption.encrypt(KEY, "secret"));
        account.put("client_key", KEY);
        account.put("socket_connections", "127.0.0.1:9119;");
        account.put("profile_id", profileId);
        account.put("is_generated", generated ? 1 : 0);
        account.put("is_password_generated", generated ? 1 : 0);
        long accountId = Long.parseLong(
                resolver.insert(UserContract.Accounts.CONTENT_URI, account).getPathSegments().get(1));
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(ContentProviderOperation.newUpdate(UserContract.CurrentAccount.CONTENT_URI)
                .withValue("account_id", accountId).build());
        resolver.applyBatch("com.fenvevan.android.user", batch);
        return accountId;
    }

    /** A roster entry of the given sub type (83 is a suggestion), written as the roster writes it. */
    static void addContact(long accountId, String address, String name, int subType) throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(ContentProviderOperation.newUpdate(UserContract.Profiles.buildProfileUri(address))
                .withValue("presence", 1).withValue("contact_type", 0)
                .withValue("default_display_name", name).build());
        batch.add(ContentProviderOperation.newUpdate(UserContract.Contacts.uriByAddress(address, accountId))
                .withValue("name", name).withValue("sub_type", subType).withValue("deleted", false)
                .withValue("hidden", false).build());
        app().getContentResolver().applyBatch("com.fenvevan.android.user", batch);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Creates MxitService and registers its binder, so bindService connects as on a device. */
    static ServiceController<MxitService> bindService() {
        return AppHost.bindService();
    }

    /** The shown view whose text is exactly the given text, as a user finds it; else null. */
    public static View shown(Activity activity, CharSequence text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    /** The same within this view, such as a dialog's window. */
    public static View shown(View root, CharSequence text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())
                    && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    public static View withText(Activity activity, CharSequence text) {
        View view = shown(activity, text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        return view;
    }

    /** Taps the list row that shows this text, as a finger does. */
    public static void tapRow(Activity activity, CharSequence text) {
        View row = withText(activity, text);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Runs the main looper until the condition holds; loaders and tasks finish on other threads. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
