/*
 * Shows the current account's profile in an editable form and sends only the changed values back
 * over the transport. When the view is created, a background query on the current-account content
 * URI fills the input widgets and a set of baseline fields. The save menu action compares each
 * widget with its baseline, sends presence, mood and status directly, and passes the rest to
 * UpdateProfileBuilder; the response then decides whether the back stack is popped or field errors
 * are shown. Tapping the avatar or cover starts an image chooser whose result arrives in
 * onActivityResult, may pass through a crop step, and is then uploaded. A content observer
 * registered in onCreate and removed in onDestroy reloads the mobile number whenever the account
 * data changes.
 */
package com.fenvevan.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvevan.R;
import com.fenvevan.api.MxitFragmentTransaction;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.protocol.packet.MXitSetExtProfileResponse;
import com.fenvevan.comms.builder.UpdateProfileBuilder;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.RegistrationFragment;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.ui.adapters.IconStringArrayAdapter;
import com.fenvevan.ui.fragments.dialog.DatePickerFragmentDialog;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.InputMethodUtils;
import com.fenvevan.util.IntentUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.StringUtils;
import com.fenvevan.util.cache.ContactAvatarLoader;
import com.fenvevan.util.cache.CoverImageLoader;
import com.fenvevan.util.cache.FileImageLoader;
import com.fenvevan.util.cache.UriImageLoader;

import java.util.List;

public class ProfileEditFragment extends BaseFragment {

    public static final String FRAGMENT_ID_PROFILE_EDIT = "Profile Edit";

    /**
     * Request codes for the chooser and crop activities. onActivityResult and uploadImageFromUri
     * branch on them, so the get and crop codes for each image must stay distinct from each other
     * and from DATEPICKER_FRAGMENT.
     */
    private static final int REQUEST_AVATAR_GET = 1;
    private static final int REQUEST_AVATAR_CROP = 2;
    private static final int REQUEST_COVER_GET = 3;
    private static final int REQUEST_COVER_CROP = 4;

    /**
     * Set as the date picker's target request code, so the picked date comes back through
     * onActivityResult under this value.
     */
    private static final int DATEPICKER_FRAGMENT = 1001;

    /**
     * Creates a new {@link Builder} for a {@link ProfileEditFragment}.
     */
    public static Builder<?, ?> with(Context context) {
        return new Builder<>(context);
    }

    /**
     * Fluent Builder&lt;T,E&gt; for {@link ProfileEditFragment} instances.
     */
    public static class Builder<T extends ProfileEditFragment, E extends Builder<T, E>> extends BaseFragment.Builder<T, E> {

        public Builder(Context context) {
            super(context);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getFragment() {
            // Always builds a plain ProfileEditFragment. The cast is unchecked, so T is only
            // honoured when it is ProfileEditFragment itself.
            return (T) new ProfileEditFragment();
        }

        @Override
        public String getTitle() {
            return null;
        }
    }

    EditText mDisplayName;

    EditText mFirstName;

    EditText mLastName;

    EditText mWhereAmI;

    EditText mStatus;

    TextView mMobileNumber;

    EditText mEmail;

    EditText mAboutMe;

    TextView mBirthDate;

    private TextView mBirthDateError;

    /**
     * Birth date parts that feed the picker and the save. mMonth is zero-based (the stored month
     * minus one). mYear stays 0 until a date is loaded or picked, and the save uses that to send
     * no birth date.
     */
    private int mYear;

    private int mMonth;

    private int mDay;

    Spinner mGender;

    Spinner mRelationShipStatus;

    Spinner mPresence;

    Spinner mMood;

    private CheckBox mOptIn;

    ImageView mAvatar;

    ImageView mCoverImage;

    /**
     * Values as last read from the account row. They are the baselines the save compares each
     * widget against, and a widget that matches its baseline is sent as null, meaning unchanged.
     */
    String displayname;

    String firstname;

    String lastname;

    String whereami;

    String status;

    String mobilenumber;

    String email;

    String birthdate;

    String aboutme;

    /**
     * Account id read along with the profile and passed unchanged to every update request.
     */
    String mxitid;

    String password;

    /**
     * Gender and relationship are used directly as spinner positions. currentPresence and
     * currentMood hold protocol values, not spinner indices.
     */
    int gender;

    int relationshipstatus;

    int currentPresence;

    int currentMood;

    /**
     * Account flag bits from the row, replaced by the flags of each update response. Bit 0x0800
     * mirrors the opt-in checkbox, 0x0040 disables the birth date view, and 0x0200 and 0x0400
     * choose the mobile and email verification labels.
     */
    long flags;

    /**
     * These URIs are saved in onSaveInstanceState because a chooser or crop result can arrive
     * after the fragment is rebuilt, and onActivityResult needs the URI that was picked or the
     * crop target returned earlier.
     */
    protected Uri selectedAvatarImageUri;

    protected Uri selectedCoverImageUri;

    protected Uri croppedAvatarImageUri;

    protected Uri croppedCoverImageUri;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.findItem(R.id.action_save_profile);
        // Makes the save action visible. The inflated menu must already contain this item,
        // otherwise findItem returns null.
        item.setVisible(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the observer registered in onCreate, so account changes after destruction no
        // longer start reloads into views that are gone.
        if (mObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Returns the field text, or null when it equals the baseline, so the builder can tell an
     * unchanged field from an edit. A null baseline never matches, so a field left blank gives an
     * empty string rather than null.
     */
    private String getCleanVal(String checkVal, EditText newVal) {
        String val = String.valueOf(newVal.getText());
        if (checkVal != null && checkVal.equals(val)) {
            val = null;
        }
        return val;
    }
    /**
     * Returns null when the spinner position equals the baseline; otherwise returns true only for
     * position 1. For example, baseline 0 with position 1 gives true, baseline 1 with position 0
     * gives false, and baseline 2 with position 2 gives null.
     */
    private Boolean getCleanVal(int checkVal, Spinner newVal) {
        int val = newVal.getSelectedItemPosition();
        return checkVal != val ? (val == 1) : null;
    }
    /**
     * Integer variant: -1 marks an unchanged selection, otherwise the new position is returned.
     * Baseline 2 with position 2 gives -1, and position 3 gives 3.
     */
    private int getCleanVali(int checkVal, Spinner newVal) {
        int val = newVal.getSelectedItemPosition();
        return checkVal == val ? -1 : val;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PreferencesFragment.getInstance(mActivity);

        switch (item.getItemId()) {
            case R.id.action_save_profile: {

                // Records whether presence, mood or status changed. These go straight to the
                // transport, not into the builder's request, and the flag decides whether the
                // toast is shown when no request future comes back.
                boolean dirty = false;

                // check presence
                int presence = ContactUtils.indexToPresence(mPresence.getSelectedItemPosition());
                // The spinner index is converted back to a protocol value before the comparison,
                // because the baseline is stored as a protocol value.
                if (currentPresence != presence) {
                    mCore.getTransport().setPresence(presence);
                    dirty = true;
                }

                // check mood
                int mood = ContactUtils.indexToMood(mMood.getSelectedItemPosition());
                if (currentMood != mood) {
                    mCore.getTransport().setMood(mood);
                    dirty = true;
                }

                // check status
                if (!TextUtils.equals(status, mStatus.getText())) {
                    // TextUtils.equals compares the baseline String with the Editable's
                    // characters. A null baseline differs from any text, even empty text.
                    mCore.getTransport().setStatus(mStatus.getText().toString());
                    dirty = true;
                }
                // check birthdate
                if (!TextUtils.equals(ContactUtils.getDateOfBirthString(mActivity, birthdate), mBirthDate.getText())) {

                }
                // Removes error markers left by an earlier failed save before the new request is
                // sent.
                clearErrors();
                // Used both by the builder and by the no-future path below, so the same "updating"
                // toast appears in either case.
                final Runnable onUpdateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, R.string.updating_profile, Toast.LENGTH_SHORT).show();
                    }
                };
                // Each setter receives null, or -1, for an unchanged value. The display name
                // baseline is first rendered through MarkupBuilder, because the field shows
                // rendered text. The birth date is sent only once a date exists, whether stored or
                // picked. Opt-in sets or clears bit 0x0800: flags 0x0240 become 0x0A40 when the
                // box is checked and stay 0x0240 when it is not.
                final RequestFuture rf = new UpdateProfileBuilder()//
                        .setDisplayName(getCleanVal(displayname == null ? null : String.valueOf(new MarkupBuilder(mActivity).build(displayname)), mDisplayName))//
                        .setAboutMe(getCleanVal(aboutme, mAboutMe))//
                        .setFirstName(getCleanVal(firstname, mFirstName))//
                        .setLastName(getCleanVal(lastname, mLastName))//
                        .setBirthDate(TextUtils.isEmpty(birthdate) && mYear == 0 ? null : getCleanVal(birthdate, mYear, mMonth, mDay))//
                        .setWhereAmI(getCleanVal(whereami, mWhereAmI))//
                        .setEmail(getCleanVal(email, mEmail))//
                        .setGender(getCleanVal(gender, mGender))//
                        .setRelationShipStatus(getCleanVali(relationshipstatus, mRelationShipStatus))//
                        .setMxitId(mxitid) //
                        .setFlags(mOptIn.isChecked() ? flags | 0x0800 : flags & ~0x0800)
                        .setOnUpdateRunnable(onUpdateRunnable)
                        .sendRequest(mCore.getTransport());

                // With no future there is no response to wait for, so the screen closes at once.
                // The toast is shown only if a direct transport change was made.
                if (rf == null) {

                    if (dirty)
                        onUpdateRunnable.run();

                    // Hides soft keyboard when saving
                    InputMethodUtils.hideKeyboard(mActivity);
                    getFragmentManager().popBackStack();
                    break;
                }

                // register handler for the network response
                rf.addListener(new ClientFutureListener() {

                    @Override
                    public void operationComplete(ClientFuture clientFuture) {
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                final FragmentManager fm = getFragmentManager();
                                // The fragment may have lost its activity or fragment manager
                                // while the request was in flight. In that case there is nothing
                                // to update or pop.
                                if (mActivity == null || fm == null)
                                    return;

                                MXitSetExtProfileResponse response = (MXitSetExtProfileResponse) rf.getResponse();

                                List<MXitSetExtProfileResponse.AttributeItem> attributes = response.getAttributes();
                                boolean errorFound = false;
                                // Every attribute with a non-zero status is reported, so one
                                // response can mark several fields. showErrorMsg chooses the field
                                // by the attribute name.
                                for (MXitSetExtProfileResponse.AttributeItem attribute : attributes) {
                                    if (attribute.getStatus() != 0) {
                                        errorFound = true;
                                        showErrorMsg(attribute.getName(), attribute.getStatusMessage(), attribute.getValue());
                                    }
                                }
                                // Adopts the server's flags so the next save builds on them. If
                                // bit 0x0040 is now set, the birth date view is disabled, as it is
                                // on load.
                                flags = response.getFlags();
                                if ((flags & 0x0040) == 0x0040) {
                                    mBirthDate.setEnabled(false);
                                }
                                // The screen closes only when the request succeeded and no
                                // attribute reported an error. Otherwise it stays open with the
                                // errors visible, and a toast shows the server's message or a
                                // generic fallback.
                                if (rf.isSucceeded() && !errorFound) {
                                    // Hides soft keyboard when saving
                                    InputMethodUtils.hideKeyboard(mActivity);
                                    fm.popBackStack();
                                } else {
                                    String msg = response.getErrorMsg();
                                    if (TextUtils.isEmpty(msg))
                                        msg = getString(R.string.updated_profile_error);
                                    Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
                        // ignore errors
                    }

                });
            }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Compares the attribute name without regard to case. Email errors go on the email field. A
     * birthdate name and any other name both show in the birth date error view, which gets the
     * text as well as the error marker, and focus moves to the birth date view.
     */
    private void showErrorMsg(String name, String statusMessage, String value) {
        if ("email".equalsIgnoreCase(name)) {
            mEmail.setError(statusMessage);
            mEmail.requestFocus();
        } else if ("birthdate".equalsIgnoreCase(name)) {
            mBirthDateError.setError(statusMessage);
            mBirthDateError.setText(statusMessage);
            mBirthDate.requestFocus();
        } else {
            mBirthDateError.setError(statusMessage);
            mBirthDateError.setText(statusMessage);
            mBirthDate.requestFocus();
        }
    }

    /**
     * Resets every marker that showErrorMsg can set, including both the error and the text of the
     * birth date error view.
     */
    private void clearErrors() {
        mEmail.setError(null);
        mBirthDateError.setText("");
        mBirthDateError.setError(null);

    }

    /**
     * Formats the date parts with StringUtils.birthdayFormat and returns null when the result
     * equals the stored string, so an unchanged date is not sent again. mMonth is passed
     * zero-based, exactly as it was parsed on load.
     */
    private String getCleanVal(String checkVal, int year, int month, int day) {

        String val = StringUtils.birthdayFormat(year, month, day);
        if (checkVal != null && checkVal.equals(val)) {
            val = null;
        }
        return val;
    }

    /**
     * Reacts to any change under the current-account URI, including descendant URIs as registered
     * in onCreate, by reloading only the mobile number.
     */
    class CurrentAccountObserver extends ContentObserver {
        public CurrentAccountObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateMobileNumberFromCursor();
        }
    }

    private CurrentAccountObserver mObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a null Handler, the framework calls onChange on its own thread instead of posting
        // it to a handler. The observer only starts a background reload from there.
        mObserver = new CurrentAccountObserver(null);
        mActivity.getContentResolver().registerContentObserver(UserContract.CurrentAccount.CONTENT_USER_URI, true, mObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the fragment framework attaches the returned view.
        View view = inflater.inflate(R.layout.profile_edit, null);

        // The name field id comes from a different R class than the other ids in this layout.
        mDisplayName = (EditText) view.findViewById(com.fenvevan.android.R.id.name);

        mFirstName = (EditText) view.findViewById(R.id.first_name);

        mLastName = (EditText) view.findViewById(R.id.last_name);

        mStatus = (EditText) view.findViewById(R.id.status_message_ep);

        mWhereAmI = (EditText) view.findViewById(R.id.where_am_i);

        mEditMobileNumber = view.findViewById(R.id.view_mobile_number);
        // Stays disabled until a load has filled in the mobile number, which editMobileNumber
        // passes on to the registration flow.
        mEditMobileNumber.setEnabled(false);

        mEditMobileNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMobileNumber();
            }
        });
        mMobileNumber = (TextView) view.findViewById(R.id.mobile_number);

        mMobileNumberVerifiedStatus = (TextView)view.findViewById(R.id.mobile_number_verified_status);

        mEmail = (EditText) view.findViewById(R.id.email);

        mEmailVerifiedStatus = (TextView)view.findViewById(R.id.email_verified_status);

        mAboutMe = (EditText) view.findViewById(R.id.about_me);

        mOptIn = (CheckBox) view.findViewById(R.id.check_opt_in);

        mBirthDate = (TextView) view.findViewById(R.id.birthday_text);

        mBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        mBirthDateError = (TextView) view.findViewById(R.id.birthday_error);

        mGender = (Spinner) view.findViewById(R.id.gender_spinner);

        mRelationShipStatus = (Spinner) view.findViewById(R.id.relationship_status_spinner);

        mPresence = (Spinner) view.findViewById(R.id.edit_presence);
        // The presence and mood spinners use icon-and-text adapters built from paired resource
        // arrays. Their positions are indices that ContactUtils maps to and from protocol values.
        IconStringArrayAdapter presenceAdapter = new IconStringArrayAdapter(mActivity, R.array.presence_icons, R.array.presence_text);
        mPresence.setAdapter(presenceAdapter);

        mMood = (Spinner) view.findViewById(R.id.edit_mood);
        IconStringArrayAdapter moodAdapter = new IconStringArrayAdapter(mActivity, R.array.mood_icons, R.array.mood_text);
        moodAdapter.setIconScale(2f);
        mMood.setAdapter(moodAdapter);

        mAvatar = (ImageView) view.findViewById(R.id.avatar);
        initCoverImage(view);

        mAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The chooser helper returns a URI, which is kept as a fallback. onActivityResult
                // takes the URI from the result intent, or from this stored value.
                selectedAvatarImageUri = IntentUtils.getChooserImage(ProfileEditFragment.this, REQUEST_AVATAR_GET);
            }
        });


        // Restores the URIs saved by onSaveInstanceState, so a chooser or crop result that arrives
        // after recreation still finds them.
        if (savedInstanceState != null) {
            selectedAvatarImageUri = savedInstanceState.getParcelable("selectedAvatarImageUri");
            croppedAvatarImageUri = savedInstanceState.getParcelable("croppedAvatarImageUri");

            selectedCoverImageUri = savedInstanceState.getParcelable("selectedCoverImageUri");
            croppedCoverImageUri = savedInstanceState.getParcelable("croppedCoverImageUri");

        }
        // Load data
        new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected Cursor doInBackground(Void... params) {
                // Runs on a background thread. The cursor is passed to onPostExecute on the UI
                // thread, which closes it when done.
                return mActivity.getContentResolver().query(UserContract.CurrentAccount.CONTENT_USER_URI, Query.CurrentAccount.getProjection(), null, null, null);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                // Stops without filling any views when mActivity is null by the time the query
                // finishes.
                if (mActivity == null) return;

                try {
                    // An empty result leaves every field blank and the mobile number control
                    // disabled. The finally block still closes the cursor.
                    if (!cursor.moveToFirst())
                        return;

                    // Each row overwrites the same fields and views, so when there are several
                    // rows the last one wins.
                    do {
                        mxitid = Query.CurrentAccount.MXIT_ID.getString(cursor);
                        password = Query.CurrentAccount.PASSWORD.getString(cursor);
                        displayname = Query.CurrentAccount.DISPLAY_NAME.getString(cursor);
                        // The field shows markup-rendered text while displayname keeps the stored
                        // value, and the save compares against the rendered form of the stored value.
                        mDisplayName.setText(new MarkupBuilder(mActivity).build(displayname));
                        firstname = Query.CurrentAccount.FIRST_NAME.getString(cursor);
                        mFirstName.setText(firstname);
                        lastname = Query.CurrentAccount.LAST_NAME.getString(cursor);
                        mLastName.setText(lastname);
                        status = Query.CurrentAccount.STATUS.getString(cursor);
                        mStatus.setText(status);
                        whereami = Query.CurrentAccount.WHERE_AM_I.getString(cursor);
                        mWhereAmI.setText(whereami);
                        mobilenumber = Query.CurrentAccount.MOBILE_NUMBER.getString(cursor);
                        mMobileNumber.setText(mobilenumber);
                        email = Query.CurrentAccount.EMAIL.getString(cursor);
                        mEmail.setText(email);

                        gender = Query.CurrentAccount.GENDER.getInt(cursor);
                        mGender.setSelection(gender, true);
                        relationshipstatus = Query.CurrentAccount.RELATIONSHIP.getInt(cursor);
                        mRelationShipStatus.setSelection(relationshipstatus, true);

                        // Presence and mood are stored as protocol values and converted to spinner
                        // indices here. The save converts them back with indexToPresence and
                        // indexToMood.
                        currentPresence = Query.CurrentAccount.PRESENCE.getInt(cursor);
                        mPresence.setSelection(ContactUtils.presenceToIndex(currentPresence), true);

                        currentMood = Query.CurrentAccount.MOOD.getInt(cursor);
                        mMood.setSelection(ContactUtils.moodToIndex(currentMood), true);

                        aboutme = Query.CurrentAccount.ABOUT_ME.getString(cursor);
                        mAboutMe.setText(aboutme);

                        birthdate = Query.CurrentAccount.BIRTHDATE.getString(cursor);
                        flags = Query.CurrentAccount.FLAGS.getLong(cursor);
                        // When no date is stored, the birth date view is hidden and mYear stays 0,
                        // so the save sends no date.
                        if (TextUtils.isEmpty(birthdate)) {
                            mBirthDate.setVisibility(View.GONE);
                        } else {
                            // Expects year, month and day separated by dashes. A stored
                            // "1990-05-17" gives mYear 1990, mMonth 4 (zero-based) and mDay 17,
                            // which are then formatted again for display.
                            String[] datearr = birthdate.split("-");
                            mYear = Integer.parseInt(datearr[0]);
                            mMonth = Integer.parseInt(datearr[1]) - 1;
                            mDay = Integer.parseInt(datearr[2]);
                            CharSequence birthdayPrettyString = ContactUtils.getDateOfBirthString(mActivity,
                                    StringUtils.birthdayFormat(mYear, mMonth, mDay));
                            mBirthDate.setText(birthdayPrettyString);

                            // Bit 0x0040 disables the date view, so tapping it no longer opens the
                            // picker.
                            if ((flags & 0x0040) == 0x0040) {
                                mBirthDate.setEnabled(false);
                            }
                        }
                        // The checkbox shows bit 0x0800, and the save writes the box back into
                        // that bit.
                        mOptIn.setChecked((flags & 0x0800) == 0x0800);
                        // Enabled only now that the mobile number has been filled in.
                        mEditMobileNumber.setEnabled(true);
                        //set account verification flags
                        mMobileNumberVerifiedStatus.setVisibility(View.VISIBLE);
                        // Bit 0x0200 picks the verified text and the ok colour for the mobile
                        // label, and bit 0x0400 does the same for the email label. Without the
                        // bit, the not-verified text and the error colour are used.
                        if((flags & 0x0200) == 0x0200){
                            mMobileNumberVerifiedStatus.setText(R.string.mobile_number_verified);
                            mMobileNumberVerifiedStatus.setTextColor(mActivity.getResources().getColor(R.color.ok));
                        }else{
                            mMobileNumberVerifiedStatus.setText(R.string.mobile_number_not_verified);
                            mMobileNumberVerifiedStatus.setTextColor(mActivity.getResources().getColor(R.color.error));
                        }

                        mEmailVerifiedStatus.setVisibility(View.VISIBLE);
                        if((flags & 0x0400) == 0x0400){
                            mEmailVerifiedStatus.setText(R.string.mobile_number_verified);
                            mEmailVerifiedStatus.setTextColor(mActivity.getResources().getColor(R.color.ok));
                        }else{
                            mEmailVerifiedStatus.setText(R.string.mobile_number_not_verified);
                            mEmailVerifiedStatus.setTextColor(mActivity.getResources().getColor(R.color.error));
                        }

                        // The loaders fill the avatar and cover views using ids read from the same
                        // row.
                        ContactAvatarLoader avatarLoader = new ContactAvatarLoader(mActivity, mCore.getTransport(), mAvatar);
                        avatarLoader.load(Query.CurrentAccount.ADDRESS.getString(cursor), Query.CurrentAccount.AVATAR_ID.getString(cursor), 0);
                        FileImageLoader<ImageView> coverLoader = new CoverImageLoader(mActivity, mCore.getTransport(), mCoverImage);
                        coverLoader.load(Query.CurrentAccount.COVER_IMAGE_ID.getString(cursor));
                    } while (cursor.moveToNext());

                } finally {
                    // Closing in finally also covers the early return on an empty cursor.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }.execute();

        return view;
    }

    /**
     * Opens the picker seeded with the current date parts, month zero-based. Setting this fragment
     * as the target with DATEPICKER_FRAGMENT sends the chosen date back to onActivityResult.
     */
    public void showDatePickerDialog() {
        DatePickerFragmentDialog newFragment = DatePickerFragmentDialog.newInstance(mYear, mMonth, mDay);
        newFragment.setTargetFragment(this, DATEPICKER_FRAGMENT);
        newFragment.show(mActivity.getSupportFragmentManager(), "datePickerDialog");
    }

    /**
     * Replaces this screen with the first registration screen, pre-filled with the displayed
     * number, and adds it to the back stack so Back returns to this form.
     */
    private void editMobileNumber() {
        RegistrationFragment regData = RegistrationFragment.getInstance(mActivity, true);
        regData.setMobileNumber(mMobileNumber.getText().toString());

        FragmentManager fm = getFragmentManager();
        new MxitFragmentTransaction(fm.beginTransaction(), mActivity)
                .replace(R.id.content_frame, regData.getFirstFragment(mActivity))
                .addToBackStack("Mobile Number Edit")
                .commit();
    }

    /**
     * Binds the cover view. A tap starts the chooser with REQUEST_COVER_GET and keeps the returned
     * URI as the fallback for onActivityResult.
     */
    private void initCoverImage(View root) {
        mCoverImage = (ImageView) root.findViewById(R.id.cover_image);

        mCoverImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedCoverImageUri = IntentUtils.getChooserImage(ProfileEditFragment.this, REQUEST_COVER_GET);
            }
        });
    }

    /**
     * Saves the four image URIs under the same keys that onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("selectedAvatarImageUri", selectedAvatarImageUri);
        outState.putParcelable("croppedAvatarImageUri", croppedAvatarImageUri);

        outState.putParcelable("selectedCoverImageUri", selectedCoverImageUri);
        outState.putParcelable("croppedCoverImageUri", croppedCoverImageUri);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the image capture activity was called and was successful
        if (resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK results are handled; a cancelled pick leaves everything as it was.
            switch (requestCode) {
                case REQUEST_AVATAR_GET:
                    // The URI from the result intent is preferred, with the stored URI as
                    // fallback. Below API 21 the image first goes through a square 1:1 crop, whose
                    // target URI is kept for REQUEST_AVATAR_CROP. From API 21 on, the image is
                    // uploaded without cropping.
                    selectedAvatarImageUri = IntentUtils.getUriFromData(mActivity, data, selectedAvatarImageUri);
                    if (Build.VERSION.SDK_INT < 21) {
                        croppedAvatarImageUri = IntentUtils.cropImage(this, 1, 1, selectedAvatarImageUri,
                                REQUEST_AVATAR_CROP);
                    } else {
                        uploadImageFromUri(REQUEST_AVATAR_GET, mAvatar, selectedAvatarImageUri);
                    }
                    break;
                case REQUEST_AVATAR_CROP:
                    uploadImageFromUri(REQUEST_AVATAR_CROP, mAvatar, croppedAvatarImageUri);
                    break;
                case REQUEST_COVER_GET:
                    // Same flow as the avatar, except that the crop uses a 2:1 aspect ratio.
                    selectedCoverImageUri = IntentUtils.getUriFromData(mActivity, data, selectedCoverImageUri);
                    if (Build.VERSION.SDK_INT < 21) {
                        croppedCoverImageUri = IntentUtils.cropImage(this, 2, 1, selectedCoverImageUri,
                                REQUEST_COVER_CROP);
                    } else {
                        uploadImageFromUri(REQUEST_COVER_GET, mCoverImage, selectedCoverImageUri);
                    }
                    break;
                case REQUEST_COVER_CROP:
                    uploadImageFromUri(REQUEST_COVER_CROP, mCoverImage, croppedCoverImageUri);
                    break;

                // Reached through the date picker's target-fragment result. A missing extra keeps
                // the current value, and the view shows the new date formatted, ready for the save
                // to compare.
                case DATEPICKER_FRAGMENT:
                    if (resultCode == Activity.RESULT_OK) {
                        mDay = data.getIntExtra("day", mDay);
                        mMonth = data.getIntExtra("month", mMonth);
                        mYear = data.getIntExtra("year", mYear);
                        CharSequence birthdayPrettyString = ContactUtils.getDateOfBirthString(mActivity,
                                StringUtils.birthdayFormat(mYear, mMonth, mDay));
                        mBirthDate.setText(birthdayPrettyString);

                    }
                    break;

            }
        }
    }

    /**
     * Previews the image in the given view at the view's current size, then sends it. Avatar codes
     * go to setAvatar and cover codes go to uploadFile; any other type is only previewed.
     */
    private void uploadImageFromUri(int type, ImageView imageView, Uri uri) {
        UriImageLoader loader = new UriImageLoader(mActivity, imageView);
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        loader.load(uri, width, height);
        switch (type) {
            case REQUEST_AVATAR_GET:
            case REQUEST_AVATAR_CROP:
                mCore.getTransport().setAvatar(uri);
                break;
            case REQUEST_COVER_GET:
            case REQUEST_COVER_CROP:
                mCore.getTransport().uploadFile(3, "", "", uri);
                break;
        }
    }

    /**
     * Verification labels, made visible and filled in once the account row loads.
     */
    TextView mMobileNumberVerifiedStatus;

    private TextView mEmailVerifiedStatus;

    /**
     * Control that opens the mobile number edit. It is disabled in onCreateView and enabled once a
     * number has been loaded.
     */
    View mEditMobileNumber;

    /**
     * Background query of the current account, started by the content observer. Only the first
     * row's mobile number is applied. The activity is captured first, so the query and the guard
     * use the activity present when the reload started.
     */
    private void updateMobileNumberFromCursor() {
        final FragmentActivity activity = mActivity;

        new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected Cursor doInBackground(Void... params) {
                return activity.getContentResolver().query(UserContract.CurrentAccount.CONTENT_USER_URI, Query.CurrentAccount.getProjection(), null, null, null);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                if (activity == null) return;

                try {
                    // Unlike the initial load, an exception here is logged instead of propagating,
                    // and the cursor is still closed.
                    if (cursor.moveToFirst()) {
                        mobilenumber = Query.CurrentAccount.MOBILE_NUMBER.getString(cursor);
                        mMobileNumber.setText(mobilenumber);
                        mEditMobileNumber.setEnabled(true);
                    }
                } catch (Exception e) {
                    LogUtils.e("Unable to get current user", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }.execute();
    }
}
