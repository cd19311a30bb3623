/*
 * Runs user flows against a Comms server where alice is logged in: picking a profile avatar and
 * cover, renaming a group, reporting abuse twice, toggling privacy settings, and choosing a chat
 * font size. Because some flows must start on the login or settings screens first, each test
 * builds MainActivity with openMain only when it needs it. Each step is followed by Comms.await
 * until the screen, server reply or stored value it expects is there. bitmapOf and showsPicture
 * tell a server picture apart from a placeholder, pickPicture answers the gallery chooser with a
 * file it writes, and storedFlags reads the account row from the app's content provider.
 */
package com.fenvevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.client.protocol.client.Client;
import com.fenvevan.comms.Comms;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.activities.GeneralPreferences;
import com.fenvevan.ui.activities.LoginActivity;
import com.fenvevan.ui.activities.MainActivity;
import com.fenvevan.ui.activities.MainPreferences;
import com.fenvevan.ui.activities.Screens;
import com.fenvevan.ui.activities.UserPreferences;
import com.fenvevan.ui.fragments.CreateGroupFragment;
import com.fenvevan.ui.fragments.EditGroupFragment;
import com.fenvevan.ui.fragments.GroupsFragment;
import com.fenvevan.ui.fragments.MessageFragment;
import com.fenvevan.ui.fragments.ProfileEditFragment;
import com.fenvevan.ui.fragments.ProfileFragment;
import com.fenvevan.ui.fragments.ReportAbuseFragment;
import com.fenvevan.ui.views.RoundedAvatarDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import standin.http.HttpStandIns;

/**
 * The own profile's pictures, a group renamed, abuse reported, the chat font size and the privacy options, as the
 * user does them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Created per test instance, and alice is logged in on it before each test.
     */
    private final Comms comms = new Comms();
    /**
     * Set only by the abuse test, which is why stop checks it for null.
     */
    private HttpStandIns http;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        comms.serve().login("alice");
    }

    @After
    public void stop() {
        // The HTTP server is stopped before comms, and only if a test started one.
        if (http != null) {
            http.stop();
        }
        comms.stop();
    }

    /**
     * Kept apart from logIn so a test can open the login or settings screens before MainActivity
     * exists.
     */
    private void openMain() {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Looks only at the form's direct children and returns the first EditText; a field nested
     * deeper is not found and the assertion fails.
     */
    private static EditText reasonField(ViewGroup form) {
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof EditText) {
                return (EditText) form.getChildAt(i);
            }
        }
        throw new AssertionError("no reason field");
    }

    /** The picture an image view shows, also through a fade-in or as a round avatar; null for a colour or nothing. */
    private static Bitmap bitmapOf(ImageView view) throws Exception {
        // A fade-in shows as a LayerDrawable whose last layer is the image being faded in, for
        // example index 1 of a two-layer transition.
        Drawable drawable = view.getDrawable();
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            drawable = layers.getDrawable(layers.getNumberOfLayers() - 1);
        }
        if (drawable instanceof RoundedAvatarDrawable) {
            // RoundedAvatarDrawable has no getter for its bitmap, so the mBitmap field is read by
            // reflection.
            Field bitmap = RoundedAvatarDrawable.class.getDeclaredField("mBitmap");
            bitmap.setAccessible(true);
            return (Bitmap) bitmap.get(drawable);
        }
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** True when the view shows a picture that came from the server, not the app's placeholder. */
    private static boolean showsPicture(View view) throws Exception {
        Bitmap bitmap = bitmapOf((ImageView) view);
        // Robolectric's shadow gives -1 for a bitmap not decoded from a resource, so a picture
        // decoded from the server's data counts and a resource placeholder does not.
        return bitmap != null && shadowOf(bitmap).getCreatedFromResId() == -1;
    }

    /** Taps the image, and picks a picture from the gallery the chooser offers. */
    private void pickPicture(ImageView image, String name) throws Exception {
        // The file is written to the app's cache directory, so the app can read it back from the
        // file URI.
        File picture = new File(main.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(picture);
        // A 60×30 ARGB bitmap is enough to give the upload real PNG data; PNG is lossless, so the
        // quality value of 100 has no effect.
        Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        image.performClick();
        // The click should start the chooser for a result; answering that same intent with
        // RESULT_OK and the file's URI is how a picked gallery image reaches the screen.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    @Test(timeout = 60000)
    public void coverAndAvatarPickedOnEditProfileShowOnTheOwnProfile() throws Exception {
        openMain();
        ProfileEditFragment.with(main).show();
        Comms.await("the profile form", () -> shown() instanceof ProfileEditFragment);
        // The avatar and the cover each go through the chooser in turn, and each result is
        // delivered before the next click.
        pickPicture((ImageView) main.findViewById(R.id.avatar), "avatar.png");
        pickPicture((ImageView) main.findViewById(R.id.cover_image), "cover.png");

        ProfileFragment.with(main).setAddresss("alice").show();
        Comms.await("the own profile", () -> shown() instanceof ProfileFragment);
        // Both views have to show a non-resource bitmap at once, which holds only after the
        // uploads have reached the server and come back on the profile.
        Comms.await("the avatar and the cover from the server", () ->
                showsPicture(shown().getView().findViewById(R.id.small_avatar))
                && showsPicture(shown().getView().findViewById(R.id.cover_image)));
    }

    @Test(timeout = 60000)
    public void aGroupRenamedShowsItsNewNameInTheGroupsListAndInAMembersRoster() throws Exception {
        // bob's client is kept so he can log out and back in at the end.
        Client bob = comms.friend("bob");
        openMain();
        CreateGroupFragment.with(main).show();
        Comms.await("the new group form", () -> shown() instanceof CreateGroupFragment);
        ((CreateGroupFragment) shown()).setAddressess(new ArrayList<String>(Arrays.asList("bob")));
        ((EditText) main.findViewById(R.id.group_name)).setText("Team");
        main.findViewById(R.id.create_group).performClick();
        Comms.await("the group's chat", () -> shown() instanceof MessageFragment);
        GroupsFragment.with(main).show();
        Comms.await("the group in the list", () -> Screens.shown(main, "Team") != null);

        // MainScreensTest opens a group with contact type 27, so the first row with that type is
        // taken as the new group. moveToFirst's result is not checked, so with no such row
        // getString fails.
        Cursor group = main.getContentResolver().query(UserContract.Profiles.CONTENT_URI, new String[] {"address"},
                "contact_type=27", null, null);
        group.moveToFirst();
        String address = group.getString(0);
        group.close();
        EditGroupFragment.with(main).setGroupAddress(address).show();
        Comms.await("the group's form", () -> shown() instanceof EditGroupFragment);
        ((EditText) main.findViewById(R.id.group_name)).setText("Crew");
        // The edit form reuses the create_group button id for saving.
        main.findViewById(R.id.create_group).performClick();

        Comms.await("the groups list", () -> shown() instanceof GroupsFragment);
        Comms.await("the new name in the list", () -> Screens.shown(main, "Crew") != null);

        // A member who logs in again finds it under the new name in his roster.
        assertTrue(bob.logout().join(5000));
        Client again = comms.user("bob");
        Comms.await("bob's roster", () -> again.getContact(address) != null);
        assertEquals("Crew", again.getContact(address).getNickname());
    }

    @Test(timeout = 60000)
    public void abuseReportedIsSentOnceAndRefusedAgain() throws Exception {
        comms.friend("bob");
        // The HTTP server on port 8099 answers the login screen's configuration and country
        // requests, and also takes the report.
        http = comms.http(8099);
        // The address comes from the activation configuration, which the login screen fetches, and
        // then the countries, once a phone number is typed as the id.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText id = (EditText) login.findViewById(R.id.login_username);
        id.requestFocus();
        // The id is typed into the username field and then focus moves away, because the country
        // list is fetched only once a phone number has been entered as the id.
        id.setText("27820000001");
        login.findViewById(R.id.login_password).requestFocus();
        Comms.await("the countries", () -> ((Spinner) login.findViewById(R.id.county_code)).getAdapter() != null);
        openMain();

        // The same report runs twice: the first toast must say it was sent, and the second must
        // say it could not be, because bob has already been reported.
        for (String expected : new String[] {"Report sent", "The report could not be sent"}) {
            ProfileFragment.with(main).setAddresss("bob").show();
            Comms.await("bob's profile", () -> shown() instanceof ProfileFragment);
            shadowOf(main).clickMenuItem(R.id.action_report);
            Comms.await("the report form", () -> shown() instanceof ReportAbuseFragment);
            // The reason field is found by walking the form, since the test uses no view id for
            // it.
            reasonField((ViewGroup) shown().getView()).setText("spam");
            Screens.shown(main, "Report").performClick();
            // Only the most recent toast is compared, so each round waits for its own message.
            Comms.await(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /** Settings, then the account: its settings once they have read the account. */
    private static UserPreferences accountSettings() throws Exception {
        // The settings screen lists accounts by id and has to have read alice's account before the
        // row can be tapped.
        MainPreferences settings = Robolectric.buildActivity(MainPreferences.class).setup().get();
        Comms.await("the account in the settings", () -> Screens.shown(settings, "alice") != null);
        Screens.tapRow(settings, "alice");
        // The account screen is built from the intent the tap started, so it gets the same extras
        // the app passes.
        UserPreferences account = Robolectric.buildActivity(UserPreferences.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // pref_suggest becoming enabled is what shows that the account's values have been loaded
        // into the screen.
        Comms.await("the account's settings", () -> account.findPreference("pref_suggest").isEnabled());
        return account;
    }

    private static boolean ticked(UserPreferences account, String key) {
        return ((CheckBoxPreference) account.findPreference(key)).isChecked();
    }

    /** The account's flags as the app stored them from the server's reply. */
    private static long storedFlags() {
        Cursor account = RuntimeEnvironment.getApplication().getContentResolver().query(
                UserContract.Accounts.CONTENT_URI, new String[] {"flags"}, "address=?", new String[] {"alice"}, null);
        account.moveToFirst();
        long flags = account.getLong(0);
        account.close();
        return flags;
    }

    @Test(timeout = 60000)
    public void privacyOptionsUntickedShowUntickedWhenTheAccountsSettingsAreReopened() throws Exception {
        UserPreferences account = accountSettings();
        Screens.tapRow(account, "Suggest me to others");
        // 8 and 10 are the stored values expected after each untick; waiting for them ensures the
        // server has replied before the screen is closed and reopened.
        Comms.await("the reply stored", () -> storedFlags() == 8);
        account.finish();

        // Opened again from scratch, so the ticks come from the stored account and not from the
        // previous screen's state.
        account = accountSettings();
        assertFalse(ticked(account, "pref_suggest"));
        assertTrue(ticked(account, "pref_search"));
        Screens.tapRow(account, "Others can find me");
        Comms.await("the reply stored", () -> storedFlags() == 10);
        account.finish();

        account = accountSettings();
        assertFalse(ticked(account, "pref_suggest"));
        assertFalse(ticked(account, "pref_search"));
    }

    @Test(timeout = 60000)
    public void chatFontSizePickedInSettingsIsTheChatsTextSize() throws Exception {
        Client bob = comms.friend("bob");
        // bob sends before alice opens the chat so the message is already there to measure.
        bob.sendMessage("alice", "hello alice", 1, 0);

        GeneralPreferences settings = Robolectric.buildActivity(GeneralPreferences.class).setup().get();
        Screens.tapRow(settings, "Chat font size");
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(sizes);
        ListView items = sizes.getListView();
        // Clicks the third item, at position 2, passing the row's view, position and id just as a
        // real tap would.
        items.performItemClick(items.getChildAt(2), 2, items.getItemIdAtPosition(2));
        // The tap posts the dialog's dismissal to its window, which the host does not run.
        sizes.dismiss();
        Comms.await("the sizes closed", () -> !sizes.isShowing());

        openMain();
        MessageFragment.with(main).setAddress("bob").setContactType(0).setSubType(66).show();
        Comms.await("bob's message", () -> Screens.shown(main, "hello alice") != null);
        // The third size is expected to be 23 sp-like units scaled by density, for example 23
        // pixels at a density of 1.0 or 34.5 at 1.5; the 0.01 tolerance absorbs float rounding.
        float large = 23 * main.getResources().getDisplayMetrics().density;
        assertEquals(large, ((TextView) Screens.shown(main, "hello alice")).getTextSize(), 0.01f);
    }
}
