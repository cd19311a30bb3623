/*
 * Binds the rows of a message cursor to the list views of one conversation. Each row gets one of
 * twenty view types, chosen from its subsystem, packet type, sent flag and file category. newView
 * inflates the layout for that type and bindView fills it. bindView always binds the status line,
 * avatar and read marking first, then calls a type-specific binder for text, images, files,
 * backdrops, admin notices, app markup, cards or call info. Taps and long presses on media and
 * cards go through openMediaOnClick, which sends them into multi-select while rows are selected.
 * Bound YouTube holders are kept until releaseYoutubeThumbnails, and formatted status lines are
 * cached in one static LRU that every instance shares.
 */
package com.fenvevan.ui.adapters;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.koushikdutta.async.future.FutureCallback;
import com.fenvevan.R;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.comms.Transport;
import com.fenvevan.comms.future.DownloadFileFuture;
import com.fenvevan.comms.future.TransferFileFuture;
import com.fenvevan.comms.http.ChatCardService;
import com.fenvevan.comms.json.ChatCardItem;
import com.fenvevan.comms.payload.ChatCardPayload;
import com.fenvevan.comms.payload.FilePayload;
import com.fenvevan.comms.type.MessageEventState;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.markup.core.ChatMessageView;
import com.fenvevan.markup.core.PaintApplicator;
import com.fenvevan.markup.items.ChatRoomNickItem;
import com.fenvevan.markup.items.LinkItem;
import com.fenvevan.markup.items.MarkupItem;
import com.fenvevan.markup.items.MarkupItems;
import com.fenvevan.markup.items.YoutubeItem;
import com.fenvevan.markup.parser.MarkupParser;
import com.fenvevan.markup.spans.YoutubeSpan;
import com.fenvevan.markup.utility.AppControl;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.markup.utility.TableCache;
import com.fenvevan.ui.activities.callbacks.CoreControl;
import com.fenvevan.ui.fragments.MessageFragment;
import com.fenvevan.ui.views.AnimatedGifView;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.DialogUtils;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.IntentUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.MessageUtils;
import com.fenvevan.util.StringUtils;
import com.fenvevan.util.cache.AnimatedGifLoader;
import com.fenvevan.util.cache.CacheableImage;
import com.fenvevan.util.cache.ContactAvatarLoader;
import com.fenvevan.util.cache.ImageLoader;
import com.fenvevan.util.cache.LocationImageLoader;
import com.fenvevan.util.cache.UriImageLoader;
import com.fenvevan.util.cache.UrlImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.mariotaku.popupmenu.PopupMenu;

/**
 * {@link ChatCursorAdapter} is a {@link android.widget.CursorAdapter} used to show a chat log. Includes formatting and
 * styles.
 */
public class ChatCursorAdapter extends SelectableCursorAdapter {

	/**
	 * Combined with a row id to form the key for timeStampCache entries.
	 */
	private static final long TIMESTAMP_MARKER = 0L;
	/**
	 * ListView requires every value returned by getItemViewType to lie in the range 0 to this
	 * count minus one, so it must stay above the largest constant below (VOIP_CALL_INFO, 19).
	 */
	private static final int VIEW_TYPE_COUNT = 20;
	/**
	 * View type ids. Each one selects a layout in newView and a branch in bindView. Most come in
	 * pairs: TX for rows this user sent and RX for rows received.
	 */
	private static final int TEXT_TX = 0;
	private static final int TEXT_RX = 1;
	private static final int IMAGE_TX = 2;
	private static final int IMAGE_RX = 3;
	private static final int FILE_TX = 4;
	private static final int FILE_RX = 5;
	private static final int ADMIN = 6;
	private static final int APP = 7;
	private static final int BACKDROP = 8;
	private static final int CARD_ANIMATED_GIF_TX = 9;
	private static final int CARD_ANIMATED_GIF_RX = 10;
	private static final int CARD_URL_TX = 11;
	private static final int CARD_URL_RX = 12;
	private static final int CARD_YOUTUBE_TX = 13;
	private static final int CARD_YOUTUBE_RX = 14;
	private static final int CARD_LOCATION_TX = 15;
	private static final int CARD_LOCATION_RX = 16;
	private static final int CARD_TEXT_TX = 17;
	private static final int CARD_TEXT_RX = 18;
	private static final int VOIP_CALL_INFO = 19;

	private static final int MAX_TIMESTAMP_CACHE_ITEMS = 5000;
	/**
	 * Static, so formatted timestamps and display names survive adapter recreation and are shared
	 * by every adapter instance. It holds at most 5000 entries, and the least recently used are
	 * evicted first.
	 */
	private static LruCache<Object, CharSequence> timeStampCache = new LruCache<Object, CharSequence>(MAX_TIMESTAMP_CACHE_ITEMS);

	private CoreControl mCore;
	private ActionBarActivity mActivity;
	private String mAddress;
	private int mContactType;
	private LayoutInflater mLayoutInflater;
	private ListView mParentList;
	private long mContactFlags;
	private AppControl mAppControl;
	/**
	 * Must be set before any admin or backdrop row is bound, because bindAdminTextShadow
	 * dereferences it without a null check.
	 */
	private BackdropControl mBackDropControl;

	/**
	 * Every holder that bindYoutubeVideo gave a video id. A HashSet keeps each recycled holder
	 * only once until releaseYoutubeThumbnails releases and clears them.
	 */
	private HashSet<YoutubeHolder> mYoutubeHolders = new HashSet<YoutubeHolder>();
	/**
	 * Overwritten on each avatar bind, so it only ever refers to the listener of the most recently
	 * bound row.
	 */
	private View.OnClickListener avatarClick;

	/**
	 * Receives row positions when a tap or long press should change the multi-selection instead of
	 * opening media. When it is null, those gestures are ignored for selection.
	 */
	protected MultiChatSelectListener multiChatSelectListener;

	public ChatCursorAdapter(ActionBarActivity activity, String address, int contactType, CoreControl core, ListView parentList) {
		super(activity, null, false);
		mActivity = activity;
		mAddress = address;
		mContactType = contactType;
		mCore = core;
		mParentList = parentList;
		// Inflates with the activity's inflater rather than the Context that newView passes in.
		mLayoutInflater = mActivity.getLayoutInflater();
	}

	public void setMultiChatSelectListener(MultiChatSelectListener listener) {
		multiChatSelectListener = listener;
	}

	public void setAppControl(AppControl appControl) {
		mAppControl = appControl;
	}

	public void setBackDropControl(BackdropControl backDropControl) {
		mBackDropControl = backDropControl;
	}

	public void setContactFlags(long contactFlags) {
		mContactFlags = contactFlags;
	}

	/**
	 * Walks every cursor position and collects the ids of rows flagged in mSelectedItemsIds, which
	 * is indexed by position. Moving the cursor leaves it on the last selected row, so callers
	 * should not rely on its previous position.
	 */
	public List<Long> getMessageIds() {
		List<Long> retval = new ArrayList<Long>();
		for (int i = 0; i < getCursor().getCount(); i++) {
			if (mSelectedItemsIds.get(i)) {
				getCursor().moveToPosition(i);
				retval.add(Query.Messages.ID.getLong(getCursor()));
			}
		}
		return retval;
	}

	/**
	 * Picks the layout for a file message by FILE_CATEGORY. Category 2 uses the image layouts,
	 * category 3 always uses BACKDROP whatever the direction, and any other value uses the generic
	 * file bubbles. For example, a received row with category 2 gives IMAGE_RX, and a sent row
	 * with category 5 gives FILE_TX.
	 */
	private int getFileItemViewType(boolean isSent, Cursor cursor) {
		int viewType = IMAGE_TX;
		int category = Query.Messages.FILE_CATEGORY.getInt(cursor);
		if (category == 2) {
			if (!isSent) {
				viewType = IMAGE_RX;
			}
		} else if (category == 3) {
			viewType = BACKDROP;
		} else {
			if (isSent) {
				viewType = FILE_TX;
			} else {
				viewType = FILE_RX;
			}
		}
		return viewType;
	}

	/**
	 * Classifies the row the cursor is currently on. An unknown subsystem is logged and falls back
	 * to TEXT_RX. Service contacts under subsystem 10000 always get APP, even for sent rows.
	 */
	private int getItemViewType(Cursor cursor) {
		int viewType = TEXT_RX;
		// true when the packet type selects one of the card layouts
		boolean isCard = false;

		boolean isSent = Query.Messages.IS_SENT.getInt(cursor) == 1;
		int subSystem = Query.Messages.SUBSYSTEM.getInt(cursor);
		int packetType = Query.Messages.PACKET_TYPE.getInt(cursor);

		switch (subSystem) {

		case 10000:
			if (ContactUtils.isService(mContactType)) {
				viewType = APP;
			} else if (packetType == 3) {
				viewType = ADMIN;
			} else {
				viewType = isSent ? TEXT_TX : TEXT_RX;
			}
			break;

		case 10001:
			viewType = getFileItemViewType(isSent, cursor);
			break;

		case 10002:
			viewType = VOIP_CALL_INFO;
			break;

		// Within subsystem 300022, packet types 7, 16 and 25 are admin notices, 24 is a file, 19
		// is plain text, and every other packet type is rendered as a card.
		case 300022:
			switch (packetType) {

			case 7:
			case 16:
			case 25:
				viewType = ADMIN;
				break;

			case 24:
				viewType = getFileItemViewType(isSent, cursor);
				break;

			case 19:
				viewType = TEXT_RX;
				if (isSent) {
					viewType = TEXT_TX;
				}
				break;

			default:
				isCard = true;
				break;
			}
			break;

		case 410000:
			isCard = true;
			break;

		default:
			LogUtils.e("Cannot determine view type isSent=" + isSent + " subSystem=" + subSystem + " packetType=" + packetType);
			break;
		}

		// Card rows are sorted a second time by packet type. For example, a received row under
		// subsystem 410000 with packet type 5 becomes CARD_LOCATION_RX. Unlisted packet types fall
		// back to the text card layouts.
		if (isCard) {
			switch (packetType) {
			case 2:
				viewType = isSent ? CARD_URL_TX : CARD_URL_RX;
				break;
			case 3:
				viewType = isSent ? CARD_ANIMATED_GIF_TX : CARD_ANIMATED_GIF_RX;
				break;
			case 4:
				viewType = isSent ? CARD_YOUTUBE_TX : CARD_YOUTUBE_RX;
				break;
			case 5:
				viewType = isSent ? CARD_LOCATION_TX : CARD_LOCATION_RX;
				break;
			default:
				viewType = isSent ? CARD_TEXT_TX : CARD_TEXT_RX;
				break;
			}
		}

		return viewType;
	}

	@Override
	public int getItemViewType(int position) {
		// CursorAdapter.getItem moves the shared cursor to the given position and returns it, so
		// the private overload reads that row.
		return getItemViewType((Cursor) getItem(position));
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public View newView(Context context, final Cursor cursor, ViewGroup parent) {
		View view = null;
		// The cursor is already positioned on the row being created, so the same classification as
		// bindView applies and a recycled view always matches its row's layout.
		final int viewType = getItemViewType(cursor);
		switch (viewType) {
		case TEXT_TX:
			// Inflated without a parent, so the ListView supplies the layout parameters when it
			// adds the row.
			view = mLayoutInflater.inflate(R.layout.bubble_me, null);
			break;
		case TEXT_RX:
			view = mLayoutInflater.inflate(R.layout.bubble_them, null);
			break;
		case IMAGE_TX:
			view = mLayoutInflater.inflate(R.layout.bubble_image_me, null);
			break;
		case IMAGE_RX:
			view = mLayoutInflater.inflate(R.layout.bubble_image_them, null);
			break;
		case FILE_TX:
			view = mLayoutInflater.inflate(R.layout.bubble_file_me, null);
			break;
		case FILE_RX:
			view = mLayoutInflater.inflate(R.layout.bubble_file_them, null);
			break;
		case ADMIN:
			view = mLayoutInflater.inflate(R.layout.bubble_admin, null);
			break;
		case APP:
			view = mLayoutInflater.inflate(R.layout.bubble_app_them, null);
			break;
		case BACKDROP:
			view = mLayoutInflater.inflate(R.layout.bubble_admin, null);
			break;
		case CARD_ANIMATED_GIF_TX:
			view = mLayoutInflater.inflate(R.layout.card_animated_gif_me, null);
			break;
		case CARD_ANIMATED_GIF_RX:
			view = mLayoutInflater.inflate(R.layout.card_animated_gif_them, null);
			break;
		case CARD_URL_TX:
			view = mLayoutInflater.inflate(R.layout.card_url_me, null);
			break;
		case CARD_URL_RX:
			view = mLayoutInflater.inflate(R.layout.card_url_them, null);
			break;
		case CARD_YOUTUBE_TX:
			view = mLayoutInflater.inflate(R.layout.card_youtube_me, null);
			break;
		case CARD_YOUTUBE_RX:
			view = mLayoutInflater.inflate(R.layout.card_youtube_them, null);
			break;
		case CARD_LOCATION_TX:
			view = mLayoutInflater.inflate(R.layout.card_location_me, null);
			break;
		case CARD_LOCATION_RX:
			view = mLayoutInflater.inflate(R.layout.card_location_them, null);
			break;
		case CARD_TEXT_TX:
			view = mLayoutInflater.inflate(R.layout.card_text_me, null);
			break;
		case CARD_TEXT_RX:
			view = mLayoutInflater.inflate(R.layout.card_text_them, null);
			break;
		case VOIP_CALL_INFO:
			view = mLayoutInflater.inflate(R.layout.voip_call_info_msg, null);
			break;
		default:
			LogUtils.e("newView: invalid view type: " + viewType);
			break;
		}

		// Youtube view holder
		if (view != null) {
			YouTubeThumbnailView thumbnail = (YouTubeThumbnailView) view.findViewById(R.id.youtube_thumbnail);
			if (thumbnail != null) {
				final YoutubeHolder holder = new YoutubeHolder(thumbnail);
				holder.setProgressView(view.findViewById(R.id.youtube_progress));
				holder.setPlayView(view.findViewById(R.id.youtube_play));
				view.setTag(holder);
				thumbnail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The video id is read from the holder when the tap happens, so a recycled
						// row plays whatever video it was most recently bound to. An empty id
						// makes the tap do nothing.
						String videoId = holder.getVideoId();
						if (!TextUtils.isEmpty(videoId)) {
							try {
								Intent intent = YouTubeStandalonePlayer.createVideoIntent(mActivity, "YOUR_YOUTUBE_API_KEY", videoId);
								mActivity.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mActivity, R.string.no_youtube, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
				});
			}
		}
		return view;
	}

	/**
	 * Loads the sender's avatar into bubble_avatar and opens the sender's profile dialog when it
	 * is tapped. Layouts without that view, such as admin bubbles, are left untouched. viewType is
	 * not used.
	 */
	private void bindAvatar(View view, Context context, final Cursor cursor, final int viewType) {
		String avatarId = Query.Messages.TX_AVATAR_ID.getString(cursor);
		final String address = Query.Messages.TX_ADDRESS.getString(cursor);
		final int contactType = Query.Messages.TX_CONTACT_TYPE.getInt(cursor);

		ImageView iv = (ImageView) view.findViewById(R.id.bubble_avatar);
		if (iv != null) {
			ContactAvatarLoader loader = new ContactAvatarLoader(context, mCore.getTransport(), iv);
			loader.load(address, avatarId, contactType);

			avatarClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtils.showDialogProfile(address, contactType, mActivity);
				}
			};
			iv.setOnClickListener(avatarClick);
		}
	}

	/**
	 * Only received rows that are not yet viewed are updated. The content provider row is marked
	 * viewed and its event state set to READ_SENDING, so later binds of the same row skip this
	 * block once the cursor reflects the change.
	 */
	private void markMessageAsViewed(View view, Cursor cursor, int viewType) {
		boolean isSent = Query.Messages.IS_SENT.getInt(cursor) == 1;
		if (!isSent && Query.Messages.IS_VIEWED.getInt(cursor) != 1) {
			long id = Query.Messages.ID.getLong(cursor);
			Uri uri = UserContract.Messages.buildIdUri(id);
			ContentValues values = new ContentValues();
			values.put("is_viewed", true);
			values.put("message_event_state", MessageEventState.READ_SENDING.ordinal());
			view.getContext().getContentResolver().update(uri, values, null, null);

			// A read event is sent to the transport only for TEXT_RX rows whose FLAGS include bit
			// 4. Other received types are marked viewed locally without an event.
			boolean newMessage = (Query.Messages.FLAGS.getLong(cursor) & 4L) != 0;
			if (viewType == TEXT_RX && newMessage) {
				String address = Query.Messages.TX_ADDRESS.getString(cursor);
				String deliveryId = Query.Messages.DELIVERY_ID.getString(cursor);
				mCore.getTransport().raiseMsgEvent(address, deliveryId, 4L);
			}
		}
	}

	/**
	 * Starts downloading a message's media through the transport. On success the file is opened,
	 * but only if this chat is still the visible fragment.
	 */
	private void downloadMedia(final long id, final FilePayload payload) {
		Uri uri = UserContract.Messages.buildIdUri(id);
		final DownloadFileFuture future = mCore.getTransport().downloadMediaMessage(uri, payload);
		future.addListener(new ClientFutureListener() {
			@Override
			public void operationComplete(ClientFuture clientFuture) {
				if (future.isSucceeded()) {
					viewUri(payload.getUri(), payload.getMimeType());
				} else {
					// The failure message is chosen in order: a download already in progress, then
					// a generic failure when external storage is present, otherwise a no-storage
					// message.
					final int messageId;
					if (future.getFailureReason() == TransferFileFuture.FailureReason.ALREADY_IN_PROGRESS) {
						messageId = R.string.file_download_in_progress;
					} else if (FileUtils.hasExternalStorage(true)) {
						messageId = R.string.file_download_failed;
					} else {
						messageId = R.string.file_downloading_no_sd;
					}
					// The toast is posted through runOnUiThread so it appears on the UI thread,
					// whichever thread completes the future.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mActivity, messageId, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			@Override
			public void exceptionCaught(ClientFuture clientFuture, Throwable e) {
			}
		});
	}

	/**
	 * Shows the transfer progress and a popup of allowed actions for a file or image bubble, based
	 * on the row's STATE. It returns early for layouts without bubble_image_progress.
	 */
	private void bindMediaState(View content, Cursor cursor, final FilePayload payload) {
		final Context context = content.getContext();
		ProgressBar progress = (ProgressBar) content.findViewById(R.id.bubble_image_progress);
		if (progress == null) {
			return;
		}
		// Views are recycled, so progress and the menu are hidden first and shown again only for
		// states that need them.
		progress.setVisibility(View.GONE);
		final boolean isSent = Query.Messages.IS_SENT.getInt(cursor) == 1;
		final String deliveryId = Query.Messages.DELIVERY_ID.getString(cursor);
		final long id = Query.Messages.ID.getLong(cursor);
		int state = Query.Messages.STATE.getInt(cursor);

		final ArrayList<Integer> actions = new ArrayList<Integer>();

		// State 0 offers download. States 1 and 6 show progress and offer cancel. State 8 offers
		// resend on sent rows and download on received rows. Any other state shows no menu.
		switch (state) {
		case 0:
			actions.add(R.id.action_download);
			break;

		case 1:
		case 6:
			progress.setVisibility(View.VISIBLE);
			actions.add(R.id.action_cancel);
			break;

		case 8:
			actions.add(isSent ? R.id.action_resend : R.id.action_download);
			break;

		default:
			break;
		}

		View menuView = content.findViewById(R.id.bubble_menu);
		if (menuView != null) {
			menuView.setVisibility(View.GONE);
		}

		if (actions.size() != 0) {
			// When the layout has no separate bubble_menu view, the whole bubble opens the popup.
			// Because bindView calls this after openMediaOnClick, this listener then replaces the
			// open-on-tap listener for these states.
			if (menuView == null) {
				menuView = content;
			}
			menuView.setVisibility(View.VISIBLE);
			menuView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(context, v);
					MenuInflater inflater = popup.getMenuInflater();
					// The chat_file menu is inflated and only the actions collected above are made
					// visible on it.
					inflater.inflate(R.menu.chat_file, popup.getMenu());
					for (int action : actions) {
						popup.getMenu().findItem(action).setVisible(true);
					}

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Transport transport = mCore.getTransport();
							switch (item.getItemId()) {
							case R.id.action_resend:
								// Resend goes to this adapter's conversation address and contact
								// type, not to the row's sender fields.
								mCore.getTransport().sendFileMessage(mAddress, mContactType, payload.getUri());
								break;
							case R.id.action_download:
								downloadMedia(id, payload);
								break;
							case R.id.action_cancel:
								// The final argument separates a plain cancel (false) from the
								// delete action (true).
								transport.cancelFileTransfer(id, deliveryId, payload, false);
								break;
							case R.id.action_delete:
								transport.cancelFileTransfer(id, deliveryId, payload, true);
								break;
							}
							return false;
						}
					});
					popup.show(false);
				}
			});
		}
	}

	/**
	 * Tests one bit of the contact flags set through setContactFlags. When the bit is set,
	 * service-contact rows look for a chat-room nick in their markup.
	 */
	private boolean shouldParseChatRoomNick() {
		return (mContactFlags & 0x20000000000L) != 0;
	}

	/**
	 * Fills bubble_chat_status with an optional display name followed by the formatted timestamp,
	 * and caches the result per message id. For group chats the text is the sender's TX_NAME
	 * rendered as markup, two spaces, then the time. For example, "Ann" and "10:15" give "Ann
	 * 10:15". Service contacts show a nick only when one is found.
	 */
	private void bindDisplayNameAndTimestamp(long id, View view, final Context context, final Cursor cursor, final int subSystem, final String payload) {

		TextView tvStatus = (TextView) view.findViewById(R.id.bubble_chat_status);

		if (tvStatus != null) {
			// The key combines TIMESTAMP_MARKER with the row id, so each message has its own cache
			// entry.
			Long key = new Long(TIMESTAMP_MARKER | id);
			CharSequence text = timeStampCache.get(key);

			if (text != null) {
				// Message has a cached timestamp, show it
				tvStatus.setVisibility(View.VISIBLE);
			} else {
				// need to determine the timestamp, parse the payload or do a
				// search for the display name
				long timestamp = cursor.getLong(Query.Messages.TIMESTAMP.ordinal());
				final String formattedTimeStamp = StringUtils.formatTimeStamp(context, timestamp);

				String txName = null;
				if (ContactUtils.isGroupChat(mContactType)) {
					txName = Query.Messages.TX_NAME.getString(cursor);
				} else if (ContactUtils.isService(mContactType)) {
					// hide until we know it can be shown
					tvStatus.setVisibility(View.GONE);
					// The status starts hidden for service contacts and becomes visible only when
					// the parsed markup has a ChatRoomNickItem. Rows without a nick stay hidden
					// and are not cached, so they are recomputed on every bind.
					if (shouldParseChatRoomNick()) {
						MarkupItems items = getAppMarkupItems(view.getContext(), cursor, payload);
						ChatRoomNickItem nickItem = items.getChatRoomNickItem();
						if (nickItem != null) {
							tvStatus.setVisibility(View.VISIBLE);
							txName = nickItem.getText();
						}
					}
				}

				if (txName != null) {
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					ssb.append(new MarkupBuilder(mContext).setKey(txName).build(txName));
					ssb.append("  ");
					text = ssb.append(formattedTimeStamp);
				} else {
					// no display name required, just set the timestamp (e.g.
					// single chat)
					text = formattedTimeStamp;
				}
			}

			// Only visible text is cached and set. A view hidden above keeps whatever text it
			// already had, but it is not shown.
			if (tvStatus.getVisibility() != View.GONE) {
				// add message to cache
				timeStampCache.put(key, text);
				// Show the timestamp/display name message
				tvStatus.setText(text);
			}
		}
	}

	/**
	 * True only when the fragment in content_frame is a MessageFragment for this adapter's
	 * address. This keeps callbacks that finish late from opening files over a different chat.
	 */
	private boolean isCurrentChat() {
		Fragment fragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		boolean sameChat = false;
		if (fragment instanceof MessageFragment) {
			MessageFragment f = (MessageFragment) fragment;
			sameChat = mAddress.equals(f.getAddress());
		}
		return sameChat;
	}

	/**
	 * Opens a URI in an external viewer only while this chat is on screen. When IntentUtils
	 * reports that nothing handled it, a short toast is shown on the UI thread.
	 */
	private void viewUri(Uri uri, String mimeType) {
		if (isCurrentChat()) {
			boolean handled = IntentUtils.viewUri(mActivity, uri, mimeType);
			if (!handled) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity, R.string.file_no_viewer, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/**
	 * Sent files can be opened whenever a local URI exists. Received files also need STATE 7. For
	 * example, a received row in state 1 with a URI returns false, so a tap downloads it instead.
	 */
	private boolean canOpenMedia(Cursor cursor, FilePayload payload) {
		boolean isSent = Query.Messages.IS_SENT.getInt(cursor) == 1;
		int state = Query.Messages.STATE.getInt(cursor);
		return payload.getUri() != null && (isSent || state == 7);
	}

	/**
	 * Captures the id, position and openability at bind time. A later tap therefore acts on this
	 * row's values even after the cursor has moved on.
	 */
	private boolean openMediaOnClick(View view, final FilePayload payload, final Cursor cursor) {
		final Uri uri = payload.getUri();
		final long id = Query.Messages.ID.getLong(cursor);
		final int position = cursor.getPosition();
		final boolean canOpenMedia = canOpenMedia(cursor, payload);

		return openMediaOnClick(view, position, new OpenMediaControl() {
			@Override
			public void open() throws Exception {
				if (canOpen()) {
					viewUri(uri, payload.getMimeType());
				} else {
					downloadMedia(id, payload);
				}
			}

			@Override
			public boolean canOpen() {
				return canOpenMedia;
			}
		});
	}

	private boolean openUriOnClick(final View view, final Uri uri, final int position) {
		return openMediaOnClick(view, position, new OpenMediaControl() {
			@Override
			public void open() throws Exception {
				if (uri != null) {
					viewUri(uri, FileUtils.detectMimeType(view.getContext(), uri));
				}
			}

			@Override
			public boolean canOpen() {
				return uri != null;
			}
		});
	}

	/**
	 * The first tap starts the GIF. Once it is playing, a tap opens the cached GIF file in a
	 * viewer if that file exists.
	 */
	private boolean openAnimatedGifOnClick(View view, final AnimatedGifView gifView, final ChatCardPayload card, final int position) {
		return openMediaOnClick(view, position, new OpenMediaControl() {
			@Override
			public void open() throws Exception {
				if (!gifView.isPlaying()) {
					gifView.play();
				} else {
					File file = getFile();
					if (file.exists()) {
						viewUri(FileUtils.toUri(file), "image/gif");
					}
				}
			}

			@Override
			public boolean canOpen() {
				boolean result = false;
				try {
					// Any exception while resolving the media path counts as not openable.
					result = !gifView.isPlaying() ? true : getFile().exists();
				} catch (Exception e) {
				}
				return result;
			}

			private File getFile() throws Exception {
				String filename = FileUtils.getMediaPathFromUrl(card.getUrl());
				return new File(filename);
			}

		});
	}

	/**
	 * Supplies the action for a tap and the openability result that openMediaOnClick returns to
	 * its caller.
	 */
	interface OpenMediaControl {
		public void open() throws Exception;

		public boolean canOpen();
	}

	/**
	 * Installs the shared tap and long-press behaviour on a view. A long press with nothing
	 * selected starts multi-select at this position. A tap opens the media when nothing is
	 * selected, otherwise it toggles this row's selection. Exceptions from open are logged, not
	 * thrown. The return value is canOpen, evaluated at bind time.
	 */
	private boolean openMediaOnClick(View view, final int position, final OpenMediaControl openMedia) {

		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				boolean handled = false;
				if (getSelectedCount() == 0 && multiChatSelectListener != null) {
					multiChatSelectListener.handleSelect(position);
					handled = true;
				}
				return handled;
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					if (getSelectedCount() == 0) {

						openMedia.open();

					} else if (multiChatSelectListener != null) {

						multiChatSelectListener.handleSelect(position);

					}

				} catch (Exception e) {
					LogUtils.e(e);
				}
			}
		});

		return openMedia.canOpen();
	}

	/**
	 * Returns the markup items for an app message. The pre-parsed PARSED blob is decoded first. If
	 * decoding throws for any reason, the raw payload is parsed instead. The app's table cache is
	 * used when an AppControl is set, and an empty one otherwise.
	 */
	private MarkupItems getAppMarkupItems(Context context, Cursor cursor, String payload) {

		TableCache tableCache = new TableCache();
		if (mAppControl != null) {
			tableCache = mAppControl.getAppState().getTableCache();
		}

		MarkupItems items;
		try {
			byte[] parsedPayload = cursor.getBlob(Query.Messages.PARSED.ordinal());
			items = MarkupItems.decode(parsedPayload, tableCache);
		} catch (Exception e) {
			items = new MarkupParser(payload, tableCache, context).parse();
		}

		return items;
	}

	/**
	 * Requires mAppControl to be set, since it is dereferenced directly. Any earlier click
	 * listener on the row is cleared because views are recycled.
	 */
	public void bindApp(View view, String payload, Cursor cursor) {
		view.setOnClickListener(null);
		View bubble = view.findViewById(R.id.bubble);

		int backgroundColor = mAppControl.getColorStack().getBackground();
		// A background value of 0 leaves the bubble drawable untinted. Any other value is drawn
		// over it with SRC_ATOP.
		if (backgroundColor != 0) {
			bubble.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
		}

		MarkupItems items = getAppMarkupItems(view.getContext(), cursor, payload);

		// Back and home commands are detected only when binding the newest row, the last cursor
		// position, so older messages cannot change the app's navigation state.
		if (cursor.getPosition() == cursor.getCount() - 1) {
			mAppControl.getAppState().detectBackAndHomeCommands(items);
		}

		ChatMessageView content = (ChatMessageView) view.findViewById(R.id.bubble_app_content);
		// The view's feed result is passed on to the AppControl through setIsNewItems.
		mAppControl.setIsNewItems(content.feed(items, mAppControl));
	}

	/**
	 * Builds the notice text for a group-chat admin packet from the packet type, payload and the
	 * sender and receiver addresses and names, then binds it as an admin bubble.
	 */
	public void bindGroupChatAdmin(View view, int packetType, String payload, Cursor cursor) {
		String txAddress = Query.Messages.TX_ADDRESS.getString(cursor);
		String rxAddress = Query.Messages.RX_ADDRESS.getString(cursor);
		CharSequence adminText = MessageUtils.buildGroupChatAdmin(view.getContext(), mCore, packetType, payload, txAddress, rxAddress,
				Query.Messages.TX_NAME.getString(cursor), Query.Messages.RX_NAME.getString(cursor));
		bindChatAdmin(view, adminText);
	}

	private void bindChatAdmin(View view, CharSequence adminText) {
		TextView tvAdminText = (TextView) view.findViewById(R.id.bubble_admin_text);
		bindAdminTextShadow(tvAdminText);
		tvAdminText.setText(adminText);
	}

	/**
	 * Sets the tick icon only on sent rows. State 2 shows sent, 3 delivered and 4 read, and any
	 * other state shows sending. Received rows leave the image as it is.
	 */
	private void bindDeliveryReceipt(View view, Cursor cursor, int state) {
		ImageView ivDelivery = (ImageView) view.findViewById(R.id.bubble_delivery);
		if (ivDelivery != null) {
			boolean isSent = Query.Messages.IS_SENT.getInt(cursor) == 1;
			if (isSent) {
				switch (state) {
				case 2:
					ivDelivery.setImageResource(R.drawable.chat_sent);
					break;
				case 3:
					ivDelivery.setImageResource(R.drawable.chat_delivered);
					break;
				case 4:
					ivDelivery.setImageResource(R.drawable.chat_read);
					break;
				default:
					ivDelivery.setImageResource(R.drawable.chat_sending);
					break;
				}
			}
		}
	}

	/**
	 * The shadow is always cleared first because views are recycled. It is added back, using the
	 * dimension and colour resources, only while a chat backdrop is set.
	 */
	private void bindAdminTextShadow(TextView tvAdminText) {
		tvAdminText.getPaint().clearShadowLayer();
		if (mBackDropControl.hasBackDropSet()) {
			Resources res = mActivity.getResources();
			tvAdminText.setShadowLayer(res.getDimensionPixelSize(R.dimen.admin_text_shadow_radius),
					res.getDimensionPixelSize(R.dimen.admin_text_shadow_dx), res.getDimensionPixelSize(R.dimen.admin_text_shadow_dy),
					res.getColor(R.color.mxitAdminTextShadow));
		}
	}

	/**
	 * Uses the first YoutubeSpan in the rendered text. Text without one passes an empty id, which
	 * hides the YouTube views.
	 */
	private void bindYoutubeVideo(View view, CharSequence text) {
		List<YoutubeSpan> spans = StringUtils.getSpans(text, YoutubeSpan.class);
		String videoId = "";
		if (spans.size() > 0) {
			videoId = spans.get(0).getVideoId();
		}
		bindYoutubeVideo(view, videoId);
	}

	/**
	 * Does nothing for layouts without a YoutubeHolder tag. Otherwise the text is made visible
	 * again, then hidden when a video id is present so the thumbnail takes its place.
	 */
	private void bindYoutubeVideo(View view, String videoId) {

		if (view.getTag() instanceof YoutubeHolder) {
			YoutubeHolder holder = (YoutubeHolder) view.getTag();
			TextView tvText = (TextView) view.findViewById(R.id.bubble_text);
			if (tvText != null) {
				tvText.setVisibility(View.VISIBLE);
			}

			if (TextUtils.isEmpty(videoId)) {
				holder.hideAllViews();
			} else {
				if (tvText != null) {
					tvText.setVisibility(View.GONE);
				}
				mYoutubeHolders.add(holder);
				holder.setVideoId(videoId);
			}
		}

	}

	/**
	 * Starts a download for a row that has no local URI, but only when its state is 0 or one that
	 * STATE_TYPE counts as complete.
	 */
	private void reDownloadFile(int state, long id, FilePayload payload) {
		if (state == 0 || UserContract.MessagesCol.STATE_TYPE.isComplete(state)) {
			Uri insertedMsgUri = UserContract.Messages.buildIdUri(id);
			mCore.getTransport().downloadMediaMessage(insertedMsgUri, payload);
		}
	}

	/**
	 * Renders a backdrop-change notice. The text shows the change in progress, a failure, or a
	 * completed change. The image stays hidden until the payload has a local URI, and a missing
	 * file is downloaded again through reDownloadFile.
	 */
	private void bindBackdrop(View view, Cursor cursor, String displayName) {
		Context context = view.getContext();
		ImageView ivAdminImage = (ImageView) view.findViewById(R.id.bubble_admin_image);
		ivAdminImage.setVisibility(View.GONE);

		TextView tvAdminText = (TextView) view.findViewById(R.id.bubble_admin_text);
		bindAdminTextShadow(tvAdminText);

		String txAddress = Query.Messages.TX_ADDRESS.getString(cursor);
		int state = Query.Messages.STATE.getInt(cursor);

		CharSequence txDisplayNameSeq = new MarkupBuilder(context).build(MessageUtils.normaliseDisplayName(context, mCore, txAddress, displayName));
		CharSequence adminText;

		if (UserContract.MessagesCol.STATE_TYPE.isFileInProgress(state)) {
			// Chooses between the "is" and "are" strings depending on whether the transport says
			// the sender is this user.
			int isAreString = R.string.admin_is;
			if (mCore.getTransport().isMe(txAddress)) {
				isAreString = R.string.admin_are;
			}
			adminText = StringUtils.format(context.getResources().getText(R.string.admin_changing_backdrop), txDisplayNameSeq, context.getResources().getText(
					isAreString));
		} else if (UserContract.MessagesCol.STATE_TYPE.isFailed(state)) {
			adminText = context.getResources().getText(R.string.admin_backdrop_failed);
		} else {
			adminText = StringUtils.format(context.getResources().getText(R.string.admin_changed_backdrop), txDisplayNameSeq);
		}

		tvAdminText.setText(adminText);
		final FilePayload payload = FilePayload.create(Query.Messages.PAYLOAD.getString(cursor));

		if (payload != null) {
			if (payload.getUri() == null) {
				reDownloadFile(state, Query.Messages.ID.getLong(cursor), payload);
			} else {
				ivAdminImage.setVisibility(View.VISIBLE);
				UriImageLoader loader = new UriImageLoader(context, ivAdminImage);
				ViewGroup.LayoutParams params = ivAdminImage.getLayoutParams();
				// The target size is the image's layout size minus its padding. For example, a
				// width of 200 with 8 pixels of padding on each side loads at 184.
				loader.load(payload.getUri(), params.width - ivAdminImage.getPaddingLeft() - ivAdminImage.getPaddingRight(), params.height
						- ivAdminImage.getPaddingTop() - ivAdminImage.getPaddingBottom());

				ivAdminImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewUri(payload.getUri(), "image/jpeg");
					}
				});
			}
		}
	}

	/**
	 * Shows the message text and the formatted row timestamp in the call-info layout.
	 */
	private void bindVoipCallInfoMsg(View view, CharSequence msg, long timestamp) {
		TextView msgTextView = (TextView) view.findViewById(R.id.voip_missed_call_text);
		TextView msgTimestamp = (TextView) view.findViewById(R.id.voip_missed_call_timestamp);

		msgTextView.setText(msg);
		msgTimestamp.setText(StringUtils.formatTimeStamp(mContext, timestamp));

	}

	/**
	 * Sets the card caption and icon. Location cards and cards without a command use fixed
	 * drawables. Otherwise the card's template is fetched and its thumbnail is loaded at the
	 * icon's layout size, with a light loading colour shown in the meantime.
	 */
	private void bindCardHeadingAndIcon(View view, final ChatCardPayload card) {
		TextView heading = (TextView) view.findViewById(R.id.bubble_heading);
		final ImageView icon = (ImageView) view.findViewById(R.id.card_icon);

		final Context context = view.getContext();

		if (heading != null) {
			heading.setText(card.getCaption());
		}

		final UrlImageLoader loader = new UrlImageLoader<ImageView>(icon.getContext(), icon);
		if ("location".equalsIgnoreCase(card.getType())) {
			icon.setImageResource(R.drawable.ic_location_card);
		} else if (card.getCmd() == null) {
			icon.setImageResource(R.drawable.card_text);
		} else {
			ChatCardService.with(context).getTemplate(card.getCmd()).setCallback(new FutureCallback<ChatCardItem>() {
				@Override
				public void onCompleted(Exception e, ChatCardItem result) {
					// A failed template fetch leaves the icon as it was.
					if (e == null) {
						int loadingColor = context.getResources().getColor(R.color.mxitLoadingLight);
						loader.setLoadingDrawable(new ColorDrawable(loadingColor));
						int width = icon.getLayoutParams().width;
						int height = icon.getLayoutParams().height;
						String url = ChatCardService.with(mActivity).resizeUrl(result.getThumbnail(), width, height);
						loader.load(url, width, height);
					}
				}
			});
		}
	}

	/**
	 * Binds an animated GIF card. Tapping is wired only once the GIF has loaded, so until then the
	 * bubble has no click listener. When the card has no local URI, the card's own loadUrl is
	 * called with the progress bar and row id instead.
	 */
	private void bindCardGiphy(View view, Cursor cursor, String payload) {

		final ChatCardPayload card = ChatCardPayload.create(payload);
		if (card.getUrl() == null) {
			LogUtils.w("card url is null");
		} else {
			final Context context = view.getContext();
			bindCardHeadingAndIcon(view, card);

			final AnimatedGifView animated = (AnimatedGifView) view.findViewById(R.id.bubble_image);
			animated.setPlayDrawable(R.drawable.play_gif);
			// A recycled view may still be playing a previous GIF, so it is stopped before the new
			// one loads.
			animated.stop();

			final ProgressBar progress = (ProgressBar) view.findViewById(R.id.bubble_image_progress);
			progress.setVisibility(View.GONE);

			final View bubble = view.findViewById(R.id.bubble);
			bubble.setOnClickListener(null); // ensure stale listener is gone
			final int position = cursor.getPosition();
			final long id = Query.Messages.ID.getLong(cursor);

			AnimatedGifLoader loader = new AnimatedGifLoader(view.getContext(), animated);
			loader.setLoadedListener(new ImageLoader.OnLoadedListener() {
				@Override
				public void onLoaded(ImageLoader loader, CacheableImage image) {
					progress.setVisibility(View.GONE);
					openAnimatedGifOnClick(bubble, animated, card, position);
				}
			});

			final Uri uri = card.getUri();
			if (uri == null) {
				card.loadUrl(context, progress, id);
			} else {
				loader.load(uri);
			}
		}
	}

	/**
	 * Binds a link-preview card. The preview is square, sized from the image's layout width, and
	 * becomes tappable only after it loads. When the card has no local URI, the image is cleared
	 * and loadUrl is called instead.
	 */
	private void bindCardUrl(View view, Cursor cursor, String payload) {

		final ChatCardPayload card = ChatCardPayload.create(payload);
		final ImageView iv = (ImageView) view.findViewById(R.id.bubble_image);
		final ProgressBar progress = (ProgressBar) view.findViewById(R.id.bubble_image_progress);
		progress.setVisibility(View.GONE);

		bindCardHeadingAndIcon(view, card);

		final View bubble = view.findViewById(R.id.bubble);
		bubble.setOnClickListener(null); // ensure stale listener is gone

		UrlImageLoader loader = new UrlImageLoader<ImageView>(view.getContext(), iv, progress);
		loader.setScaleType(ImageView.ScaleType.FIT_START);

		final int position = cursor.getPosition();
		final int size = iv.getLayoutParams().width;
		final long id = Query.Messages.ID.getLong(cursor);

		final Uri uri = card.getUri();
		loader.setLoadedListener(new ImageLoader.OnLoadedListener() {
			@Override
			public void onLoaded(ImageLoader loader, CacheableImage image) {
				progress.setVisibility(View.GONE);
				openUriOnClick(bubble, uri, position);
			}
		});

		if (uri == null) {
			iv.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			card.loadUrl(view.getContext(), progress, id);
		} else {
			loader.load(card.getUrl(), size, size);
		}
	}

	/**
	 * Binds a YouTube card by taking the video id from the card's URL through YoutubeItem and
	 * handing it to the holder that newView created.
	 */
	private void bindCardYoutube(View view, String payload) {

		ChatCardPayload card = ChatCardPayload.create(payload);

		bindCardHeadingAndIcon(view, card);

		YoutubeItem item = new YoutubeItem();
		item.setURI(card.getUrl());
		bindYoutubeVideo(view, item.getVideoId());
	}

	/**
	 * Binds a location card. Cards missing a latitude or longitude are logged and left unbound.
	 * The map image is requested in density-independent units. For example, a 300 pixel width at
	 * density 2.0 requests 150. Tapping opens a map labelled with the sender's name.
	 */
	private void bindCardLocation(final View view, Cursor cursor, String payload) {

		final ChatCardPayload card = ChatCardPayload.create(payload);
		if (card.getLatitude() == null || card.getLongitude() == null) {
			LogUtils.w("card location is null");
		} else {
			final ImageView iv = (ImageView) view.findViewById(R.id.bubble_image);
			final ProgressBar progress = (ProgressBar) view.findViewById(R.id.bubble_image_progress);
			progress.setVisibility(View.GONE);

			bindCardHeadingAndIcon(view, card);

			TextView formatAddress = (TextView) view.findViewById(R.id.bubble_detail);
			// An empty formatted address hides the detail line, so a recycled view does not keep
			// an earlier card's address.
			if (TextUtils.isEmpty(card.getFormattedAddress())) {
				formatAddress.setVisibility(View.GONE);
			} else {
				formatAddress.setVisibility(View.VISIBLE);
				formatAddress.setText(card.getFormattedAddress());
			}

			final String label = Query.Messages.TX_NAME.getString(cursor);

			LocationImageLoader loader = new LocationImageLoader<ImageView>(view.getContext(), iv, progress);

			float factor = view.getContext().getResources().getDisplayMetrics().density;
			int sizeW = Math.round(iv.getLayoutParams().width / factor);
			int sizeH = Math.round(iv.getLayoutParams().height / factor);
			loader.setScaleType(ImageView.ScaleType.CENTER_CROP);

			loader.load(card.getLatitude(), card.getLongitude(), sizeW, sizeH);

			View bubble = view.findViewById(R.id.bubble);
			bubble.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.showMap(view.getContext(), card.getLatitude(), card.getLongitude(), label);
				}
			});
		}
	}

	/**
	 * Shows the card heading and icon, and puts the card's text in bubble_text.
	 */
	private void bindCardText(View view, String payload) {

		ChatCardPayload card = ChatCardPayload.create(payload);

		bindCardHeadingAndIcon(view, card);

		TextView tv = (TextView) view.findViewById(R.id.bubble_text);
		tv.setText(card.getText());
	}

	/**
	 * Renders a command message from its markup items. Type 6 items become clickable links and
	 * type 10 items become rendered markup. Items of any other type are left out of the text.
	 */
	private void bindCommand(View view, Cursor cursor, String payload) {
		final Context context = view.getContext();
		MarkupItems items = getAppMarkupItems(view.getContext(), cursor, payload);
		TextView tvText = (TextView) view.findViewById(R.id.bubble_text);

		SpannableStringBuilder ssb = new SpannableStringBuilder();
		for (MarkupItem item : items.getItems()) {
			switch (item.getType()) {
			case 6:
				final LinkItem link = (LinkItem) item;
				final String address = Query.Messages.TX_ADDRESS.getString(cursor);
				final AppState appState = new AppState(context, address, 0);
				ssb.append(item.getText());
				tvText.setMovementMethod(LinkMovementMethod.getInstance());

				int end = ssb.length();
				// The span covers the text just appended. For example, if the builder held "Hi "
				// (3 characters) and then "Open" was appended, end is 7 and start is 3.
				int start = end - item.getText().length();

				ssb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// Turns on the account's pref_show_apps setting before running the link,
						// using an AppState made for the sender's address.
						PreferencesFragment.Account.put(mActivity, "pref_show_apps", true);
						link.execute(context, appState);
					}
				}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				break;
			case 10:
				ssb.append(new MarkupBuilder(context).build(item.getText()));
				break;
			}
		}
		tvText.setText(ssb);
	}

	/**
	 * Binds the row the cursor is on. The shared status line, avatar and read marking are bound
	 * first for every type, then the view type selects one binder. The view type must match the
	 * one used in newView, which holds because both classify the same row.
	 */
	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		super.bindView(view, context, cursor);

		long id = Query.Messages.ID.getLong(cursor);
		String name = Query.Messages.TX_NAME.getString(cursor);
		int state = Query.Messages.STATE.getInt(cursor);

		final int viewType = getItemViewType(cursor);
		final int packetType = Query.Messages.PACKET_TYPE.getInt(cursor);
		final int subSystem = Query.Messages.SUBSYSTEM.getInt(cursor);
		final String payload = Query.Messages.PAYLOAD.getString(cursor);

		bindDisplayNameAndTimestamp(id, view, context, cursor, subSystem, payload);
		bindAvatar(view, context, cursor, viewType);
		markMessageAsViewed(view, cursor, viewType);

		View bubble = view.findViewById(R.id.bubble);

		switch (viewType) {

		case TEXT_TX:
		case TEXT_RX: {
			// Text rows with packet type 2 are commands rather than plain markup, and their
			// YouTube views are always hidden.
			if (packetType == 2) {
				bindCommand(view, cursor, payload);
				bindYoutubeVideo(view, "");
			} else {
				TextView tvText = (TextView) view.findViewById(R.id.bubble_text);
				// The markup is built with the message id as its key, and the text size is set in
				// raw pixels.
				CharSequence text = new MarkupBuilder(context).setKey(new Long(id)).build(payload);
				tvText.setText(text);
				// The chat font size the user picked in the general settings.
				tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PaintApplicator.getNormalTextSize(context));
				bindYoutubeVideo(view, text);
			}
			bindDeliveryReceipt(view, cursor, state);
			break;
		}

		case IMAGE_TX:
		case IMAGE_RX: {
			ImageView iv = (ImageView) view.findViewById(R.id.bubble_image);
			// The image is cleared first so a recycled view does not show the previous row's
			// picture while the new one loads.
			iv.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			FilePayload imagePayload = FilePayload.create(payload);

			if (imagePayload == null) {
				LogUtils.e("Could not create photo payload for subSystem=" + subSystem + " packetType=" + packetType + " payload=" + payload);
			} else {
				Uri uri = imagePayload.getUri();
				if (uri != null) {
					UriImageLoader loader = new UriImageLoader(context, iv);
					loader.load(uri, iv.getLayoutParams().width, iv.getLayoutParams().height);
				}

				// An image without a local URI is downloaded again, subject to the state check in
				// reDownloadFile.
				if (uri == null) {
					reDownloadFile(state, id, imagePayload);
				}

				openMediaOnClick(bubble, imagePayload, cursor);
				bindMediaState(bubble, cursor, imagePayload);
			}
			break;
		}

		case FILE_TX:
		case FILE_RX: {
			TextView fileName = (TextView) view.findViewById(R.id.bubble_file_name);
			TextView fileSize = (TextView) view.findViewById(R.id.bubble_file_size);
			ImageView icon = (ImageView) view.findViewById(R.id.bubble_icon);

			FilePayload filePayload = FilePayload.create(payload);

			if (filePayload == null) {
				LogUtils.e("Could not create file payload for packetType=" + packetType + " subSystem=" + subSystem);
			} else {
				icon.setImageLevel(FileUtils.getImageLevel(filePayload.getMimeType()));
				fileName.setText(FileUtils.getFileMessage(context, filePayload.getMimeType(), filePayload.getFileName()));
				// openMediaOnClick returns whether the file can be opened now. An openable file
				// hides its size line, and any other file shows its size in kilobytes.
				if (openMediaOnClick(bubble, filePayload, cursor)) {
					fileSize.setVisibility(View.GONE);
				} else {
					fileSize.setVisibility(View.VISIBLE);
					fileSize.setText(context.getString(R.string.file_size, FileUtils.getSizeInKb(filePayload.getFileSize())));
				}

				bindMediaState(bubble, cursor, filePayload);
			}
			break;
		}

		case BACKDROP: {
			bindBackdrop(view, cursor, name);
			break;
		}

		case ADMIN: {
			ImageView ivAdminImage = (ImageView) view.findViewById(R.id.bubble_admin_image);
			ivAdminImage.setVisibility(View.GONE);
			// Group-chat admin packets are turned into readable text. Admin rows from any other
			// subsystem show their payload as it is.
			if (subSystem == 300022) {
				bindGroupChatAdmin(view, packetType, payload, cursor);
			} else {
				bindChatAdmin(view, payload);
			}
			break;
		}

		case APP: {
			bindApp(view, payload, cursor);
			break;
		}

		case CARD_ANIMATED_GIF_TX:
		case CARD_ANIMATED_GIF_RX: {
			bindCardGiphy(view, cursor, payload);
			break;
		}
		case CARD_URL_TX:
		case CARD_URL_RX: {
			bindCardUrl(view, cursor, payload);
			break;
		}
		case CARD_YOUTUBE_TX:
		case CARD_YOUTUBE_RX: {
			bindCardYoutube(view, payload);
			break;
		}
		case CARD_LOCATION_TX:
		case CARD_LOCATION_RX: {
			bindCardLocation(view, cursor, payload);
			break;
		}
		case CARD_TEXT_TX:
		case CARD_TEXT_RX: {
			bindCardText(view, payload);
			break;
		}

		case VOIP_CALL_INFO: {
			// Call-info rows read the timestamp column directly by ordinal and show it beside the
			// payload text.
			final long timestamp = cursor.getLong(Query.Messages.TIMESTAMP.ordinal());
			bindVoipCallInfoMsg(view, payload, timestamp);
			break;
		}

		default:
			LogUtils.e("bindView: invalid view type: " + viewType);
		}
	}

	/**
	 * Releases every YouTube holder bound since the last call and empties the set, so the same
	 * holder is not released twice.
	 */
	public void releaseYoutubeThumbnails() {
		for (YoutubeHolder holder : mYoutubeHolders) {
			holder.release();
		}
		mYoutubeHolders.clear();
	}

	/**
	 * Receives the list position of a row whose selection should start or toggle.
	 */
	public interface MultiChatSelectListener {
		public void handleSelect(int position);
	}

	/**
	 * Reports whether a chat backdrop is set, which decides whether admin text gets a shadow.
	 */
	public interface BackdropControl {
		public boolean hasBackDropSet();
	}

}
