package com.fenvevan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.fenvevan.android.R;
import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.views.TextView;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.cache.ContactAvatarLoader;

/**
 * Shared binding helpers for contact rows; subclasses decide the status line through onBindStatus.
 */
public abstract class BaseContactsCursorAdapter extends SelectableCursorAdapter {

	private static final boolean PRESENCE_IN_NICK = false;

	protected LayoutInflater mLayoutInflater;
	protected ActionBarActivity mActivity;
	protected CoreControl mCore;
	private String searchTerm;

	/**
	 * Starts without a cursor; activity must be an ActionBarActivity or the cast throws
	 * ClassCastException.
	 */
	public BaseContactsCursorAdapter(Activity activity, CoreControl core) {
		super(activity, null, false);
		mLayoutInflater = activity.getLayoutInflater();
		mActivity = (ActionBarActivity) activity;
		mCore = core;
	}

	/**
	 * Leaves mLayoutInflater, mActivity and mCore unset, and the drawable and avatar helpers read
	 * mActivity and mCore.
	 */
	public BaseContactsCursorAdapter(Context context, Cursor c,
			boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	public LayoutInflater getLayoutInflater() {
		return mLayoutInflater;
	}

	/**
	 * Binds nothing when the row layout lacks either the name or the status view.
	 */
	protected void bindNickAndStatus(View parent, Context context, Cursor cursor, String nick, Drawable drawable, int contactType) {

		TextView contactName = (TextView) parent.findViewById(R.id.contact_name);
		TextView contactStatus = (TextView) parent.findViewById(com.fenvevan.R.id.contact_status);
		if (contactName == null || contactStatus == null) {
			return;
		}

		MarkupBuilder markupBuilder = new MarkupBuilder(context);
        markupBuilder.setKey(nick);
        CharSequence markupString = markupBuilder.build(nick);
		contactName.setText(markupString);

		// Runs after setText because highlightText reads the text currently in the view.
		highlightText(getSearchTerm(), contactName);

		// Apply the status
		if (contactStatus != null) {
			onBindStatus(parent, contactStatus, cursor);
		}

		// Optimize space
		if (TextUtils.isEmpty(contactStatus.getText())) {
			contactStatus.setVisibility(View.GONE);
			contactName.setGravity(Gravity.CENTER_VERTICAL);
		} else {
			contactStatus.setVisibility(View.VISIBLE);
			contactName.setGravity(Gravity.BOTTOM);
		}
	}

	protected abstract void onBindStatus(View view, TextView contactStatus, Cursor cursor);

	/**
	 * Parses a decimal string and casts it to char; null or non-numeric input yields 'N'. The cast
	 * keeps only 16 bits, so "65616" gives code 80.
	 */
	protected char getSubType(String contactSubType) {
		char subType = 'N';

		try {
			subType = (char) Integer.parseInt(contactSubType);
		} catch (Exception e) {
			// Keep the default sub type on unparsable input
		}
		return subType;
	}

	/**
	 * Later assignments win. Reachable comes first, then presence 1, 2 or 4, then sub types 80/65
	 * and 82/68, then app or chat zone, and group chat last. Returns null when no icon applies;
	 * otherwise bounds are a presence_icon_size square.
	 */
	protected Drawable getPresenceOrBadgeDrawable(int presence, boolean reachable, int subType, int contactType, boolean smallDrawables) {
		int resId = -1;

		if (reachable) {
			resId = smallDrawables ? com.fenvevan.R.drawable.presence_reachable_with_border : com.fenvevan.R.drawable.presence_reachable;
		}

		if (smallDrawables) {
			switch (presence) {
				case 1:
					resId = com.fenvevan.R.drawable.presence_online_with_border;
					break;
				case 2:
					resId = com.fenvevan.R.drawable.presence_away_with_border;
					break;
				case 4:
					resId = com.fenvevan.R.drawable.presence_busy_with_border;
					break;
				default:
					// Other presence values keep the reachable icon when reachable.
					if (!reachable) {
						resId = com.fenvevan.R.drawable.presence_offline_with_border;
					}
					break;
			}

		} else {
			switch (presence) {
			case 1:
				resId = com.fenvevan.R.drawable.presence_online;
				break;
			case 2:
				resId = com.fenvevan.R.drawable.presence_away;
				break;
			case 4:
				resId = com.fenvevan.R.drawable.presence_busy;
				break;
			default:
				if (!reachable) {
					resId = com.fenvevan.R.drawable.presence_offline;
				}
				break;
			}
		}

		if (subType == 80 ||
			subType == 65) {
			resId = smallDrawables ? com.fenvevan.R.drawable.presence_invite_with_border : com.fenvevan.R.drawable.presence_invite;
		}

		if (subType == 82 ||
			subType == 68) {
			resId = smallDrawables ? com.fenvevan.R.drawable.presence_rejected_with_border : com.fenvevan.R.drawable.presence_rejected;
		}

		// Apps and chat zones get the apps icon
		if (ContactUtils.isApp(contactType) || ContactUtils.isChatZone(contactType)) {
			// The small variant shows no icon here.
			resId = smallDrawables ? -1 : com.fenvevan.R.drawable.presence_apps;
		}

		if (ContactUtils.isGroupChat(contactType)) {
			resId = smallDrawables ? -1 : com.fenvevan.R.drawable.presence_group;
		}

		Drawable drawable = null;
		if (resId != -1) {
			drawable = mActivity.getResources().getDrawable(resId);
			int size = mActivity.getResources().getDimensionPixelSize(com.fenvevan.R.dimen.presence_icon_size);
			drawable.setBounds(0, 0, size, size);
		}

		return drawable;
	}

	/**
	 * Always the apps icon, sized like the presence icons.
	 */
	protected Drawable getPinkDrawable() {

		Drawable drawable = mActivity.getResources().getDrawable(com.fenvevan.R.drawable.presence_apps);
		int size = mActivity.getResources()
		                    .getDimensionPixelSize(com.fenvevan.R.dimen.presence_icon_size);
		drawable.setBounds(0, 0, size, size);

		return drawable;
	}

	/**
	 * contact_avatar and contact_presence must exist in parent. Without the indicator view,
	 * filters and unread count are left untouched. Returns the avatar view for subclasses to
	 * adjust.
	 */
	protected ImageView bindAvatarAndPresence(View parent, String contactAddress,
			String avatarId, int contactType, int subType, int presence,
			boolean reachable, int unreadCount, Cursor cur) {

		// Apply avatar
		ImageView contactPhoto = (ImageView) parent
				.findViewById(com.fenvevan.R.id.contact_avatar);
		ContactAvatarLoader avatarLoader = new ContactAvatarLoader(mActivity,
				mCore.getTransport(), contactPhoto);
		avatarLoader.load(contactAddress, avatarId, contactType);

		// Apply presence or notification
		ImageView contactPresence = (ImageView) parent
				.findViewById(com.fenvevan.R.id.contact_presence);
		// Reset first, since a reused row view keeps the previous row's visibility and image.
		contactPresence.setVisibility(View.VISIBLE);
		contactPresence.setImageDrawable(null);

		// Apply presence indicator
		ImageView presenceIndicator = (ImageView) parent
				.findViewById(com.fenvevan.R.id.conversation_avatar_presence_indicator);
		if (presenceIndicator != null) {
			presenceIndicator.setVisibility(View.VISIBLE);
			presenceIndicator.setImageDrawable(null);

			int unreadColor = com.fenvevan.R.color.mxitPrimaryTextDark;
			if (subType == 65) {
				unreadColor = com.fenvevan.R.color.mxitPrimaryTextDark;
				contactPresence.setVisibility(View.GONE);
			}

			if (subType == 82
					|| subType == 68) {
				ColorMatrix matrix = new ColorMatrix();
				// Saturation 0 renders the avatar in greyscale.
				matrix.setSaturation(0);
				ColorMatrixColorFilter colorMatrix = new ColorMatrixColorFilter(
						matrix);
				contactPhoto.setColorFilter(colorMatrix);
			} else {
				// The identity matrix replaces any greyscale filter left on a reused view.
				ColorMatrix matrix = new ColorMatrix();
				ColorMatrixColorFilter colorMatrix = new ColorMatrixColorFilter(
						matrix);
				contactPhoto.setColorFilter(colorMatrix);
			}

			// Hidden only when nothing is unread, yet its drawable is still set below.
			if ((unreadCount == 0)
					&& (ContactUtils.isApp(contactType)
							|| ContactUtils.isChatZone(contactType) || ContactUtils
								.isGroupChat(contactType))) {
				presenceIndicator.setVisibility(View.GONE);
			}

			presenceIndicator.setImageDrawable(getPresenceOrBadgeDrawable(
					presence, reachable, subType, contactType, true));

			TextView unreadMessages = (TextView) parent
					.findViewById(com.fenvevan.R.id.contact_unread_messages);
			if (unreadMessages != null) {
				unreadMessages.setTextColor(mActivity.getResources().getColor(
						unreadColor));
				// A nonzero count swaps the presence image for the apps icon.
				if (unreadCount > 0) {
					contactPresence.setImageDrawable(getPinkDrawable());
					unreadMessages.setText(String.valueOf(unreadCount));
				} else {
					contactPresence.setImageDrawable(null);
					unreadMessages.setText("");
				}
			}
		}

		return contactPhoto;
	}

	/**
	 * Linear scan over every row; -1 when no row has the id.
	 */
	public int getPositionFromId(long id) {

		for (int i = 0; i < getCount(); i++) {
			if (getItemId(i) == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The view's text and the term are lowercased before searching, and only the first occurrence is
	 * highlighted. A null or empty term leaves the text unchanged.
	 */
	protected void highlightText(String original, TextView tv) {

		if ((original != null) && (original.length() > 0)) {
			String textString = tv.getText().toString().toLowerCase();
			Spannable span = new SpannableString(tv.getText());
			int idx = textString.indexOf(original.toLowerCase());

			if (idx >= 0) {
				span.setSpan(new ForegroundColorSpan(Color.WHITE), idx, idx + original.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(
						new BackgroundColorSpan(mContext.getResources().getColor(com.fenvevan.R.color.mxitDarkOrange)),
						idx, idx + original.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv.setText(span);
			}
		}
	}

}
