package com.fenvevan.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.comms.MxitService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The settings screens: the main list with the stored accounts, and the account, general and
 * debug screens opened with the intents that the main list gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private ServiceController<MxitService> service;

    @Before
    public void bindService() {
        service = Screens.bindService();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private static Preference titled(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            if (title.equals(String.valueOf(group.getPreference(i).getTitle()))) {
                return group.getPreference(i);
            }
        }
        return null;
    }

    private static MainPreferences openMainSettings() throws Exception {
        // The drawer's settings entry starts it with no extras. An account is listed by its ID.
        final MainPreferences settings = Screens.open(MainPreferences.class, new Intent(Screens.app(), MainPreferences.class));
        final PreferenceGroup accounts = (PreferenceGroup) settings.findPreference("pref_accounts");
        Screens.await("the accounts", () -> titled(accounts, "thandi") != null);
        return settings;
    }

    @Test
    public void mainSettingsListTheAccountsAndOpenAnAccountsSettings() throws Exception {
        long accountId = Screens.storeAccount("thandi", "m1", "Thandi", false);
        MainPreferences settings = openMainSettings();
        PreferenceGroup accounts = (PreferenceGroup) settings.findPreference("pref_accounts");
        Intent add = titled(accounts, "Add account").getIntent();
        assertEquals(accountId, add.getLongExtra("alternateAccountId", 0));
        Screens.await("the list", () -> Screens.shown(settings, "thandi") != null);

        final UserPreferences account = Screens.open(UserPreferences.class, titled(accounts, "thandi").getIntent());
        Screens.await("the account", () -> "thandi's Settings".contentEquals(account.getTitle()));
        CheckBoxPreference current = (CheckBoxPreference) account.findPreference("pref_current");
        assertTrue(current.isChecked());
        assertFalse(current.isEnabled());
        assertEquals(account.getString(R.string.update_mxit_id), account.findPreference("pref_change_mxitid").getTitle());
    }

    @Test
    public void generalSettingsOpenFromTheMainList() throws Exception {
        Screens.storeAccount("thandi", "m1", "Thandi", false);
        Intent general = openMainSettings().findPreference("pref_general").getIntent();
        PreferenceActivity screen = Screens.open(GeneralPreferences.class, general);
        Screens.withText(screen, "Share location");
        assertTrue(((CheckBoxPreference) screen.findPreference("pref_share_location")).isChecked());
    }

    @Test
    public void debugScreenShowsTheCurrentAccount() throws Exception {
        Screens.storeAccount("thandi", "m1", "Thandi", false);
        // Opened from "About" once the easter egg is found.
        final DebugActivity screen = Screens.open(DebugActivity.class, new Intent(Screens.app(), DebugActivity.class));
        final TextView address = (TextView) screen.findViewById(R.id.address_label);
        Screens.await("the account", () -> "m1".contentEquals(address.getText()));
        assertEquals("thandi", ((TextView) screen.findViewById(R.id.mxitid_label)).getText().toString());
    }
}
