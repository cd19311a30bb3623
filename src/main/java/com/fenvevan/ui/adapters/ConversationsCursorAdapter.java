/*
 * Binds recent-conversation rows, building each row's status line from the last message payload,
 * which is decoded differently for each subsystem and packet type. Rows whose message carries an
 * image or video file use a separate layout with a media preview. getItemViewType and onBindStatus
 * apply the same subsystem test (10001, or 300022 with packet 24). The first reads the file
 * category from the cursor, and the second reads it from the decoded FilePayload. bindView sets
 * name, presence and avatar through the base adapter and opens the profile dialog when the avatar
 * is tapped.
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
import com.fenvevan.comms.payload.ChatCardPayload;
import com.fenvevan.comms.payload.FilePayload;
import com.fenvevan.datamodel.Query;
import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.views.TextView;
import com.fenvevan.util.DialogUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.MessageUtils;
import com.fenvevan.util.cache.UriImageLoader;

public class ConversationsCursorAdapter extends BaseContactsCursorAdapter {
	
	/**
	 * Declared here as an ActionBarActivity, which hides any same-named field of the base class
	 * inside this class.
	 */
	private ActionBarActivity mActivity;
	
	/**
	 * Row types 0 and 1 are layouts; RECENT_ROW_RECENT_COUNT is the number of types, not a type.
	 */
	private static final int RECENT_ROW_NORMAL = 0;
	private static final int RECENT_ROW_MEDIA_IMAGE = 1;
	private static final int RECENT_ROW_RECENT_COUNT = 2;
	
	private int ignoredPosition = -1;

	public ConversationsCursorAdapter(ActionBarActivity context, final CoreControl core) {
		super(context, core);
		mActivity = context;
	}
	
	/**
	 * Does nothing for a null payload, so non-file rows leave the preview alone. For categories 2
	 * and 3 the preview is hidden first and shown again only when a URI exists, so a reused row
	 * does not keep an old preview visible.
	 */
	private void bindMediaImageStatus(View view, Context context, FilePayload filePayload) {
		
		if (filePayload == null) {
			return;
		}
		
		int category = filePayload.getCategory();
		// Image or video media
		if (category == 2 || category == 3) {
			// Show an image based on the media stored in the message
			ImageView iv = (ImageView) view.findViewById(R.id.contact_status_media_image);
			iv.setVisibility(View.GONE);
			if (filePayload.getUri() != null) {
				// Show the image to the user
				UriImageLoader loader = new UriImageLoader(context, iv);
				int size = context.getResources().getDimensionPixelSize(R.dimen.bubble_image_preview_size);
				loader.load(filePayload.getUri(), size, size);
				iv.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onBindStatus(View view, TextView tvStatus, Cursor cursor) {
		Context context = tvStatus.getContext();
		String payload = Query.Recents.PAYLOAD.getString(cursor);
		// The raw payload text stays as the status unless one of the branches below recognises the
		// subsystem.
		CharSequence message = payload;
		FilePayload filePayload = null;
		
		int subSystem = Query.Recents.SUBSYSTEM.getInt(cursor);
		int packetType = Query.Recents.PACKET_TYPE.getInt(cursor);
		
		// File transfer message, or file sent through the group chat subsystem
		if (subSystem == 10001 || (subSystem == 300022 && packetType == 24)) {
			
			// Create the payload
			filePayload = FilePayload.create(payload);
			if (filePayload != null) {
				message = filePayload.getMessage(context);
			} else {
				// On a parse failure the status stays the raw payload, and no media preview is
				// bound because filePayload stays null.
				LogUtils.e("Could not create payload for packetType="+packetType+" subSystem="+subSystem);
			}
			
		}  else if (subSystem == 410000) {
			// Create the chatcard payload
			ChatCardPayload card = ChatCardPayload.create(payload);
			message = card.getText();
			
		} else if (subSystem == 300022) {
			// Group chat admin messages
			switch(packetType) {
			// Packet types 7, 16 and 25 are turned into text from the sender and receiver
			// addresses and names; other group packet types keep the raw payload.
			case 7:
			case 16:
			case 25:
				message = MessageUtils.buildGroupChatAdmin(context,mCore, packetType, payload,
						Query.Recents.TX_ADDRESS.getString(cursor), Query.Recents.RX_ADDRESS.getString(cursor),
						Query.Recents.TX_NAME.getString(cursor), Query.Recents.RX_NAME.getString(cursor));
				break;
			}
		}
		
		// The markup key is the message id, so each message gets its own key.
		String key = String.valueOf(Query.Recents.MESSAGE_ID.getLong(cursor));
		tvStatus.setText(new MarkupBuilder(tvStatus.getContext()).setKey(key).build(message));
		bindMediaImageStatus(view, context, filePayload);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		final String address = Query.Recents.ADDRESS.getString(cursor);
		final String avatarId = Query.Recents.AVATAR_ID.getString(cursor);
		final int contactType = Query.Recents.TYPE.getInt(cursor);
		final int presence = Query.Recents.PRESENCE.getInt(cursor);
		final int subType = Query.Recents.SUB_TYPE.getInt(cursor);
		final boolean isReachable = (Query.Recents.IS_REACHABLE.getInt(cursor) == 1);
		
		// Get the appropriate presence icon
		Drawable presenceDrawable = getPresenceOrBadgeDrawable(presence, isReachable, subType, contactType, false);
		
		final String name = Query.Recents.NAME.getString(cursor);
		bindNickAndStatus(view, context, cursor, name, presenceDrawable, contactType);
		
		int unreadMsgCount = Query.Recents.UNREAD_MESSAGES_COUNT.getInt(cursor);
		
		ImageView ivAvatar = bindAvatarAndPresence(view, address, avatarId, contactType, subType, presence, isReachable, unreadMsgCount, cursor);
		
		// Make the avatar view clickable - clicking the avatar spawns the user profile dialog
		ivAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.showDialogProfile(address, contactType, mActivity);
			}
		});
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = null;
		
		// Uses the private cursor overload, which applies the same file-category test as the
		// position overload.
		int viewType = getItemViewType(cursor);
		switch (viewType) {
		case RECENT_ROW_NORMAL:
			view = getLayoutInflater().inflate(R.layout.conversations_row, parent, false);
			break;
		case RECENT_ROW_MEDIA_IMAGE:
			view = getLayoutInflater().inflate(R.layout.conversations_row_media_image, parent, false);
			break;
		default:
			// An unknown type is logged, and null is returned.
			LogUtils.e("newView: invalid view type: "+viewType);
			break;
		}
		
		return view;
	}
	
	@Override
	public int getViewTypeCount() {
		// Two types cover RECENT_ROW_NORMAL (0) and RECENT_ROW_MEDIA_IMAGE (1).
		return RECENT_ROW_RECENT_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) this.getItem(position);
		return getItemViewType(cursor);
	}
	
	private int getItemViewType(Cursor cursor) {
		
		// By default it has no media category
		int viewType = RECENT_ROW_NORMAL;

		int subSystem = Query.Recents.SUBSYSTEM.getInt(cursor);
		int packetType = Query.Recents.PACKET_TYPE.getInt(cursor);
		
		// For example, subsystem 300022 with packet 24 and FILE_CATEGORY 3 gets the media row,
		// while the same packet with category 1 stays a normal row.
		if (subSystem == 10001 || (subSystem == 300022 && packetType == 24)) {
			// Image or video media gets the media row
			int category = Query.Recents.FILE_CATEGORY.getInt(cursor);
			if (category == 2 || category == 3) {
				viewType = RECENT_ROW_MEDIA_IMAGE;
			}
		}
		
		return viewType;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only delegates to the base; it adds no behaviour.
		View view = super.getView(position, convertView, parent);

		return view;
	}
	
	public void ignorePosition(int position) {
		ignoredPosition = position;
	}
}
