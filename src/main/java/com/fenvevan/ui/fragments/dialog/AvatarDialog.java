/*
 * Shows a large avatar in a dialog with no title and a transparent window background. The host
 * activity must implement CoreControl, which onAttach checks; it supplies the transport that
 * ProgressAvatarLoader uses. newInstance puts the address and avatar ID in the arguments, onCreate
 * reads them back, and onCreateView starts the load into a ViewAnimator at the big_avatar_size
 * dimension.
 */
package com.fenvevan.ui.fragments.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.fenvevan.R;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.util.cache.ProgressAvatarLoader;

public class AvatarDialog extends DialogFragment {

    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_AVATAR_ID = "avatarId";

    private String mAvatarId;
    private String mAddress;

    protected CoreControl mCore;

    /**
     * Fails fast with a message naming the activity when the host does not implement CoreControl.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCore = (CoreControl) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CoreControl");
        }
    }



    /**
     * The style is set here, before the dialog exists, so the window is created without a title.
     */
    public static AvatarDialog newInstance(String address, String avatarId) {
        AvatarDialog f = new AvatarDialog();
        f.setStyle(STYLE_NO_TITLE, 0);

        Bundle args = new Bundle();
        args.putString(EXTRA_AVATAR_ID, avatarId);
        args.putString(EXTRA_ADDRESS, address);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes creation through newInstance; without arguments getArguments() returns null and
        // this throws.
        mAvatarId = getArguments().getString(EXTRA_AVATAR_ID);
        mAddress = getArguments().getString(EXTRA_ADDRESS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.avatar, container, false);

        // A colour of 0 is fully transparent, so only the avatar view is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        ViewAnimator iv = (ViewAnimator) v.findViewById(com.fenvevan.android.R.id.bigAvatar);

        // Relies on mCore having been set in onAttach, which runs before onCreateView.
        ProgressAvatarLoader loader = new ProgressAvatarLoader(getActivity(), mCore.getTransport(), iv);
        int avatarSize = getResources().getDimensionPixelSize(com.fenvevan.android.R.dimen.big_avatar_size);
        loader.load(mAddress, mAvatarId, avatarSize);

        return v;
    }
}
