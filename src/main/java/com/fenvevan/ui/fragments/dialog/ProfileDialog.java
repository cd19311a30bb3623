/*
 * Shows a contact's profile card with avatar, cover image, name, status, presence and mood, and
 * lets the user change their own presence and mood. The address and contact type travel in the
 * fragment arguments set by newInstance. onCreateView asks the host's transport for the profile
 * once, then starts a cursor loader on that address's profile URI. onLoadFinished fills the views
 * from the first row. Tapping the card or the avatar can open the full profile screen, depending
 * on the contact type.
 */
package com.fenvevan.ui.fragments.dialog;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.fenvevan.R;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.adapters.IconStringArrayAdapter;
import com.fenvevan.ui.fragments.ProfileFragment;
import com.fenvevan.ui.views.TextView;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.DisplayUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.TextViewUtils;
import com.fenvevan.util.cache.CacheableImage;
import com.fenvevan.util.cache.ContactAvatarLoader;
import com.fenvevan.util.cache.CoverImageLoader;
import com.fenvevan.util.cache.FileImageLoader;
import com.fenvevan.util.cache.ImageLoader;

public class ProfileDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_CONTACT_TYPE = "contact_type";

    /**
     * Puts address and contact type in the arguments so they survive recreation; onCreate reads
     * them back, so this factory is the expected way to build the dialog.
     */
    public static ProfileDialog newInstance(String address, int contactType) {
        ProfileDialog fragment = new ProfileDialog();
        fragment.setStyle(STYLE_NO_FRAME, R.style.MxitDialogTheme);

        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_ADDRESS, address);
        arguments.putInt(EXTRA_CONTACT_TYPE, contactType);

        fragment.setArguments(arguments);

        return fragment;
    }

    private long mContactFlags;
    private String mAddress;
    /**
     * Replaced by the loaded row's avatar id; a tap before the first load passes this initial
     * value to showProfileFragment.
     */
    private String mAvatarId = "";
    /**
     * Set first from the arguments, then overwritten by the row's type in onLoadFinished, so the
     * tap handling and progress logic use the loaded value once it exists.
     */
    private int mContactType = 0;

    protected CoreControl mCore;

    private ProgressBar mProgressBar;
    private ImageView mCoverView;
    private ImageView mAvatarView;
    private TextView mName;
    private TextView mStatusView;
    private TextView mPresence;
    private TextView mMood;
    private Spinner mEditPresence;
    private Spinner mEditMood;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement CoreControl, because mCore supplies the transport for the
        // profile request, image loaders and presence or mood changes; a wrong host fails here
        // with a clearer message.
        try {
            mCore = (CoreControl) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CoreControl");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // getArguments() is null unless arguments were set, as newInstance does; this line would
        // then throw.
        mAddress = arguments.getString(EXTRA_ADDRESS);
        mContactType = arguments.getInt(EXTRA_CONTACT_TYPE);
    }

    /**
     * Keeps the network profile request to one per dialog, even when its view is rebuilt; it is
     * carried across recreation by onSaveInstanceState.
     */
    private boolean profileFetched = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restoring must come before the fetch check below, or a recreated dialog would request
        // the profile again.
        restoreInstanceState(savedInstanceState);

        View rootView = inflater.inflate(R.layout.profile_popup, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.cover_progress);
        // Stays visible until the cover loads, or until onLoadFinished finds that no cover will be
        // shown.
        mProgressBar.setVisibility(View.VISIBLE);

        mAvatarView = (ImageView) rootView.findViewById(com.fenvevan.android.R.id.small_avatar);
        mCoverView = (ImageView) rootView.findViewById(R.id.cover_image);

        // Caps the cover at 30% of display height: on a 1920 px display the limit is
        // Math.round(576.0) = 576, so a 700 px layout height becomes 576. MATCH_PARENT and
        // WRAP_CONTENT are negative and never exceed the cap.
        int maxHeight = Math.round(DisplayUtils.getHeight(getActivity()) * 0.30f);

        if (mCoverView.getLayoutParams().height > maxHeight) {
            mCoverView.getLayoutParams().height = maxHeight;
        }

        mName = (TextView) rootView.findViewById(com.fenvevan.android.R.id.name);
        mStatusView = (TextView) rootView.findViewById(R.id.status_message_qp);
        mPresence = (TextView) rootView.findViewById(R.id.presence_qp);
        mMood = (TextView) rootView.findViewById(R.id.mood_qp);

        mEditPresence = (Spinner) rootView.findViewById(R.id.edit_presence);
        IconStringArrayAdapter presenceAdapter = new IconStringArrayAdapter(getActivity(), R.array.presence_icons, R.array.presence_text);
        mEditPresence.setAdapter(presenceAdapter);

        mEditMood = (Spinner) rootView.findViewById(R.id.edit_mood);
        IconStringArrayAdapter moodAdapter = new IconStringArrayAdapter(getActivity(), R.array.mood_icons, R.array.mood_text);
        // Mood icons are drawn at twice the adapter's default scale.
        moodAdapter.setIconScale(2f);
        mEditMood.setAdapter(moodAdapter);

        // A tap on the card opens the profile normally; a tap on the avatar asks it to load the
        // big avatar.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfileFragment(getActivity(), mAddress, mAvatarId, false);
            }
        });

        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfileFragment(getActivity(), mAddress, mAvatarId, true);
            }
        });

        if(!profileFetched) {
            mCore.getTransport().getProfile(mAddress, mContactType);
            profileFetched = true;
        }
        LoaderManager loadermanager = getLoaderManager();
        // Loader id 0; after recreation initLoader reuses the existing loader and delivers its
        // last cursor again instead of starting a new query.
        loadermanager.initLoader(0, null, this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("profileFetched",profileFetched);
        outState.putString("mAddress", mAddress);
    }

    protected void restoreInstanceState(Bundle savedInstance){
        if(savedInstance != null) {
            profileFetched = savedInstance.getBoolean("profileFetched");
            mAddress = savedInstance.getString("mAddress");
        }
    }



    /**
     * Only contact types 0 and 27 open the full profile and dismiss this dialog; for any other
     * type the tap does nothing. A null activity, when the fragment is detached, is also ignored.
     */
    private void showProfileFragment(Activity activity, String address, String avatarId, boolean openPhotoAlbum) {
        if (activity != null) {
            switch (mContactType) {
                case 0:
                case 27: {
                    ProfileFragment.with(activity).setAddresss(address).setLoadBigAvatar(openPhotoAlbum).show();
                    dismiss();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = UserContract.Profiles.buildProfileUri(mAddress);
        LogUtils.d(uri.toString());
        // Columns read in onLoadFinished come from this projection, so they must stay in step.
        return new CursorLoader(getActivity(), uri, Query.Profiles.getProjection(), null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        final FragmentActivity activity = getActivity();
        // Nothing is shown while detached or while the profile has no row yet; a later delivery
        // from the loader fills the views.
        if (activity != null && cursor != null && cursor.moveToFirst()) {
            mName.setText(Query.Profiles.NAME.getString(cursor));
            mAvatarId = Query.Profiles.AVATAR_ID.getString(cursor);
            mContactType = Query.Profiles.CONTACT_TYPE.getInt(cursor);

            String coverImageId = Query.Profiles.COVER_IMAGE_ID.getString(cursor);

            // Hides the progress bar at once when no cover will appear, that is for a type other
            // than 0 or an empty cover id. Otherwise, e.g. type 0 with a cover id, it stays until
            // the cover loader reports onLoaded.
            if (mContactType != 0 || TextUtils.isEmpty(coverImageId)) {
                mProgressBar.setVisibility(View.GONE);
            }

            ContactAvatarLoader contactAvatarLoader = new ContactAvatarLoader(activity, mCore.getTransport(), mAvatarView);
            contactAvatarLoader.load(mAddress, mAvatarId, 0);

            FileImageLoader<ImageView> imageLoader = new CoverImageLoader(activity, mCore.getTransport(), mCoverView);

            // The listener is registered before load() starts, so the cover load finishing is what
            // hides the progress bar.
            imageLoader.setLoadedListener(new ImageLoader.OnLoadedListener() {
                @Override
                public void onLoaded(ImageLoader loader, CacheableImage result) {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
            imageLoader.load(coverImageId);

            MarkupBuilder builder = new MarkupBuilder(activity);
            // Status markup becomes styled text; an empty result hides the status view.
            CharSequence status = builder.build(Query.Profiles.STATUS.getString(cursor));
            setHideText(mStatusView, status);

            final int presence = Query.Profiles.PRESENCE.getInt(cursor);
            final int mood = Query.Profiles.MOOD.getInt(cursor);

            // Only the user's own profile gets editable spinners; other contacts get read-only
            // presence and mood text.
            if (mCore.getTransport().isMe(Query.Profiles.ADDRESS.getString(cursor))) {

                mPresence.setVisibility(View.GONE);
                mMood.setVisibility(View.GONE);

                mEditPresence.setVisibility(View.VISIBLE);
                mEditMood.setVisibility(View.VISIBLE);

                // The listener is attached after the initial selection, and a later layout pass
                // may still report that selection; comparing with the loaded value keeps an
                // unchanged presence from being sent.
                mEditPresence.setSelection(ContactUtils.presenceToIndex(presence), true);

                mEditPresence.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        int newPresence = ContactUtils.indexToPresence(i);
                        // presence and mood are the values captured from the row this listener was
                        // built for; each new load installs fresh listeners.
                        if (presence != newPresence) {
                            mCore.getTransport().setPresence(newPresence);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                mEditMood.setSelection(ContactUtils.moodToIndex(mood));
                mEditMood.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Reads the spinner's current position rather than the callback's index;
                        // in this callback both give the same item.
                        int newMood = ContactUtils.indexToMood(mEditMood.getSelectedItemPosition());
                        if (mood != newMood) {
                            mCore.getTransport().setMood(newMood);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            } else {
                mPresence.setVisibility(View.VISIBLE);
                mMood.setVisibility(View.VISIBLE);

                mEditPresence.setVisibility(View.GONE);
                mEditMood.setVisibility(View.GONE);

                // For other contacts the presence line also includes the last-online time from the
                // row.
                CharSequence presenceText = ContactUtils.getPresenceLastSeenString(activity, presence, Query.Profiles.LAST_ONLINE.getLong(cursor));
                mPresence.setText(presenceText);

                CharSequence moodString = ContactUtils.getMoodString(activity, mood);
                // Hides the mood line when no mood text is produced.
                TextViewUtils.setTextOrHide(mMood, moodString);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    /**
     * null or empty text hides the view, since TextUtils.isEmpty is true for both; otherwise the
     * text is set and the view shown.
     */
    protected void setHideText(android.widget.TextView view, CharSequence txt) {
        if (TextUtils.isEmpty(txt)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(txt);
            view.setVisibility(View.VISIBLE);
        }
    }

}
