/*
 * Shows a chat with one contact and sends text, chat cards, images and backdrops to it. Four
 * cursor loaders feed the fragment's state: the profile row sets name, presence and typing
 * support, the newest backdrop message picks the background image, and the contact row's sub-type
 * joins the profile's VoIP flag to decide contactCanReceiveVoipCall. Input that begins with a dot
 * and lowercase letters goes to the chat card service, and other text goes to the transport, with
 * typing start and stop events timed by a handler. Pickers and the camera return through
 * onActivityResult, keyed by request code, and the camera URI is kept in saved state across
 * recreation. The Builder picks the concrete subclass from the contact type.
 */
package com.fenvevan.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.fenvevan.R;
import com.fenvevan.comms.http.ChatCardService;
import com.fenvevan.comms.json.ChatCardItem;
import com.fenvevan.comms.payload.FilePayload;
import com.fenvevan.datamodel.PreferencesFragment;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.activities.SendChatCardActivity;
import com.fenvevan.ui.activities.ShareLocationActivity;
import com.fenvevan.ui.activities.callbacks.NotificationControl;
import com.fenvevan.ui.adapters.ChatCursorAdapter;
import com.fenvevan.ui.fragments.dialog.ChatPickerDialog;
import com.fenvevan.ui.fragments.dialog.MoreChatCardsDialog;
import com.fenvevan.ui.views.ChatEditText;
import com.fenvevan.util.BitmapUtils;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.DisplayUtils;
import com.fenvevan.util.FragmentUtils;
import com.fenvevan.util.IntentUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.cache.CacheableImage;
import com.fenvevan.util.cache.ImageLoader;
import com.fenvevan.util.cache.Transformation;
import com.fenvevan.util.cache.UriImageLoader;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as the adapter's BackdropControl, so the adapter can ask through hasBackDropSet
 * whether a custom backdrop has been shown.
 */
public class MessageFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                             ChatCursorAdapter.BackdropControl
{
   public final static String  TAG                          = "messageFragment";
   public static final String  EXTRA_ADDRESS                = "address";
   public static final String  EXTRA_CONTACT_TYPE           = "contact_type";
   public static final String  EXTRA_SUB_TYPE               = "sub_type";
   public static final String  EXTRA_CONTACT_FLAGS          = "contact_flags";
   public static final String  EXTRA_SCROLL_TO_FIRST_UNREAD = "jump_to_first_unread";
   public static final int     CHAT_SEND_ATTACH             = 0;
   public static final int     CHAT_SEND                    = 1;
   public static final int     CHAT_SEND_EXPAND             = 2;
   public static final int     CHAT_SEND_KEYBOARD           = 3;
   /**
    * These three values serve both as the imageType passed to attachImage and as the request codes
    * checked in onActivityResult, so they must stay distinct from each other.
    */
   protected static final int  FILE_IMAGE                   = 3;
   protected static final int  CAMERA_IMAGE                 = 2;
   protected static final int  BACKDROP_IMAGE               = 1;
   /**
    * Loader ids; onCreateLoader and onLoadFinished switch on them, so each id must stay unique
    * within this fragment's LoaderManager.
    */
   protected static final int  LOADER_MSG_LIST              = 1;
   protected static final int  LOADER_PROFILE               = 2;
   protected static final int  LOADER_BACKDROP              = 3;
   protected static final int  LOADER_CONTACT               = 4;
   protected static final String SCROLL_BEHAVIOUR_KEY       = "scrollBehaviour";
	private   static final String CAPTURED_IMAGE_URI_KEY     = "capturedImageUri";
	private   static final String CURRENT_BACKDROP_URI_KEY   = "currentBackdropUri";
   protected static final String BLURRED_KEY                = "blurredKey";
   /**
    * Delay in milliseconds after the last keystroke before the typing-stopped event fires, so ten
    * seconds of idle input ends the indicator.
    */
   private static final int TYPING_INDICATOR_STOP            = 10000;
   private static final boolean RECYCLE_TEST = false;
   /**
    * Used with matches(), so the whole message must start with a dot and one or more lowercase
    * letters; ".weather Paris" gives group 1 ".weather", while ".Hi" or "hi .list" do not match
    * and go out as plain text.
    */
   private static final Pattern CHAT_CARD_COMMAND = Pattern.compile("(\\.[a-z]+).*");

   public static LinkedList<WeakReference<Bitmap>> recycledBitmaps = new LinkedList<WeakReference<Bitmap>>();

	private NotificationControl mNotificationControl;

	protected int mContactType;
	protected long mContactFlags;

	protected String mAddress;
	protected String mName;
	protected String mAvatarId;
	/**
	 * Zero means the contact is not present; startTyping and stopTyping do nothing in that case.
	 */
	private int mPresence;
   private int TRANSPARENT = 0x00000000;
   protected boolean mBlurred = false;

	private Uri mCapturedImageUri;
	/**
	 * Id of the backdrop message now shown, or -1 when only the default backdrop is shown (or none
	 * yet); hasBackDropSet reads it.
	 */
	private long mCurrentBackDropId;
	protected FilePayload mBackdropPayload;

	protected boolean contactCanReceiveVoipCall;
   private boolean	isFriend = false;
   private boolean isVoipEnabled = false;

   protected ChatCursorAdapter mAdapter;
	protected ListView mChatList;
	protected ChatEditText mChatInput;
   protected ImageView mBackDrop;

   protected PreferencesFragment prefsFragment;
   private boolean mEnterSend;
   /**
    * Bit 4 of this value, read from the profile loader, gates every typing-indicator event.
    */
   private long mPresenceFlags;
   /**
    * Created lazily by getScrollState and dropped entirely by clearScrollRequest, so a null bundle
    * means no pending scroll request.
    */
   protected Bundle mScrollState;

   protected enum ScrollRequest
   {
      SEND_MESSAGE,
      TO_FIRST_UNREAD,
      TO_POSITION,
   }

   public MessageFragment()
   {
   }

   public static Builder<?, ?> with(Context context)
   {
      return new Builder<>(context);
   }

   public static class Builder<T extends MessageFragment, E extends MessageFragment.Builder<T, E>> extends BaseFragment.Builder<T, E>
   {
      public Builder(final Context context)
      {
         super(context);
      }

      /**
       * Service contact types get an AppChatFragment and all others a ChatFragment; only the
       * ChatFragment path forces EXTRA_SCROLL_TO_FIRST_UNREAD to true in the arguments. Throws
       * when setContactType was never called, because the choice cannot be made without it.
       */
      public T getFragment()
      {
         setTag(TAG);

         if (!args.containsKey(EXTRA_CONTACT_TYPE))
         {
            throw new IllegalStateException("Builder for MessageFragment does not contain EXTRA_CONTACT_TYPE.");
         }
         else
         {
            MessageFragment f;
            if (ContactUtils.isService(args.getInt(EXTRA_CONTACT_TYPE)))
            {
               f = new AppChatFragment();
            }
            else
            {
               f = new ChatFragment();
               args.putBoolean(EXTRA_SCROLL_TO_FIRST_UNREAD, true);
            }
         return (T) f;

         }
      }

      @Override
      public String getTitle()
      {
         return "";
      }
    
      public E setAddress(String address)
      {
         args.putString(EXTRA_ADDRESS, address);
         return self();
      }
   
      public E setSubType(int subType)
      {
         args.putInt(EXTRA_SUB_TYPE, subType);
         return self();
      }

		public E setContactType(int contactType)
		{
			args.putInt(EXTRA_CONTACT_TYPE, contactType);
			return self();
		}

		public E setContactFlags(long contactFlags)
		{
			args.putLong(EXTRA_CONTACT_FLAGS, contactFlags);
			return self();
		}


   }

   /**
    * Closes the emoticon picker if it is showing.
    */
   private void closeEmoticonPicker()
   {
      // The picker is looked up by its "chat_picker" tag, so it is found even when it outlived a
      // previous view of this fragment.
      FragmentManager fvm = mActivity.getSupportFragmentManager();
      final ChatPickerDialog picker = (ChatPickerDialog) fvm.findFragmentByTag("chat_picker");
      if(picker != null)
      {
         // force close picker
         mChatInput.post(new Runnable()
         {
            @Override
            public void run()
            {
               picker.dismissAllowingStateLoss();
               mChatInput.dismissPicker();
            }
         });
      }
   }

   private void sendChatCard(final String command, final String message)
   {
      // ".list" opens the dialog of more cards and leaves the input untouched, whatever text
      // follows the command.
      if (".list".equals(command))
      {
         MoreChatCardsDialog dialog = MoreChatCardsDialog.newInstance(mAddress, mContactType);
         dialog.show(getFragmentManager(), "more_cards");
      }
      else
      {
         // Any other command fetches its card template asynchronously; on error the input is kept
         // so the user can retry.
         ChatCardService.with(mActivity).getTemplate(command).setCallback(new FutureCallback<ChatCardItem>()
         {
            @Override
            public void onCompleted(Exception e, ChatCardItem result)
            {
               if (e != null)
               {
                  ChatCardService.showError(mActivity, e);
               }
               else
               {
                  // The text after the command becomes the card parameters; for ".weather  Paris "
                  // the command is 8 characters long, so the substring is "  Paris " and trim
                  // gives "Paris".
                  String parameters = message.substring(command.length(), message.length()).trim();
                  SendChatCardActivity.start(mActivity, result, parameters, mAddress, mContactType);
                  clearChatInput();
               }
            }
         });
      }
   }

   /**
    * Sends a message.
    * @param address  the recipient of the message
    * @param contactType  the type of the recipient
    * @param message  the message to be sent
    */
   protected void onSendMessage(String address, final int contactType, String message)
   {
      // Any pending typing indicator is ended before sending, whichever path the message takes
      // below.
      stopTyping();
      Matcher matcher = CHAT_CARD_COMMAND.matcher(message);
      if (matcher.matches())
      {
         sendChatCard(matcher.group(1), message);
      }
      else
      {
         // Plain messages use the fragment's own address and type fields rather than the
         // parameters passed in.
         mCore.getTransport().sendMessage(mAddress, mContactType, message);
      }
   }

   private void initSendMessageButton(final View root)
   {
      // The send button doubles as the attach button: image level 1 shows it as send, level 0 as
      // attach, and the record button is shown only at level 0.
      final ImageButton ibSend = (ImageButton) root.findViewById(R.id.chat_send);

      final ImageButton ibRecord = (ImageButton) root.findViewById(R.id.chat_record);

      ibSend.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
           FragmentActivity activity = mActivity;
           if(activity != null)
           {
              try
              {
                 String message = mChatInput.getText().toString();
                 // With empty input a click opens the attach popup instead of sending.
                 if(TextUtils.isEmpty(message))
                 {
                    mChatInput.showAttachPopup(activity, root.findViewById(R.id.chat_bar), ibSend, mAddress, mContactType);
                 }
                 else
                 {
                    // send the message
                    setScrollRequest(ScrollRequest.SEND_MESSAGE);
                    ibSend.setImageLevel(0);
                    ibRecord.setVisibility(View.VISIBLE);
                    onSendMessage(mAddress, mContactType, message);
                 }
              }
              catch(Exception e)
              {
                 LogUtils.e("Unable to select file",e);
                 Toast.makeText(activity, R.string.file_cannot_open_media_source, Toast.LENGTH_SHORT).show();
              }
           }
         }
      });

      // listen for text entry
      mChatInput.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void beforeTextChanged(CharSequence s, int charPosition, int oldCount, int newCount)
         {
            // Runs when the text goes from empty to non-empty, such as the first typed character,
            // switching the button to send mode and hiding the record button.
            if (TextUtils.isEmpty(s) && newCount > 0)
            {
               ibSend.setImageLevel(1);
               ibRecord.setVisibility(View.GONE);
            }
         }

         @Override
         public void onTextChanged(CharSequence s, int charPosition, int oldCount, int forwardCount)
         {
            // Clearing the text switches back to attach mode and ends the typing indicator; any
            // non-empty change restarts the ten-second typing timer.
            if (TextUtils.isEmpty(s))
            {
               ibSend.setImageLevel(0);
               ibRecord.setVisibility(View.VISIBLE);
                stopTyping();
            }
            else
            {
               startTyping();
            }
         }

         @Override
         public void afterTextChanged(Editable s)
         {
         }
      });
   }

   /**
    * Inits the Emoticon picker button functionality
    */
   private void initEmoticonPickerButton(final View root)
   {
      final ActionBarActivity activity = getActionBarActivity();
      final ImageButton ibChatAction = (ImageButton) root.findViewById(R.id.chat_action);

      ibChatAction.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
           mChatInput.showEmoticonPopup(activity, root.findViewById(R.id.chat_bar), ibChatAction);
         }
      });
   }

   /*
    * Lifecycle Events
    */

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

      // startTyping and stopTyping post to this handler, so they rely on onActivityCreated having
      // run.
      mTypingIndicatorHandler = new Handler();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The host activity must implement NotificationControl; onResume uses it to cancel
			// notifications for this chat.
			mNotificationControl = (NotificationControl) activity;
		}
		catch (final ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement NotificationControl");
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if (savedInstanceState != null)
		{
         // Restores the camera URI handed to the camera app, since the fragment can be recreated
         // before the result comes back.
         mCapturedImageUri = savedInstanceState.getParcelable(CAPTURED_IMAGE_URI_KEY);
		}

      final Bundle bundle = getArguments();
      if (bundle != null)
      {
         mAddress = bundle.getString(EXTRA_ADDRESS);
         mContactType = bundle.getInt(EXTRA_CONTACT_TYPE);
         mContactFlags = bundle.getLong(EXTRA_CONTACT_FLAGS);
      }

      mBackDrop = (ImageView) view.findViewById(R.id.backdrop);

      mChatList = (ListView) view.findViewById(R.id.chat_list);
      // The adapter survives view recreation and is only created once, but its contact flags and
      // list binding are refreshed on every new view.
      if (mAdapter == null)
      {
         mAdapter = new ChatCursorAdapter(getActionBarActivity(), mAddress, mContactType, mCore, mChatList);
      }
      mAdapter.setContactFlags(mContactFlags);
      mChatList.setAdapter(mAdapter);
      ImageLoader.pauseOnFling(mChatList);
      mAdapter.setBackDropControl(this);
      mChatInput = (ChatEditText) view.findViewById(R.id.chat_input);

      // preferences fragment
      prefsFragment = PreferencesFragment.getInstance(mActivity);

      // With the send-on-enter preference the input stays multi-line (up to 5 lines) but the
      // keyboard shows a send action that sends non-empty text; the listener returns true in all
      // cases, so the action is always consumed.
      final SharedPreferences prefs = mActivity.getSharedPreferences("GENERAL_PREFS", Context.MODE_PRIVATE);

      mEnterSend = prefs.getBoolean("pref_send_enter", false);
      if (mEnterSend)
      {
         mChatInput.setInputType(InputType.TYPE_CLASS_TEXT
                               | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
         mChatInput.setMaxLines(5);
         mChatInput.setSingleLine(false);
         mChatInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
         mChatInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
         {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
               final String message = mChatInput.getText().toString();

               // send the message
               if (!TextUtils.isEmpty(message))
               {
                  setScrollRequest(ScrollRequest.SEND_MESSAGE);
                  onSendMessage(mAddress, mContactType, message);
               }

               return true;
            }
         });
      }
      else
      {
         mChatInput.setOnEditorActionListener(null);
      }

      // A picker left over from a previous view is closed before the buttons are rebound.
      closeEmoticonPicker();

      initSendMessageButton(view);
      initEmoticonPickerButton(view);

      if (savedInstanceState != null)
      {
       // Restores the blur flag from saved state; onResume later reads it again from the
       // preferences.
       mBlurred = savedInstanceState.getBoolean(BLURRED_KEY, mBlurred);
      }

      // Resetting the id forces the backdrop loader's first result to load an image, because no
      // row id can equal -1.
      mCurrentBackDropId = -1L;
      mBackdropPayload = null;

      // The backdrop loader is started only when the layout has a backdrop view.
      if (mBackDrop != null)
      {
         getLoaderManager().initLoader(LOADER_BACKDROP, null, this);
      }

      getLoaderManager().initLoader(LOADER_PROFILE, null, this);
      getLoaderManager().initLoader(LOADER_MSG_LIST, null, this);
      getLoaderManager().initLoader(LOADER_CONTACT, null, this);
	}

   @Override
   public void onPause()
   {

      super.onPause();

      stopTyping();

   }

   private boolean isTypingIndicatorStarted()
   {
      // A Runnable posted to a Handler is queued as a message with what 0, so this is true while
      // the stop timer is still pending.
      return mTypingIndicatorHandler.hasMessages(0);
   }

   private void startTyping()
   {
      // presence flag 4: contact supports typing indicators
      if ((mPresenceFlags & 4L) == 0L)
      {
         return;
      }

      if(mPresence == 0)
      {
         return;
      }

      // The typing-started event (16) is raised only on the first keystroke after idle; later
      // keystrokes just push the stop timer back another ten seconds.
      if (!isTypingIndicatorStarted())
      {
         // message event 16: typing started
         mCore.getTransport().raiseMsgEvent(getAddress(), getAddress(), 16L);
      }

      mTypingIndicatorHandler.removeCallbacks(mStopTypingIndicator);
      mTypingIndicatorHandler.postDelayed(mStopTypingIndicator, TYPING_INDICATOR_STOP);
   }

   private void stopTyping()
   {
      // presence flag 4: contact supports typing indicators
      if ((mPresenceFlags & 4L) == 0L)
      {
         return;
      }

      if(mPresence == 0)
      {
         return;
      }

      // The typing-stopped event (32) is raised only if a typing-started event is still pending
      // its timer, so repeated calls send it at most once.
      if (isTypingIndicatorStarted())
      {
         // message event 32: typing stopped
         mCore.getTransport().raiseMsgEvent(mAddress, mAddress, 32L);
      }

      mTypingIndicatorHandler.removeCallbacks(mStopTypingIndicator);
   }

    protected Bundle getScrollState()
    {
      if (mScrollState == null)
         mScrollState = new Bundle();

      return mScrollState;
    }

    protected void clearChatInput()
    {
      mChatInput.getText().clear();
    }

    /**
     * Stores the request in the shared scroll-state bundle and returns that bundle, so callers can
     * add more scroll details to it.
     */
    protected Bundle setScrollRequest(final ScrollRequest behaviour)
    {
      final Bundle state = getScrollState();
      state.putSerializable(SCROLL_BEHAVIOUR_KEY, behaviour);
      return state;
   }

   private Handler mTypingIndicatorHandler;
   /**
    * Fires ten seconds after the last keystroke and raises the typing-stopped event; stopTyping
    * cancels it when the indicator ends earlier.
    */
   private final Runnable mStopTypingIndicator = new Runnable()
   {
      @Override
      public void run()
      {
         // message event 32: typing stopped
         mCore.getTransport().raiseMsgEvent(mAddress, mAddress, 32L);
      }
   };

   @Override
   public void onStop()
   {
      // An open picker is dismissed before the fragment stops, so it does not stay attached to the
      // stopped input.
      if (mChatInput != null && mChatInput.isPickerShown())
      {
         mChatInput.dismissPicker();
      }

      super.onStop();
   }

   @Override
   public void onResume()
   {
      super.onResume();

      SharedPreferences prefs = mActivity.getSharedPreferences("GENERAL_PREFS", Context.MODE_PRIVATE);
      // The blur and send-on-enter preferences are re-read on each resume, which overrides the
      // blur value restored in onViewCreated.
      mBlurred =	prefs.getBoolean("pref_backdrop_blur", false);
      mEnterSend = prefs.getBoolean("pref_send_enter", false);

      if (prefsFragment != null)
      {
         mNotificationControl.cancelNotifications(prefsFragment.getAddress());
      }
   }

   @Override
   public void onSaveInstanceState(final Bundle outState)
   {
      super.onSaveInstanceState(outState);

		if (mCapturedImageUri != null)
		{
			// The camera URI is saved only when set; the blur flag is always saved.
			outState.putParcelable(CAPTURED_IMAGE_URI_KEY, mCapturedImageUri);
		}

      outState.putBoolean(BLURRED_KEY, mBlurred);
   }


   @Override
   public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
   {
      super.onCreateOptionsMenu(menu, inflater);

      final ActionBarActivity actionBarActivity = getActionBarActivity();
      if (actionBarActivity != null)
      {
         final ActionBar supportActionBar = actionBarActivity.getSupportActionBar();
         if (supportActionBar != null)
         {
            // mName comes from the profile loader; onLoadFinished calls invalidateOptionsMenu so
            // the title is set again once the name is known.
            supportActionBar.setTitle(mName);
         }
      }
   }

   @Override
   public void onPrepareOptionsMenu(final Menu menu)
   {
      hideSearchMenuOption(menu);
   }

   /*
    * Cursor Loading
    */

   @Override
   public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
   {
      Loader<Cursor> cl = null;
      // The message and backdrop loaders fall back to an empty address, while the profile and
      // contact loaders use mAddress as it is.
      String address = mAddress != null ? mAddress : "";
      switch (id)
      {
         case LOADER_MSG_LIST:
         {
            String sortOrder = null;
            // Group chats use a dedicated sort order; other chats pass null and get the provider's
            // default order.
            if (ContactUtils.isGroupChat(mContactType))
            {
               sortOrder = UserContract.Messages.SORT_GROUP_CHAT;
            }
            cl = new CursorLoader(
                     mActivity,
                     UserContract.Messages.buildMessagesForContactUri(address),
                     Query.Messages.getProjection(),
                     null,
                     null,
                     sortOrder
            );
            break;
         }

         case LOADER_PROFILE:
         {
            final Uri uri = UserContract.Profiles.buildProfileUri(mAddress);
            cl = new CursorLoader(
               mActivity,
               uri,
               Query.Profiles.getProjection(),
               null,
               null,
               null);
            break;
         }

         case LOADER_BACKDROP:
         {
            // file category 3: backdrop images
            cl = new CursorLoader(
                  mActivity,
                  UserContract.Messages.buildMessagesForContactUri(address),
                  Query.Backdrop.getProjection(),
                  "file_category=?",
                  new String[] { String.valueOf(3) },
                  UserContract.Messages.qualify("timestamp") + " DESC LIMIT 1");
            break;
         }

         case LOADER_CONTACT:
         {
            cl = new CursorLoader(
                  mActivity,
                  UserContract.Contacts.CONTENT_URI,
                  Query.Contacts.getProjection(),
                  Query.Contacts.ADDRESS + "=?",
                  new String[] { mAddress },
                  null);
            break;
         }
      }

      // An id not handled above returns null.
      return cl;
   }

   @Override
   public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor)
   {
      final FragmentActivity activity = mActivity;
      // A detached fragment or a null cursor skips everything, including the VoIP recalculation at
      // the end.
      if (activity == null || cursor == null)
         return;

      final int id = loader.getId();

      switch (id)
      {
         case LOADER_MSG_LIST:
         {
            // nothing to do for the message list here
            break;
         }

         case LOADER_PROFILE:
         {
            if (cursor.moveToFirst())
            {
               mAvatarId = Query.Profiles.AVATAR_ID.getString(cursor);
               mName = Query.Profiles.NAME.getString(cursor);
               mPresenceFlags = Query.Profiles.PRESENCE_FLAGS.getLong(cursor);
               mPresence = Query.Profiles.PRESENCE.getInt(cursor);
               // Only a stored value of exactly 1 counts as VoIP enabled.
               isVoipEnabled = Query.Profiles.VOIP_ENABLED.getInt(cursor) == 1;

               if (ContactUtils.hasLastSeen(mContactType))
               {
                  final CharSequence presenceText = ContactUtils.getTypingLastSeenString(activity,
                                                                                         mPresence,
                                                                                         Query.Profiles.LAST_ONLINE.getLong(cursor),
                                                                                         Query.Profiles.TYPING_STATE.getInt(cursor));
                  // Contact types with last-seen support show presence, last-online and typing
                  // state as the action bar subtitle; other types clear it.
                  getActionBarActivity().getSupportActionBar().setSubtitle(presenceText);
               }
               else
               {
                  getActionBarActivity().getSupportActionBar().setSubtitle(null);
               }

               invalidateOptionsMenu();
            }
            break;
         }

         case LOADER_BACKDROP:
         {
            boolean gotBackDrop = false;

            if (cursor.moveToFirst())
            {
               // The loop stops at the first row that is already shown (same message id, so no
               // reload) or whose payload starts an image load; mBackdropPayload holds the payload
               // of the last row read.
               do
               {
                  long messageId = cursor.getLong(Query.Backdrop.ID.ordinal());

                  mBackdropPayload = FilePayload.create(Query.Backdrop.PAYLOAD.getString(cursor));

                  if (mCurrentBackDropId == messageId)
                  {
                     gotBackDrop = true;
                     break;
                  }

                  // showCustomBackdrop returns true as soon as a load starts, so a success here
                  // means the image was requested, not that it has been displayed.
                  if (showCustomBackdrop(activity, mBackdropPayload))
                  {
                     gotBackDrop = true;
                     mCurrentBackDropId = messageId;
                     break;
                  }

               } while (cursor.moveToNext());

            }

            // No row, or no row with a usable URI, falls back to the bundled default image, and
            // mCurrentBackDropId stays unchanged.
            if (!gotBackDrop)
            {
               showDefaultBackdrop(activity);
            }

            break;
         }

         case LOADER_CONTACT:
         {
            if (cursor.moveToFirst())
            {
               // Only sub-type 'B' counts as a friend.
               isFriend = (( Query.Contacts.SUB_TYPE.getSubType(cursor) == 'B') ? true : false);
               invalidateOptionsMenu();
            }
            break;
         }
      }

      // Recomputed after every loader result from the latest values: VoIP enabled and friend gives
      // true, and either one missing gives false.
      contactCanReceiveVoipCall = (!isVoipEnabled || !isFriend) ? false : true;
   }

   @Override
   public void onLoaderReset(final Loader<Cursor> loader)
   {
      // Wipe all of our adapter data
      if (mAdapter != null)
      {
         // Any loader reset drops the adapter's cursor, not only a reset of the message list.
         mAdapter.changeCursor(null);
      }
   }

   public String getAddress()
   {
      return mAddress;
   }

   private boolean showDefaultBackdrop(final Context context)
   {
        // Builds an android.resource URI from the drawable id, so it is loaded through the same
        // path as custom backdrops.
        Uri uriPath = Uri.parse("android.resource://com.fenvevan/" + R.drawable.default_backdrop);
        return showBackdrop(context, uriPath);
   }
    
   private boolean showCustomBackdrop(final Context context, final FilePayload payload)
   {
      if (payload == null || payload.getUri() == null)
      {
         return false;
      }
        return showBackdrop(context, payload.getUri());
   }
    
   private boolean showBackdrop(final Context context, final Uri uriPath)
   {
        // Decodes the image scaled so its shortest edge is at least the shorter screen side, then
        // fits it centred into the full screen size; on a 1080 by 1920 screen the decode target is
        // 1080.
        final UriImageLoader loader = new UriImageLoader(context, mBackDrop);
        final int width = DisplayUtils.getWidth(context);
        final int height = DisplayUtils.getHeight(context);

        loader.setTransformation(new Transformation()
        {

            @Override
            public Bitmap transform(Bitmap src)
            {
                return BitmapUtils.fitCentre(BitmapUtils.decodeAndScaleUri(context, uriPath,
                                                                           Math.min(width, height),
                                                                           BitmapUtils.ScaleEdge.AT_LEAST_SHORTEST
                ), width, height);
            }

            @Override
            public String key()
            {
                // The cache key comes from the URI's last path segment, so two URIs ending in the
                // same segment share a cached image.
                return cleanTransformationKey(uriPath.getLastPathSegment());
            }

            @Override
            public boolean isTransparent()
            {
                return false;
            }
        });

        // The backdrop view becomes visible and the list background transparent only once the
        // image has loaded, so the default list background shows until then.
        loader.setLoadedListener(new ImageLoader.OnLoadedListener()
        {
                @Override
                public void onLoaded(ImageLoader loader, CacheableImage image)
                {
                    mBackDrop.setVisibility(View.VISIBLE);
                    mChatList.setBackgroundColor(TRANSPARENT);
                }
        });

        loader.load(uriPath, width, height);
        // Returns true in all cases, because the load runs asynchronously.
        return true;
    }

    /**
     * Keeps only lowercase letters, digits and underscores, one character at a time;
     * "backdrop_Image.png" becomes "backdropmagepng", and a key longer than 128 characters is cut
     * to its first 127.
     */
    public static String cleanTransformationKey(final String key) {
        String newKey = "";
        char[] keyArray = key.toCharArray();
        for (int i = 0; i < key.length(); i++) {
            if (Pattern.matches("[a-z0-9_]", "" + keyArray[i])) {
                newKey +=  keyArray[i];
            }
        }

        if (newKey.length() > 128) {
            newKey = newKey.substring(0,127);
        }
        return newKey;
    }

    @Override
    public boolean hasBackDropSet() {
        return mCurrentBackDropId != -1L;
    }

    protected ScrollRequest getScrollRequest()
    {
      // Returns null when no request was ever set or after clearScrollRequest.
      return mScrollState == null ? null : (ScrollRequest) mScrollState.getSerializable(SCROLL_BEHAVIOUR_KEY);
    }

    protected void clearScrollRequest()
    {
      mScrollState = null;
    }

    /**
     * Requests a scroll to the sent message if the current MessageFragment is showing the chat with the given address.
     * @param fm  the fragment manager holding the MessageFragment
     * @param contact  the address of the contact
     */
    public static void notifyScrollSendMessage(FragmentManager fm, String contact)
    {
      // Acts only on the fragment found under TAG, and only when it shows the chat with the given
      // contact.
      final MessageFragment frag = (MessageFragment) FragmentUtils.findFragment(fm, TAG);
      if (frag != null && frag.getAddress().equals(contact))
      {
         frag.setScrollRequest(ScrollRequest.SEND_MESSAGE);
      }
    }

	/*
	 * Image attachments and backdrops
	 */

	public void attachImage(final int imageType)
	{
		switch (imageType)
		{
			case CAMERA_IMAGE:
			{
				// The camera URI is kept so onActivityResult can fall back to it when the result
				// intent carries no data; any other imageType does nothing.
				mCapturedImageUri = IntentUtils.getCameraImage(this, imageType);
				break;
			}
			case FILE_IMAGE:
			{
				IntentUtils.getFileImage(this, imageType);
				break;
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK)
         return;

		switch (requestCode)
		{
			case BACKDROP_IMAGE: // fall through
			case CAMERA_IMAGE: // fall through
			case FILE_IMAGE:
			{
	         // The scroll request is set before the URI is checked, so it is stored even when the
	         // send below does not happen.
	         notifyScrollSendMessage(getFragmentManager(), mAddress);

				// The result intent's URI is preferred, with the stored camera URI as the
				// fallback; a null result gets a camera-specific or generic error message.
				mCapturedImageUri = IntentUtils.getUriFromData(mActivity, data, mCapturedImageUri);
				if (mCapturedImageUri == null)
				{
					int message = (requestCode == CAMERA_IMAGE ? R.string.file_cannot_open_photo : R.string.file_cannot_open_media_source);
					Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
					break;
				}
				switch (requestCode)
				{
					case BACKDROP_IMAGE:
					{
						// Backdrop picks are sent as a backdrop for the chat, while camera and
						// file picks are sent as ordinary file messages.
						mCore.getTransport().sendBackdrop(mAddress, mContactType, mCapturedImageUri);
						break;
					}
					case CAMERA_IMAGE: // fall through
					case FILE_IMAGE:
					{
						mCore.getTransport().sendFileMessage(mAddress, mContactType, mCapturedImageUri);
						break;
					}
				}
				break;
			}
		}
	}

	public void changeBackdrop()
	{
		// The returned URI becomes the fallback used by onActivityResult for the backdrop request.
		mCapturedImageUri = IntentUtils.getChooserImage(this, BACKDROP_IMAGE);
	}

	public void shareLocation()
	{
      // get shared preference
      SharedPreferences prefs = mActivity.getSharedPreferences("GENERAL_PREFS", Context.MODE_PRIVATE);
      // Location sharing counts as enabled unless the preference was explicitly turned off.
      boolean locationShareEnabled = prefs.getBoolean("pref_share_location", true);

      if (locationShareEnabled)
		{
			ShareLocationActivity.start(mActivity, mAddress, mContactType);
		}
		else
		{
			Toast.makeText(mActivity, getString(R.string.location_share_not_enabled), Toast.LENGTH_LONG).show();
		}
	}
}
