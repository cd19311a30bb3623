package com.fenvevan.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvevan.util.BitmapUtils;
import com.fenvevan.util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * ImageLoader is a class used to load images into an {@link android.widget.ImageView}, which is the {@link
 * ImageLoader#getTarget() target}.
 * <p/>
 * Features:
 * <ul>
 * <li>Providing a {@link android.widget.ImageView target} associates the loader with that target. If another loader
 * with the same target but a different key is active when #load is called, that loader will be cancelled before
 * loading the new target. e.g. see {@link #associateWithTarget()}. This reduces
 * overhead considerably as ImageViews in ListViews get reused for consecutive list items.</li>
 * <li>{@link #cancel()} can be called reliably</li>
 * </ul>
 * @param <T> the type of object that wraps the ImageView that this class wraps
 */
public abstract class ImageLoader<T> implements CacheableImage.OnCompletedListener {

	protected static final boolean DEBUG = false;
	private static final Pattern STRIP_NON_ALPHANUMERIC = Pattern.compile("[^A-Za-z0-9_]");

	private static final boolean DEBUG_TARGETS = false;
	/**
	 * Each load waits 150 ms before running. A loader cancelled in that window, e.g. by fast
	 * scrolling, does no work unless other loaders joined it and no other task has taken over its key.
	 */
	public static final int EXECUTOR_DELAY = 150;

	/**
	 * Colour 0 is fully transparent. This one drawable is shared by all loaders as the default.
	 */
	private static Drawable DEFAULT_LOADING_DRAWABLE = new ColorDrawable(0);

	protected Context mContext;
	private final AtomicBoolean mCancelled = new AtomicBoolean();

	private OnLoadedListener mListener;
	private OnFailedListener mFailedListener;
	protected WeakReference<T> mTargetRef;
	private Drawable mLoadingDrawable = DEFAULT_LOADING_DRAWABLE;
	private Transformation mTransformation;
	private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER;
	protected int NO_DIM = -1;
	
	private static Timer loadCounter;

	/**
	 * A single thread, so loads run one at a time in scheduled order.
	 */
	private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	/** WeakHashMap is needed to make sure that the targets map does not prevent objects from garbage collection */
	private static WeakHashMap<Object, Object> targets = new WeakHashMap<Object, Object>();
	/**
	 * Guards paused; waiting threads sleep on it until resume().
	 */
	private static final Object lock = new Object();
	private static boolean paused = false;	
	private static AtomicBoolean started = new AtomicBoolean(false);

	private String mKey;

	
	public interface OnLoadedListener {
		public abstract void onLoaded(ImageLoader imgLoader, CacheableImage cacheable);
	}

	public interface OnFailedListener {
		public abstract void onFailed(ImageLoader imgLoader, CacheableImage cacheable);
	}

	public ImageLoader() { }

	/**
	 * Creates an Image loader with an associated context and image view. 
	 * @param context
	 * @param target
	 */
	public ImageLoader(Context context, T target) {
		this();
		
		mTargetRef = new WeakReference<T>(target);
		// The application context is kept so the loader does not hold an Activity. The target is
		// weakly held so a view can still be collected.
		mContext = context.getApplicationContext();
	}

	public ImageLoader setTransformation(Transformation transformation) {
		mTransformation = transformation;
		return this;
	}	
	
	public ImageLoader setScaleType(ImageView.ScaleType scaleType) {
		mScaleType = scaleType;
		return this;
	}

	public Transformation getTransformation() { return mTransformation; }
	public ImageView.ScaleType getScaleType() { return mScaleType; }
	public boolean hasTransformation() { return mTransformation != null; }

	public ImageLoader setRoundRectTransformation(int roundRectId) {
		final int roundRectRadius = mContext.getResources().getDimensionPixelSize(roundRectId);
		setTransformation(new Transformation() {
			// The radius becomes part of the cache key, so different radii are cached separately.
			public String key() { return String.valueOf(roundRectRadius); }
			public Bitmap transform(Bitmap bitmap) {
				return BitmapUtils.createRoundRectBitmap(bitmap, roundRectRadius);
			}
		});

		return this;
	}
	
	/**
	 * Sets the listener to notify when this image loader has finished loading.
	 * @param listener
	 */
	public void setLoadedListener(OnLoadedListener listener) {
		mListener = listener;
	}

	public void setOnFailedListener(OnFailedListener listener) {
		mFailedListener = listener;
	}

	private void startTargetMonitor() { }

	public final Context getContext() { return mContext; }
	
	public T getTarget() { return mTargetRef == null ? null : mTargetRef.get(); }

	/**
	 * Load the image from disk cache into memory cache.
	 * Can do a blocking file IO operation.
	 * Must call {@link ImageCache#putToMemory(String, byte[], int)} to put loaded image into memory cache
	 */
	protected void loadFromDisk() throws Exception { }

	/**
	 * Load the image from the network, put it to memory and disk cache.
	 * Can do a blocking network IO operation.
	 */
	protected void loadFromNetwork() throws Exception {	}

	/**
	 * 
	 * @return The key used to index the image in memory and disk cache.
	 */
	public final String getKey() {
		// The key is computed once; a transformation set after the first call does not change it.
		// onGetKey "abc_64" with radius 8 gives "abc_648".
		if (mKey == null) {
			mKey = onGetKey();
			if (mKey != null && hasTransformation()) {
				mKey += getTransformation().key();
			}
		}
		return mKey;
	}

	private void setImage(CacheableImage image, boolean fadeIn) {
		// A cancelled loader never touches the target. A failed image shows the failed placeholder
		// and notifies the failure listener instead.
		if (!isCancelled()) {
			if (image.isFailed()) {
				setFailedImage();
				notifyOnFailedListeners(image);
			} else {
				onSetImage(image, fadeIn);	
				notifyOnLoadedListeners(image);
			}
		}
	}

	private void notifyOnLoadedListeners(CacheableImage image) {
		if (mListener != null) {
			// Listener exceptions are logged and swallowed so they cannot stop the load path.
			try {
				mListener.onLoaded(this, image);
			} catch (Exception e) {
				LogUtils.e(e);
			}
		}
	}

	private void notifyOnFailedListeners(CacheableImage image) {
		if (mFailedListener != null) {
			try {
				mFailedListener.onFailed(this, image);
			} catch (Exception e) {
				LogUtils.e(e);
			}
		}
	}

	
	/**
	 * Sets the completed image on the target, fading it in.
	 */
	@Override
	public void onCompleted(CacheableImage image) {
		// Async completion fades in; a memory hit in load() passes false and shows at once.
		setImage(image, true);
	}	

	/**
	 * Called to set an image to the view (on the UI thread) when the bitmap has not loaded yet.
	 */
	protected void setLoadingImage() {
		setPlaceHolderImage();
	}
	
	/**
	 * Called to set an image to the view (on the UI thread) when the bitmap failed to load.
	 */
	protected void setFailedImage() {
		setPlaceHolderImage();
	}
	
	protected abstract void onSetImage(CacheableImage image, boolean fadeIn);
	protected abstract void setPlaceHolderImage();
	protected abstract String onGetKey();
	
	/**
	 * Set the loading image for this {@link ImageLoader}.
	 */
	public void setLoadingDrawable(Drawable loadingDrawable) {
		mLoadingDrawable = loadingDrawable;
	}	

	public Drawable getLoadingDrawable() { return mLoadingDrawable; }
	
	/**
	 * Loads the image for this loader's key. The generated bytes will be cached.
	 */
	protected void load() {
		if (!isCancelled()) {
			// Cancels any other loader for this target with a different key. The return value is
			// not used, so loading continues either way.
			associateWithTarget();
			
			String key = getKey();
			// An empty key loads nothing; the target is released and shows the placeholder.
			if (TextUtils.isEmpty(key)) {
				removeTargetMapping();	
				setPlaceHolderImage();
			} else {
				CacheableImage image = ImageCache.with(mContext).getFromMemory(key); 

				// NONE and LOADING both go to startLoading, which joins a load in progress instead
				// of starting a second one.
				switch (image.getState()) {
					case NONE:
					case LOADING: {
						startLoading(image);
						break;
					}
					case LOADED: {
						setImage(image, false);
						break;
					}
					case FAILED: {
						setFailedImage();
						break;
					}
				}
			}
		}
	}	

	/**
	 * Stores the provided bytes in the bitmap cache. 
	 * @param bytes
	 */
	protected void putBitmapInCache(byte[] bytes) {
		// Without a transformation the raw bytes are stored with type 1. With one, they are
		// decoded and stored as BitmapData carrying the transformation.
		if (!hasTransformation()) {
			ImageCache.with(mContext).put(getKey(), bytes, 1);
		} else if (hasTransformation()) {
			Bitmap bmp = BitmapUtils.decode(bytes);
			putBitmapInCache(bmp);		
		}
	}

	/**
	 * Puts the provided image in the cache using the key provided by {@link ImageLoader#getKey}
	 * @param bmp
	 */
	protected void putBitmapInCache(Bitmap bmp) {
		putBitmapInCache(bmp, false);
	}

	/**
	 * 
	 * @param bmp
	 * @param transparent
	 */
	protected void putBitmapInCache(Bitmap bmp, boolean transparent) {
		BitmapData data = new BitmapData(bmp);
		data.setTransformation(getTransformation());
		data.setTransparent(transparent);
		ImageCache.with(mContext).put(getKey(), data);
		// bmp is recycled after caching; callers must not use it afterwards.
		bmp.recycle(); // Data is cached so no need to keep this in memory.
	}

	/** 
	 * Try to associate this loader with the target (ImageView). If there is a different loader with the same target,
	 * cancel that loader. This is good for consecutive calls and ListView/GridViews because ImageViews can be reused.
	 * e.g. when a user scrolls a GridView, many of the ImageViews are reused. Without this method, all the loaders 
	 * for the ImageViews would be doing work.
	 * @return true if this loader was mapped to the target, false if an active loader with the same target and
	 * key already exists. 
	 */
	private boolean associateWithTarget() {
		// The same target can only have one loading task. Cancel any other one 
		// for the provided target if it has one 
		ImageLoader<T> previousLoader = getLoaderForMyTarget();
		// A cancelled previous loader is ignored. One with the same key is left running; a null
		// key always cancels it.
		if (previousLoader != null && !previousLoader.isCancelled()) {
			String key = getKey();
			if (key == null || !key.equals(previousLoader.getKey())) {
				previousLoader.cancel();
			} else {
				// Previous loader has the same key
				return false;
			}
		}
		
		addTargetMapping();
		return true;
	}
	

	private void startLoading(CacheableImage img) {
		setLoadingImage();
		
		// Another loader is already fetching this key, so this one only waits for completion.
		if (img.getState() == DownloadState.LOADING) {
			img.addLoadCompletedListener(this);
		} else {
			submitLoadingTask(img);
		}
	}

	private void submitLoadingTask(final CacheableImage img) {
		// State and listener are set before scheduling so loaders for the same key that arrive
		// during the delay join this task.
		img.setState(DownloadState.LOADING);
		img.addLoadCompletedListener(this);
		final ImageLoader<T> loader = this;
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				ImageCache cache = ImageCache.with(loader.getContext());
				try {
					// waitIfPaused blocks the single executor thread, so every queued load stalls
					// while paused.
					// A cancelled loader still loads while other loaders that joined this task
					// wait for its completion and no other task has taken over the key.
					if (!loader.isCancelled()
							|| (img.getState() == DownloadState.NONE && img.getListenerCount() > 1)) {
						waitIfPaused();
						// Rechecks the cache because another task may have filled it during the
						// delay. The network is tried only if the disk left the image unloaded.
						if (!cache.get(loader.getKey()).isLoaded()) {
							loader.loadFromDisk();
							if (!img.isLoaded()) {
								loader.loadFromNetwork();
							}
						}
					}
				} catch (Exception e) {
					LogUtils.e("Unable to load bitmap", e);
					// Any exception marks the entry FAILED, and later load() calls for this key
					// show the failed image without retrying.
					cache.putToMemoryFailed(loader.getKey());
				}
			}
		}, EXECUTOR_DELAY, TimeUnit.MILLISECONDS);
	}

	/**
	 * This cancels the future loading operation of the image when it is idle.
	 */
	public final void cancel() {
		CacheableImage image = ImageCache.with(mContext).getFromMemory(getKey());
		if (image.isLoading()) {
			// Resetting LOADING to NONE lets a later loader for this key submit its own task
			// instead of waiting on a cancelled one.
			image.setState(DownloadState.NONE);
		}
		mCancelled.set(true);
	}

	/**
	 * 
	 * @return true if this image loader has been cancelled
	 */
	public final boolean isCancelled() {
		return mCancelled.get();
	}
	
	/**
	 * @return the loader associated with the ImageLoader target
	 */
	public final ImageLoader<T> getLoaderForMyTarget() {
		T target = (T) getTarget();
		ImageLoader loader;
		if (target == null) {
			loader = null;
		} else {
			synchronized (targets) {
				loader = (ImageLoader) targets.get(target);
			}
		}
		
		return loader;
	}

	public final void addTargetMapping() {
		T target = (T) getTarget();
		if (target != null) {
			synchronized(targets) {
				targets.put(target, this);
			}
		}
	}

	/**
	 * Removes the target mapping.
	 */
	public final void removeTargetMapping() {
		T target = (T) getTarget();
		if (target != null) {
			synchronized(targets) {
				targets.remove(target);
			}
		}
	}

	
	/*** Pause/Resume ***/
	
	/**
	 * Pauses loading operations. Any operations requiring work from the loader will block until {@link #resume}
	 * is called.
	 */
	public static void pause() {
		synchronized(lock) {
			paused = true;
		}
	}

	/**
	 * Allows loading operations to continue.
	 */
	public static void resume() {
		synchronized(lock) {
			paused = false;
			lock.notifyAll();
		}
	}
	
	/**
	 * Causes the current thread to wait if it paused.
	 */
	static void waitIfPaused() {
		synchronized (lock) {
			if (paused) {
				// Waits once: an interrupt or any wake-up lets the thread continue even if still
				// paused.
				try { lock.wait(); } catch (InterruptedException e) { /*ignore*/ }
			}
		}
	}
	
	/**
	 * Returns a safe key representing the provided string. Needed for disk caching. 
	 * @param key
	 * @return the lower case, alphanumeric version of the key.
	 */
	public static String safeKey(String key) {
		// "My-Key.PNG" gives "mykeypng"; underscores are kept. A null key throws.
		return STRIP_NON_ALPHANUMERIC.matcher(key.toLowerCase()).replaceAll("");
	}
	
	/*** Helpers ***/
	
	/**
	 * Pauses image loading operations for the {@link ImageLoader} when the user flings
	 * in the provided {@link ListView}.
	 * @param listView
	 */	
	public static void pauseOnFling(ListView listView) {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A fling pauses loading; touch scrolling or idle resumes it. This replaces any
				// scroll listener already set on the list.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					pause();
				} else {
					resume();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});		
	}
}
