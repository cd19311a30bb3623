/*
 * Binds rows of a profiles cursor into list rows, choosing between two row layouts by an integer
 * mode. newView inflates recent_row for modes 1, 2, 3 and 5 and contact_row for any other mode.
 * bindView runs only when the adapter has rows. It lets the base class bind first, then binds
 * name, status and avatar from the row and makes the avatar open a profile dialog. onBindStatus
 * renders the status text through MarkupBuilder.
 */
package com.fenvevan.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvevan.R;
import com.fenvevan.datamodel.Query;
import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.views.TextView;
import com.fenvevan.util.DialogUtils;

public class ProfilesCursorAdapter extends BaseContactsCursorAdapter
{
	/**
	 * Read only by newView and defaults to 0, which gives contact_row; a change affects only rows
	 * inflated after it, not views already created.
	 */
	private int mContactsMode;
	
	public ProfilesCursorAdapter(ActionBarActivity activity, CoreControl core)
	{
		super(activity, core);
	}

	public void setContactsMode(int contactsMode)
	{
		mContactsMode = contactsMode;
	}
	
	public ProfilesCursorAdapter(ActionBarActivity activity, CoreControl core, int contactsMode)
	{
		super(activity, core);
		mContactsMode = contactsMode;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View newView;
		switch (mContactsMode)
		{
		case 1:
		case 2:
		case 3:
		case 5:
			newView = getLayoutInflater().inflate(R.layout.recent_row, parent, false);
			break;
		default:
			newView = getLayoutInflater().inflate(R.layout.contact_row, parent, false);
			break;
		}
	
		return newView;
	}

	@Override
	protected void onBindStatus(View view, TextView tvStatus, Cursor cursor)
	{
		String statusMessage = Query.Profiles.STATUS.getString(cursor);
		String address = Query.Profiles.ADDRESS.getString(cursor);
		MarkupBuilder markupBuilder = new MarkupBuilder(tvStatus.getContext());
		// The key joins status text and address, so two profiles with the same status still get
		// distinct keys.
		CharSequence formattedText = markupBuilder.setKey(statusMessage + address).build(statusMessage);
		tvStatus.setText(formattedText);
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor)
	{

		// With no rows to show, nothing is bound.
		if (!isEmpty())
		{
			super.bindView(view, context, cursor);

			final String address = Query.Profiles.ADDRESS.getString(cursor);
			final String avatarId = Query.Profiles.AVATAR_ID.getString(cursor);
			final int contactType = Query.Profiles.CONTACT_TYPE.getInt(cursor);
			int presence = Query.Profiles.PRESENCE.getInt(cursor);

			boolean isReachable = Query.Profiles.IS_REACHABLE.getInt(cursor) == 1 ? true : false;

			// The value 78 goes in as the account type here and again to bindAvatarAndPresence;
			// keep both calls in step.
			Drawable presenceDrawable = getPresenceOrBadgeDrawable(presence, isReachable, 78,
					contactType, false);

			final String name = Query.Profiles.NAME.getString(cursor);

			bindNickAndStatus(view, context, cursor, name, presenceDrawable, contactType);

			final ImageView imageViewAvatar = bindAvatarAndPresence(view, address, avatarId, contactType,
					78, presence, isReachable, 0, cursor);

			// Show Dialog
			imageViewAvatar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The listener uses the captured final values because the cursor moves to
					// other rows as later rows are bound.
					DialogUtils.showDialogProfile(address, contactType, mActivity);
				}
			});
		}
	}	
}
