package com.fenvevan.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.fenvevan.util.BitmapUtils;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.ImageUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.LooperUtils;
import com.fenvevan.util.StringUtils;

import java.io.File;

/**
 * Downloads the image at a url to a file, then decodes it as a scaled bitmap,
 * puts it in the cache and sets it on the target view.
 */
public class UrlImageLoader<T extends ImageView> extends ImageLoader<T> {
	private static final String KEY_PREFIX = "preview_";
	protected ProgressBar mProgress;
	protected int mWidth;
	protected int mHeight;
	protected String mUrl;
	private boolean mKeepOriginalImage = false;
	private Uri mUri;

	public UrlImageLoader(Context context, T target) {
		super(context, target);
	}

	public UrlImageLoader(Context context, T target, ProgressBar progressBar) {
		super(context, target);
		mProgress = progressBar;
	}

	/**
	 * Keep the original file or delete it after the image was loaded into the
	 * cache.
	 */
	public void keepOriginalImage(boolean keepOriginalImage) {
		mKeepOriginalImage = keepOriginalImage;
	}

	/**
	 * Returns the uri of the original file. This is only valid after the
	 * original file has been downloaded and is only intended to be used if
	 * {@link #keepOriginalImage(boolean)} was set to true.
	 * 
	 * @return uri of original file
	 */
	public Uri getUri() {
		return mUri;
	}

	@Override
	protected String onGetKey() {
		// The key holds the url hash and the requested size, so each size of one url is cached
		// separately.
		return KEY_PREFIX + StringUtils.getHash(mUrl) + "_" + String.valueOf(mWidth)
				+ "_" + String.valueOf(mHeight);
	}

	public void load(String url, int width, int height) {
		if (url == null) {
			LogUtils.w("Cannot load null url width=" + width + " height=" + height);
			return;
		}

		// These fields are set before super.load(), because the key and the disk and network loads
		// read them.
		mUrl = url;
		mWidth = width;
		mHeight = height;
		super.load();
	}

	/**
	 * Set the image on the target.
	 * 
	 * @param image
	 *            image stored in the cache
	 */
	@Override
	protected void onSetImage(CacheableImage image, boolean fadeIn) {
		setProgressVisibility(false);
		ImageUtils.setImageWithFadeIn(getTarget(), fadeIn ? getLoadingDrawable() : null, image.getBitmap());
	}

	/**
	 * Decodes the downloaded file for the url, if it exists, fits it to the
	 * requested size and adds it to the cache. A failed decode is recorded in
	 * the memory cache.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void loadFromDisk() throws Exception {

		// If no file exists for the url, this returns without caching anything and without marking
		// the key failed.
		File file = new File(FileUtils.getMediaPathFromUrl(mUrl));
		if (file.exists()) {
			// mUri is set whenever the file exists, even if the decode below fails.
			mUri = FileUtils.toUri(file);

			Bitmap bm = BitmapUtils.decodeAndScaleFile(mContext, file, Math.min(mWidth, mHeight),
					BitmapUtils.ScaleEdge.AT_LEAST_SHORTEST);
			if (bm != null) {
				bm = BitmapUtils.fit(bm, mWidth, mHeight, this.getScaleType());
				
				String mimetype = FileUtils.detectMimeType(file.getAbsolutePath());
				// Only PNG files are cached as transparent.
				boolean isTransparent = mimetype.equals("image/png");
				putBitmapInCache(bm, isTransparent);
			} else {
				// A failed decode is recorded under this key in the memory cache.
				setProgressVisibility(false);
				ImageCache cache = ImageCache.with(mContext);
				cache.putToMemoryFailed(getKey());
			}
		}
	}

	@Override
	protected void setPlaceHolderImage() {
		ImageView iv = getTarget();
		if (iv != null) {
			iv.setImageDrawable(getLoadingDrawable());
		}
	}

	protected void setProgressVisibility(final boolean visible) {
		if (mProgress != null) {
			final int val = visible ? View.VISIBLE : View.GONE;
			// Views are changed on the UI thread, so calls from other threads post the change to
			// the progress bar.
			if (LooperUtils.isOnUiThread()) {
				mProgress.setVisibility(val);
			} else {
				mProgress.post(new Runnable() {
					@Override
					public void run() {
						mProgress.setVisibility(val);
					}
				});
			}
		}
	}

	/**
	 * Using AndroidAsync we download the file and then decode and cache the
	 * bitmap from disk.
	 */
	@Override
	protected void loadFromNetwork() throws Exception {
		// The progress bar is hidden again in onSetImage() or when the download fails.
		setProgressVisibility(true);
		String filename = FileUtils.getMediaPath(FileUtils.getFileNameFromUrl(mUrl));
		AsyncHttpRequest request = new AsyncHttpRequest(Uri.parse(mUrl), "GET");
		AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();

		client.executeFile(request, filename, new AsyncHttpClient.FileCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, File result) {
				try {
					// Once the load is cancelled, the response is ignored and nothing is decoded
					// or cached.
					if (!isCancelled()) {
						LogUtils.i("GET response: " + mUrl + (e != null ? "Error: " + e.toString() : ""));
						// Rethrowing sends download errors to the same handler as decode errors.
						if (e != null)
							throw e;

						loadFromDisk();

						// The bitmap is already cached at this point, so the file is only needed
						// if the original is kept.
						if (!mKeepOriginalImage)
							result.delete();
					}
				} catch (Exception ex) {
					// On any failure the file is deleted even when keepOriginalImage(true) was
					// set, and the key is marked failed.
					setProgressVisibility(false);
					LogUtils.e(ex);
					if (result != null) {
						result.delete();
					}
					ImageCache cache = ImageCache.with(mContext);
					cache.putToMemoryFailed(getKey());
				}
			}

			@Override
			public void onProgress(AsyncHttpResponse response, long downloaded, long total) {
				if (mProgress != null) {
					// This is a percentage, so 512 of 2048 bytes gives 25.
					int progress = (int) (((float) downloaded / (float) total) * 100.0f);
					mProgress.setProgress(progress);
				}
				super.onProgress(response, downloaded, total);
			}

		});
	}
}
