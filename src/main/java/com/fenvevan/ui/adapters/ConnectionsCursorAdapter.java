package com.fenvevan.ui.adapters;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;

import com.fenvevan.R;
import com.fenvevan.datamodel.Query;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.views.TextView;

import java.util.HashSet;

/**
 * Class extending the ContactsCursorAdapter in order to add some extra
 * functionality.
 *
 */
public class ConnectionsCursorAdapter extends ContactsCursorAdapter {

	private HashSet<String> mNewAddresses;

	public ConnectionsCursorAdapter(ActionBarActivity activity, CoreControl core, int mode) {
		super(activity, core, mode);
	}

	@Override
	protected void onBindStatus(View parent, TextView contactStatus, Cursor cursor) {

		// Cleared first so a reused row does not keep the address book icon.
		contactStatus.setCompoundDrawables(null, null, null, null);
		// Sub type 83: address book contact
		if (Query.Contacts.SUB_TYPE.getInt(cursor) == 83) {
			// Shows the display name in place of the status, preceded by the mxit_user icon at its
			// intrinsic size.
			contactStatus.setText(Query.Contacts.DISPLAY_NAME.getString(cursor));
			Resources resources = mActivity.getResources();
			Drawable drawable = resources.getDrawable(R.drawable.mxit_user);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			contactStatus.setCompoundDrawables(drawable, null, null, null);
			contactStatus.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.icon_text_textview_padding));
		} else {
			super.onBindStatus(parent, contactStatus, cursor);
		}

	}

	/**
	 * Applies the base binding, then overrides it. Sub type 65 hides the unread counter, and sub
	 * type 83 shows the invite icon only while it is unviewed or new.
	 */
	@Override
	protected ImageView bindAvatarAndPresence(View parent, String contactAddress, String avatarId, int contactType,
	                                          int subType, int presence, boolean reachable, int unreadCount, Cursor cursor) {
		ImageView contactPhoto =
				super.bindAvatarAndPresence(parent, contactAddress, avatarId, contactType, subType, presence, reachable, unreadCount,
				                            cursor);

		int viewed = Query.Contacts.VIEWED.getInt(cursor);
		if (subType == 65) {
			parent.findViewById(R.id.contact_unread_messages).setVisibility(View.GONE);
		} else if (subType == 83) {
			ImageView contactPresence = (ImageView) parent.findViewById(R.id.contact_presence);
			// Short-circuit: mNewAddresses is read only when viewed is nonzero, and it must then
			// be set or this throws NullPointerException.
			if (viewed == 0 ||
					mNewAddresses.contains(contactAddress)) {

				contactPresence.setImageResource(R.drawable.presence_invite);
				contactPresence.setVisibility(View.VISIBLE);
			} else {
				contactPresence.setImageDrawable(null);
				contactPresence.setVisibility(View.GONE);
			}
		}

		return contactPhoto;
	}

	/**
	 * Keeps the given set itself, so later changes to it show on the next bind.
	 */
	public void setNewAddresses(HashSet<String> newAddresses) {
		mNewAddresses = newAddresses;
	}
}
