/*
 * An EditText for chat input that estimates whether the soft keyboard is open and hosts attach and
 * emoticon picker dialogs under a chat bar. A global-layout listener compares the field's
 * on-screen bottom with 90% of the display height and reports only changes, closing the picker
 * when the keyboard seems hidden. Showing a picker goes through configurePopup, which either
 * closes a picker of the same kind or works out the new picker's top. When no keyboard appears
 * open, it first pads the chat bar's bottom, saving the old padding. dismissPicker closes the
 * dialog, puts the padding back once no picker reference remains, and resets the action button's
 * image level; touches, a hidden keyboard and Back all call it.
 */
package com.fenvevan.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fenvevan.R;
import com.fenvevan.markup.emoticon.Emoticon;
import com.fenvevan.ui.fragments.dialog.AttachPickerDialog;
import com.fenvevan.ui.fragments.dialog.ChatPickerDialog;
import com.fenvevan.ui.fragments.dialog.EmoticonPickerDialog;
import com.fenvevan.util.BitmapUtils;
import com.fenvevan.util.DisplayUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.StringUtils;
import com.fenvevan.util.cache.CacheableImage;
import com.fenvevan.util.cache.ImageCache;

public class ChatEditText extends EditText {

    /**
     * Levels passed to the chat action button's setImageLevel: dismissPicker sets EMOTICON (0),
     * setPaddingBottom sets EXPAND (2), and the emoticon popup passes KEYBOARD (1) for use when a
     * keyboard appears open.
     */
    private static final int CHAT_ACTION_EMOTICON = 0;
	
	private static final int CHAT_ACTION_KEYBOARD = 1;
	
	private static final int CHAT_ACTION_EXPAND = 2;
	
    /**
     * The chat bar's bottom padding as it was before a picker changed it; resetPadding writes it
     * back.
     */
    private int mSavePaddingBottom;

    /**
     * Set only in calculatePaddingBottom, so the layout listener and dismissPicker act on the bar
     * and button from the most recent popup.
     */
    private View mChatBar;

    private ImageButton mChatAction;
    
    private ChatPickerDialog mChatPicker;

    /**
     * The last visibility that was reported; the layout listener fires callbacks only when its new
     * estimate differs from this.
     */
    private boolean mVirtualKeyboardIsShown;

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
	
    public ChatEditText(Context context) {
        super(context);
        initialise();
        
        // Returning false consumes no key, so every key still reaches the normal EditText
        // handling; only this one-argument constructor installs it.
        this.setOnKeyListener( new View.OnKeyListener() {

        	public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise();
    }
    
    public void setOnKeyboardChangeListener(OnKeyboardChangeListener listener) {
        onKeyboardChangeListener = listener;
    }
    
    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
    	onKeyPreImeListener = listener;
    }

    /**
     * Attempt to detect if the virtual keyboard is visible. This is hard to do.
     */
    private void startVirtualKeyboardChangeDetector() {
        final ChatEditText editText = this;
        // initialise and onAttachedToWindow both start the detector, so the earlier listener is
        // removed first rather than leaving two registered.
        if (mOnGlobalLayoutListener != null) stopVirtualKeyboardChangeDetector();
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {
            	
            	// we have a split event, need to filter out on overlay and real event.
            	// as a rough rule, the onScreen y should never be zero
                int[] location = new int[2];
                editText.getLocationOnScreen(location);
                if (location[1] == 0) {
                    return;
                }

                // shown if < 90% of the height left on the screen
                int bottomPadding = 0;
                if (mChatBar != null) {
                	bottomPadding = mChatBar.getPaddingBottom();	
                }
                // Counting the chat bar's bottom padding keeps space added for a picker from
                // looking like a keyboard. Example: display 1920 gives a limit of 1728; a field at
                // y 1000 with height 100 gives 1100, so shown; at y 1800 it gives 1900, so hidden.
                boolean shown = (location[1] + editText.getHeight() + bottomPadding < (DisplayUtils.getHeight(editText.getContext()) * 0.9f));
                if (shown != mVirtualKeyboardIsShown) {
                	mVirtualKeyboardIsShown = shown;
                    // The internal hook runs before the external listener, so the picker is
                    // already closed when the listener hears that the keyboard is hidden.
                    onKeyboardVisibilityChange(mVirtualKeyboardIsShown);
                    if (onKeyboardChangeListener != null) {
                    	onKeyboardChangeListener.onVisibilityChange(mVirtualKeyboardIsShown);
                    }
                }
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    private void stopVirtualKeyboardChangeDetector() {
        try {
            getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        } catch (IllegalStateException ex) {
            // the view tree observer may no longer be alive, safe to ignore
        }
    }

    /**
     * Subclasses may override this; the base behaviour closes the picker whenever the keyboard is
     * judged hidden.
     */
    protected void onKeyboardVisibilityChange(boolean shown) {
        if (!shown) {
            dismissPicker();
        }
    }
    
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
        startVirtualKeyboardChangeDetector();
    }

    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
        stopVirtualKeyboardChangeDetector();
    };
    
    private void initialise() {
        startVirtualKeyboardChangeDetector();
        // Any touch on the field closes the picker, and returning false leaves cursor placement
        // and focus handling to run as usual.
        setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                dismissPicker();
                return false;
            }
        });
    }
    
    public void showAttachPopup(FragmentActivity activity, View chatBar, ImageButton chatAction, final String address, final int contactType) {
        // toggle is true when the same kind of picker is already visible; configurePopup then
        // closes it and no new one opens. Asking for the other kind replaces the open picker.
        boolean toggle = isPickerShown() && (mChatPicker instanceof AttachPickerDialog);
        int topOfPicker = configurePopup(activity, chatBar, chatAction, 3, toggle);
        if (!toggle) {
            mChatPicker = showAttachPicker(activity, topOfPicker, address, contactType);
        }
    }

    public void showEmoticonPopup(FragmentActivity activity, View chatBar, ImageButton chatAction) {
        boolean toggle = isPickerShown() && (mChatPicker instanceof EmoticonPickerDialog);
        int topOfPicker = configurePopup(activity, chatBar, chatAction, CHAT_ACTION_KEYBOARD, toggle);
        if (!toggle) {
            mChatPicker = showEmoticonPicker(activity, topOfPicker);
        }
    }
    
    /**
     * Returns the top for the next picker. If a picker is open, its "top" argument is read and the
     * picker closed; a toggle returns 0. Otherwise the padding is recomputed, but the old top is
     * kept, because that branch ignores calculatePaddingBottom's return value.
     */
    private int configurePopup(FragmentActivity activity, View chatBar, ImageButton chatAction, final int onKeyboardClickLevel, boolean toggle) {
        int displayHeight = DisplayUtils.getHeight(activity);
        int[] location = new int[2];
        chatBar.getLocationOnScreen(location);
        int chatBarBottomY = location[1] + chatBar.getHeight();
        // True when the space below the chat bar is less than this field's height, i.e. the bar
        // sits at the bottom of the screen. Example: display 1920, bar bottom 1900, field height
        // 100 gives 20 < 100.
        boolean withoutVirtualKeyboard = (displayHeight - chatBarBottomY < getHeight());
        int topOfPicker;
        if (isPickerShown()) {
            topOfPicker = (Integer) mChatPicker.getArguments().get("top");
            dismissPicker();
            if (toggle) {
                topOfPicker = 0;
            } else {
                calculatePaddingBottom(chatBar, chatAction, withoutVirtualKeyboard, chatBarBottomY, topOfPicker, onKeyboardClickLevel);  
            }
        } else {
            if (mChatAction != null) mChatAction.setImageLevel(0);
            // Example: display 1920 and a bar height of 120 give 960 + 120 = 1080.
            int heightOfPicker = (displayHeight / 2) + chatBar.getHeight();
            topOfPicker = calculatePaddingBottom(chatBar, chatAction, withoutVirtualKeyboard, chatBarBottomY, heightOfPicker, onKeyboardClickLevel);
        }
        return topOfPicker;
    }

    /**
     * With no keyboard, the padding is chatBarBottomY − heightOfPicker, so the returned top equals
     * heightOfPicker. Example: 1900 − 1080 = 820 padding, and the top is 1900 − 820 = 1080. With a
     * keyboard, the top is the bar's bottom and only the button level changes.
     */
    private int calculatePaddingBottom(View chatBar, ImageButton chatAction, boolean withoutVirtualKeyboard, int chatBarBottomY, int heightOfPicker, final int onKeyboardClickLevel) {
        mChatBar = chatBar;
        mChatAction = chatAction;
        mSavePaddingBottom = chatBar.getPaddingBottom();
        int topOfPicker = chatBarBottomY;
        if (withoutVirtualKeyboard) {
            int paddingBottom = chatBarBottomY - heightOfPicker; 
            setPaddingBottom(chatBar, paddingBottom);
            topOfPicker -= paddingBottom;
        } else {
            mChatAction.setImageLevel(onKeyboardClickLevel);
        }
        return topOfPicker;
    }
    
    private void setPaddingBottom(View chatBar, int paddingBottom) {
        // The padded state always shows the EXPAND level. The padding is re-read just before it is
        // overwritten, so the saved value is the one in place before this change.
        mChatAction.setImageLevel(CHAT_ACTION_EXPAND);
        mSavePaddingBottom = chatBar.getPaddingBottom();
        chatBar.setPadding(chatBar.getPaddingLeft(), chatBar.getPaddingTop(), chatBar.getPaddingRight(), paddingBottom);
        clearChatActionBackgroundState();
    };
    
    private void clearChatActionBackgroundState() {
        if (mChatAction != null && mChatAction.getBackground() != null) {
            // EMPTY_STATE_SET drops the pressed and focused drawable states, so the button does
            // not stay drawn as pressed once the picker takes over.
            mChatAction.getBackground().setState(View.EMPTY_STATE_SET);
        }
    }

    private ChatPickerDialog showAttachPicker(FragmentActivity activity, int top, final String address, final int contactType) {
        ChatPickerDialog attachPicker = AttachPickerDialog.newInstance(top, address, contactType);
        // Both pickers share the fragment tag "chat_picker".
        attachPicker.show(activity.getSupportFragmentManager(), "chat_picker");
        return attachPicker;
    }

    private ChatPickerDialog showEmoticonPicker(FragmentActivity activity, int top) {
        ChatPickerDialog emoticonPicker = EmoticonPickerDialog.newInstance(top);
        ((EmoticonPickerDialog) emoticonPicker).setOnBackspaceListener(new EmoticonPickerDialog.OnBackspace() {

            // Removes the character before the cursor. If the last ImageSpan returned for [0,
            // selection) ends exactly at the cursor, it removes that whole span. Example: an
            // emoticon code spanning 2–4 with the cursor at 4 deletes 2–4, not just 3–4. At
            // position 0 nothing happens.
            public void onBackspaceKey() {
                int selection = getSelectionStart();
                if (selection > 0) {
                    Editable chatInput = getText();
                    int deleteFrom = selection - 1;
                    ImageSpan[] spans = chatInput.getSpans(0, selection, ImageSpan.class);
                    if (spans != null && spans.length > 0) {
                        if (chatInput.getSpanEnd(spans[spans.length - 1]) == selection) {
                            deleteFrom = chatInput.getSpanStart(spans[spans.length - 1]);
                        }
                    }
                    getText().delete(deleteFrom, selection);
                }
            }
        });
        ((EmoticonPickerDialog) emoticonPicker).setOnEmoSelected(new EmoticonPickerDialog.OnEmoSelected() {

            public void onEmoSelected(Emoticon emoticon, String category) {
                int start = getSelectionStart();
                // -1 means there is no selection, so the emoticon is appended at the end.
                if (start == -1) {
                    start = getText().length();
                }
                int lengthBeforeInsert = getText().length();
                getText().insert(start, emoticon.getCode());
                int emoticonChatSize = getContext().getResources().getDimensionPixelSize(R.dimen.emoticon_chat_size);
                Bitmap bitmap = getEmoticonFromCache(emoticon, emoticonChatSize);
                // With no bitmap, the code stays as plain text and its last-used time is not
                // updated.
                if (bitmap == null) {
                    LogUtils.w("could not find bitmap for emoticon with code=" + emoticon.getCode() + " and size=" + emoticonChatSize);
                } else {
                    emoticon.updateLastUsed(getContext());
                    ImageSpan is = StringUtils.createSpan(getContext(), bitmap);
                    // The span covers exactly the inserted code: the end is start plus the growth
                    // in length. Example: start 3, length 10 before and 12 after gives span 3–5.
                    getText().setSpan(is, start, getText().length() + start - lengthBeforeInsert, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        });
        emoticonPicker.show(activity.getSupportFragmentManager(), "chat_picker");
        return emoticonPicker;
    }
    
    /**
     * Tries the memory cache at chat size first. Next it tries the picker-size copy, scales it
     * down, stores it PNG-encoded under the chat-size key so the next lookup hits the first
     * branch, and returns it. If neither copy is loaded, it returns null.
     */
    private Bitmap getEmoticonFromCache(Emoticon emoticon, int emoticonChatSize) {
        Resources resources = this.getContext().getResources();
        ImageCache cache = ImageCache.with(getContext());
        CacheableImage cacheable = cache.getFromMemory(emoticon.makeKey(emoticonChatSize));
        if (cacheable != null && cacheable.isLoaded()) {
            return cacheable.getBitmap();
        } else {
            // find a larger version of the same emoticon and resize
            int emoPickerItemSize = resources.getDimensionPixelSize(R.dimen.emo_picker_item_size);
            cacheable = cache.getFromMemory(emoticon.makeKey(emoPickerItemSize));
            if (cacheable != null && cacheable.isLoaded()) {
                Bitmap scaledBitmap = BitmapUtils.createScaledBitmap(cacheable.getBitmap(), emoticonChatSize, emoticonChatSize);
                byte[] data = BitmapUtils.encodeAsPng(scaledBitmap);
                cache.put(emoticon.makeKey(emoticonChatSize), data, 1);
                return scaledBitmap;
            }
        }
        return null;
    }

    public boolean isPickerShown() {
        return (mChatPicker != null) && mChatPicker.isVisible();
    }

    /**
     * A picker that exists but is not visible keeps both its reference and the changed padding.
     * The button level is reset whenever a button is known.
     */
    public void dismissPicker() {
        if (isPickerShown()) {
        	mChatPicker.dismissAllowingStateLoss();
            mChatPicker = null;
        }
        if (mChatPicker == null) {
            resetPadding();
        }
        if (mChatAction != null) {
            clearChatActionBackgroundState();
            mChatAction.setImageLevel(CHAT_ACTION_EMOTICON);
        }
    }
    
    private void resetPadding() {
        if (mChatBar != null) {
            mChatBar.setPadding(mChatBar.getPaddingLeft(), mChatBar.getPaddingTop(), mChatBar.getPaddingRight(), mSavePaddingBottom);
        }
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled = true;
        // When Back is released while a picker is visible, the picker closes. handled then follows
        // the keyboard flag: with a keyboard open, the event still goes to super; without one, it
        // is consumed, so Back only closes the picker.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK && isPickerShown()) {
            dismissPicker();
            handled = mVirtualKeyboardIsShown;
        }
        if (onKeyPreImeListener != null) {
        	// A listener that returns true consumes the event, and its answer replaces the
        	// decision made above.
        	handled = !onKeyPreImeListener.onKeyPreIme(this, keyCode, event);
        }
        // handled means "pass to super"; when it is false the event is reported as consumed.
        return handled ? super.onKeyPreIme(keyCode, event) : true;
    }
    
    public interface OnKeyboardChangeListener {
    	public void onVisibilityChange(boolean visible);
    }
    
    public interface OnKeyPreImeListener {
    	public boolean onKeyPreIme(ChatEditText editText, int keyCode, KeyEvent event);
    }
    
    private OnKeyboardChangeListener onKeyboardChangeListener;
    
    private OnKeyPreImeListener onKeyPreImeListener;

}
