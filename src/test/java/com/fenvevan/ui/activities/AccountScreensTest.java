/*
 * Opens each account-related activity through Screens with the same intent and extras its caller
 * would use, while an MxitService is bound for the whole test. Screens can store accounts and
 * contacts before a screen opens, and the tests then check which views are shown, whether buttons
 * are enabled, and which activity a tap starts. Some steps wait with Screens.await, and the main
 * looper is idled where fragment transactions have to run before a view is looked up.
 */
package com.fenvevan.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.client.http.Country;
import com.fenvevan.comms.MxitService;
import com.fenvevan.comms.event.Event;
import com.fenvevan.datamodel.RegistrationFragment;
import com.fenvevan.ui.AppHost;
import com.fenvevan.ui.fragments.NewProfileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The account screens, each opened with the intent its caller builds: the add-account wizard and
 * the login, sign-up, password, change-id and find-friends screens it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Bound before and destroyed after every test, so each screen finds a running service and none
     * survives into the next test.
     */
    private ServiceController<MxitService> service;

    @Before
    public void bindService() {
        service = Screens.bindService();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private static Intent intent(Class<?> type) {
        return new Intent(Screens.app(), type);
    }

    /**
     * Takes the next activity started from this one off the shadow's queue, so successive calls
     * return successive starts.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void addAccountLeadsToLoginAndSignUp() {
        // Settings pass the current account, to go back to when the wizard is cancelled.
        AddAccountActivity wizard = Screens.open(AddAccountActivity.class,
                intent(AddAccountActivity.class).putExtra("alternateAccountId", 0L));
        Screens.withText(wizard, "I already have an account").performClick();
        // Each tap is checked right after it happens, so the queue holds only that tap's start.
        assertEquals(LoginActivity.class.getName(), nextStarted(wizard));
        Screens.withText(wizard, "Sign up").performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted(wizard));
    }

    @Test
    public void loginOpensEmptyOrAsARetryOfAFailedAccount() {
        LoginActivity login = Screens.open(LoginActivity.class, intent(LoginActivity.class));
        View button = Screens.withText(login, "Log in");
        // With empty id and password fields the login button starts out disabled.
        assertFalse(button.isEnabled());

        // The account-error card retries with the account's id.
        LoginActivity retry = Screens.open(LoginActivity.class, intent(LoginActivity.class)
                .putExtra("accountId", 4L).putExtra("loginRetry", true).putExtra("mxitId", "thandi"));
        assertEquals("thandi", ((EditText) retry.findViewById(R.id.login_username)).getText().toString());
        // The retry form shows a "Try again" button where a plain login would show "Log in".
        Screens.withText(retry, "Try again");
    }

    @Test
    public void signUpShowsNumberThenCodeThenProfile() {
        RegisterActivity register = Screens.open(RegisterActivity.class, intent(RegisterActivity.class));
        assertTrue(register.findViewById(R.id.mobile_number_register).isShown());

        // The registration data gives the screen that follows the mobile number one; idling the
        // main looper runs the pending transaction so the OTP field exists before the check.
        RegistrationFragment.getInstance(register, false).getNextFragment(register).show(register);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(register.findViewById(R.id.OTP).isShown());

        NewProfileFragment.with(register).build().show(register);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(register.findViewById(R.id.first_name_profile).isShown());
    }

    @Test(timeout = 30000)
    public void aFailedSignUpCanBeSentAgain() throws Exception {
        final RegisterActivity register = Screens.open(RegisterActivity.class, intent(RegisterActivity.class));
        RegistrationFragment regData = RegistrationFragment.getInstance(register, false);
        // A country is set because sign-up needs one before it can send a request.
        regData.setCountry(new Country("ZA", "27", "00", "South Africa", "0"));
        NewProfileFragment profile = NewProfileFragment.with(register).build();
        profile.show(register);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) register.findViewById(R.id.first_name_profile)).setText("Thandi");
        ((Spinner) register.findViewById(R.id.gender_spinner)).setSelection(2);
        // Delivers a result carrying year 1990 straight to the profile screen under request code
        // 1001.
        profile.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("year", 1990));

        // No activation server answers on this machine, so the request fails.
        final View finish = register.findViewById(R.id.btn_profile_finish);
        finish.performClick();
        // While the request is being sent the finish button is hidden; it has to come back with
        // the error so the user can send again.
        assertFalse(finish.isShown());
        Screens.await("the error", () -> register.findViewById(R.id.label_error).isShown());
        assertTrue(finish.isShown());
        // The progress view has to be gone once the error shows.
        assertFalse(register.findViewById(R.id.progress_new_profile).isShown());
    }

    @Test
    public void passwordScreenAsksForTheOldPasswordOfTheCurrentAccount() throws Exception {
        // Stores an account for thandi so the password screen has a current account to load.
        Screens.storeAccount("thandi", "m1", "Thandi", false);
        final PasswordActivity screen = Screens.open(PasswordActivity.class, intent(PasswordActivity.class));
        final View set = Screens.withText(screen, "Set password");
        // The button becomes enabled only after the account has been read.
        Screens.await("the account", () -> set.isEnabled());
        assertTrue(screen.findViewById(R.id.old_password).isShown());

        // A password being set can not be sent again.
        ((EditText) screen.findViewById(R.id.old_password)).setText("secret");
        ((EditText) screen.findViewById(R.id.new_password)).setText("secret2");
        ((EditText) screen.findViewById(R.id.new_password_reenter)).setText("secret2");
        set.performClick();
        // The account is not online, so no answer comes: the change is still under way.
        assertFalse(set.isEnabled());
        assertTrue(screen.findViewById(R.id.progress_new_profile).isShown());
    }

    @Test
    public void changeIdScreenShowsTheCurrentId() throws Exception {
        Screens.storeAccount("thandi", "m1", "Thandi", false);
        final ChangeMxitIdActivity screen = Screens.open(ChangeMxitIdActivity.class, intent(ChangeMxitIdActivity.class));
        final TextView id = (TextView) screen.findViewById(R.id.login_username);
        Screens.await("the account", () -> "thandi".equals(id.getText().toString()));
        assertTrue(Screens.withText(screen, "Update").isEnabled());
        // Changing the id does not ask for a new password, so that field must stay hidden.
        assertFalse(screen.findViewById(R.id.new_password).isShown());
    }

    @Test
    public void findFriendsShowsSuggestionsAfterSignUp() throws Exception {
        // An account stored with an empty id and the final flag true, and with one contact of type
        // 83, is enough to give a suggestion to show.
        long accountId = Screens.storeAccount("", "m1", "Thandi", true);
        Screens.addContact(accountId, "m2", "Sipho", 83);
        // The preference file named after the account's "m1" already records a matches response,
        // so the screen can show suggestions without waiting for the server.
        Screens.app().getSharedPreferences("m1", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_got_address_book_matches_response", true).commit();

        // Started by the add-account wizard once sign-up succeeds.
        FindFriendsActivity screen = Screens.open(FindFriendsActivity.class, intent(FindFriendsActivity.class));
        Screens.await("suggestions", () -> Screens.shown(screen, "Sipho") != null);
        Screens.withText(screen, "Next").performClick();
        Screens.await("the invite step", () -> Screens.shown(screen, "Finish") != null);

        // The server answers the address book once more while the user is on the invite step.
        Event.send(screen, Event.NOTIFY_ADDRESSBOOK_MATCHES_RESPONSE);
        AppHost.run(1000);
        Screens.withText(screen, "Finish");
        assertNull(Screens.shown(screen, "Next"));
    }
}
