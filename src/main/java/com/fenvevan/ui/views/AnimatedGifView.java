/*
 * An image view that plays an AnimatedGif by drawing each frame into an offscreen bitmap during
 * the draw pass. setImageAnimated creates or reuses that buffer and draws the gif's still frame
 * into it. Play, pause and stop move a three-value state. onDraw reads that state either to show
 * the buffer with a play icon or to advance the gif clock and schedule the next redraw. When the
 * hosting context provides the touch and life-cycle callbacks, the view registers with them while
 * attached, and it pauses on a press outside itself or when the host pauses.
 */
package com.fenvevan.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.fenvevan.R;
import com.fenvevan.compat.AnimatedGif;
import com.fenvevan.ui.activities.callbacks.LifeCycleControl;
import com.fenvevan.ui.activities.callbacks.TouchControl;

public class AnimatedGifView extends ImageView implements LifeCycleControl.OnLifeCycleListener,
                                                          TouchControl.OnTouchEventListener
{

    enum State
    {
        STOPPED,
        PAUSED,
        PLAYING
    }

    interface OnStateChangeListener
    {
        void onStateChange(State newState);
    }


    private AnimatedGif mGif;
    private State mState = State.STOPPED;
    private Bitmap mBufferBitmap;
    private Canvas mBufferCanvas;
    /**
     * Wall-clock milliseconds that match gif time zero. A value of 0 means not started, and onDraw
     * sets it on the first playing frame.
     */
    private long mGifStartTime;
    /**
     * Position within the gif loop at the last playing frame, kept so that play can resume from
     * it.
     */
    private int mGifRelativeTime;
    private OnStateChangeListener mStateChangedListener;
    private TouchControl mTouchControl;
    private LifeCycleControl mLifeCycleControl;
    /**
     * Drawn centred over the still frame whenever the view is not playing.
     */
    private Drawable mPlayDrawable;

    /**
     * Delay in milliseconds before the next redraw is posted while playing.
     */
    private int mFrameDuration = 67;

    public AnimatedGifView(Context context)
    {
        super(context);

        initialise();
    }

    public AnimatedGifView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initialise();
    }


    /**
     * Either callback interface may be absent from the context. Registration waits until the view
     * is attached. A hardware layer is requested only on API levels that have setLayerType.
     */
    private void initialise()
    {
        if (getContext() instanceof TouchControl)
        {
            mTouchControl = (TouchControl) getContext();
        }

        if (getContext() instanceof LifeCycleControl)
        {
            mLifeCycleControl = (LifeCycleControl) getContext();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }
    }

    public void setStateChangedListener(OnStateChangeListener listener)
    {
        mStateChangedListener = listener;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Registering here and unregistering in onDetachedFromWindow means the host calls this
        // view only while it is attached.
        if (mTouchControl != null)
        {
            mTouchControl.addOnTouchEventListener(this);
        }

        if (mLifeCycleControl != null)
        {
            mLifeCycleControl.addOnLifeCycleListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (mTouchControl != null)
        {
            mTouchControl.removeOnTouchEventListener(this);
        }

        if (mLifeCycleControl != null)
        {
            mLifeCycleControl.removeOnLifeCycleListener(this);
        }
    }

    /**
     * Compares the touch's raw screen coordinates with this view's on-screen rectangle, since
     * events arriving here may lie anywhere on screen.
     */
    private boolean isTouchInThisView(MotionEvent event)
    {
        final int location[] = new int[2];
        getLocationOnScreen(location);

        final Rect rectView = new Rect(location[0], location[1], location[0] + getWidth(),
                location[1] + getHeight());

        return rectView.contains((int) event.getRawX(), (int) event.getRawY());
    }

    @Override
    public void onDispatchTouchEvent(MotionEvent event)
    {

        // Only a press that starts outside this view pauses playback. Moves, releases and any
        // touch inside the view are ignored.
        if (!isTouchInThisView(event))
        {
            switch (event.getAction())
            {

                case MotionEvent.ACTION_DOWN:
                    pause();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onPause()
    {
        pause();
    }

    @Override
    public void onResume()
    {

    }

    private boolean needBitmapBuffer()
    {
        // True when there is no buffer yet or its size differs from the current gif's size.
        return mBufferBitmap == null || mBufferBitmap.getWidth() != mGif.width() || mBufferBitmap.getHeight() != mGif.height();
    }

    /**
     * Passing null stops and clears the view. Passing the gif already held does nothing. A new gif
     * gets a new buffer only when none exists or the sizes differ, and both gif sizes are
     * positive. For example, switching from a 100x80 gif to a 120x80 one allocates a 120x80
     * bitmap, while another 100x80 gif reuses the old buffer.
     */
    public void setImageAnimated(AnimatedGif gif)
    {
        if (gif == null)
        {
            stop();
        }
        else
        {
            if (gif != mGif)
            {
                mGif = gif;
                if (needBitmapBuffer() && mGif.width() > 0 && mGif.height() > 0)
                {
                    mBufferBitmap = Bitmap.createBitmap(mGif.width(),
                                     mGif.height(), Bitmap.Config.RGB_565);
                    mBufferCanvas = new Canvas();
                    mBufferCanvas.setBitmap(mBufferBitmap);

                    mGif.draw(mBufferCanvas, 0f, 0f);

                    // The buffer becomes the view's image, so later draws into mBufferCanvas
                    // change what is shown once the view is invalidated.
                    setImageBitmap(mBufferBitmap);
                }
                else if (mBufferCanvas != null)
                {
                    // A kept buffer of the same size gets the new gif's still frame.
                    mBufferBitmap.eraseColor(0);
                    mGif.draw(mBufferCanvas, 0f, 0f);
                    invalidate();
                }

            }
        }
    }

    public boolean isPlaying()
    {
        return mState == State.PLAYING;
    }

    public boolean isPaused()
    {
        return mState == State.PAUSED;
    }

    private void setState(State value)
    {
        if (value != mState)
        {
            mState = value;

            if (mStateChangedListener != null)
            {
                mStateChangedListener.onStateChange(mState);
            }
        }
    }

    public boolean canPlay()
    {
        return mGif != null;
    }

    public void play()
    {
        if (canPlay())
        {
            if (!isPlaying())
            {
                if (mGifStartTime != 0)
                {
                    // Resuming moves the start back by the saved position. For example, paused at
                    // 300 ms and resumed at now=10000 gives a start of 9700, so the next frame is
                    // computed at 300 ms. A start of 0 is left for onDraw to set.
                    mGifStartTime = System.currentTimeMillis() - mGifRelativeTime;
                }

                setState(State.PLAYING);
            }

            // Invalidates even when already playing, so onDraw runs and, in the PLAYING state,
            // posts the following frame.
            invalidate();
        }
    }

    public void pause()
    {
        // Pausing only from PLAYING keeps STOPPED from turning into PAUSED.
        if (mState == State.PLAYING)
        {
            setState(State.PAUSED);
        }
    }

    public void stop()
    {
        // Drops the gif and buffer and resets the clock, so canPlay is false until a new gif is
        // set. The transparent drawable replaces the shown image.
        setState(State.STOPPED);

        mGifStartTime = 0;
        mBufferBitmap = null;
        mBufferCanvas = null;
        mGif = null;

        setImageDrawable(new ColorDrawable(0));
    }

    public void setPlayDrawable(Drawable d)
    {
        mPlayDrawable = d;
    }

    public void setPlayDrawable(int resId)
    {
        setPlayDrawable(getContext().getResources().getDrawable(resId));
    }

    private void drawPlayIcon(Canvas canvas)
    {
        if (mPlayDrawable != null)
        {
            // Bounds are set only while their width is 0 and are then kept. For example, a 200x150
            // view with a 48x48 icon gives left 76 and top 51.
            if (mPlayDrawable.getBounds().width() == 0)
            {
                int defaultPlaySize = getContext().getResources().getDimensionPixelSize(R.dimen.default_play_icon_size);

                // An intrinsic size of 0 falls back to the default_play_icon_size dimension.
                int width = (mPlayDrawable.getIntrinsicWidth() == 0) ? defaultPlaySize : mPlayDrawable.getIntrinsicWidth();
                int height = (mPlayDrawable.getIntrinsicHeight() == 0) ? defaultPlaySize : mPlayDrawable.getIntrinsicHeight();

                int left = (getWidth() - width) / 2;
                int top = (getHeight() - height) / 2;

                mPlayDrawable.setBounds(left, top, left + width, top + height);
            }
            mPlayDrawable.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // With no buffer, the ImageView draws normally, which after stop shows the transparent
        // drawable.
        if (mBufferBitmap == null)
        {
            super.onDraw(canvas);
        }
        else if (!isPlaying())
        {
            // Draw the static play image
            canvas.drawBitmap(mBufferBitmap, getImageMatrix(), null);

            drawPlayIcon(canvas);
        }
        else
        {
            if (mGif != null)
            {
                long now = System.currentTimeMillis();
                if (mGifStartTime == 0)
                {
                    mGifStartTime = now;
                }

                int duration = mGif.duration();
                // A zero duration is replaced by 1000 ms so that the modulo below never divides by
                // zero.
                if (duration == 0)
                {
                    duration = 1000;
                }

                // Elapsed time wraps into one loop. For example, 2500 ms elapsed with a 1000 ms
                // duration gives 500.
                mGifRelativeTime = (int)((now - mGifStartTime) % duration);

                mGif.setTime(mGifRelativeTime);

                mGif.draw(mBufferCanvas, 0f, 0f);

                // The buffer is drawn through the image matrix, so the animated frames are scaled
                // the same way as the still frame.
                canvas.drawBitmap(mBufferBitmap, getImageMatrix(), null);
            }

            // Only this branch posts a redraw, so the frame chain ends once the state leaves
            // PLAYING.
            postInvalidateDelayed(mFrameDuration);
        }
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        //begin boilerplate code that allows parent classes to save state
        Parcelable superState = super.onSaveInstanceState();

        // The saved state holds only the superclass state.
        SavedState ss = new SavedState(superState);
        //end

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // The incoming state must be this class's SavedState, or the cast throws.
        SavedState ss = (SavedState)state;

        super.onRestoreInstanceState(ss.getSuperState());

    }

    //SavedState for AnimatedGifView
    private static class SavedState extends BaseSavedState
    {
        SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel in)
        {
            super(in);
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>()
                {
                    public SavedState createFromParcel(Parcel in)
                    {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size)
                    {
                        return new SavedState[size];
                    }
                };
    }
}
