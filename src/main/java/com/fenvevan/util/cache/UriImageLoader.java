package com.fenvevan.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.fenvevan.util.BitmapUtils;
import com.fenvevan.util.ImageUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.StringUtils;

/**
 * Loads the image at a uri as a scaled bitmap, puts it in the cache and sets
 * it on the target view.
 */
public class UriImageLoader extends ImageLoader<ImageView> {
	/**
	 * Shared prefix for preview cache keys.
	 */
	private static final String KEY_PREFIX = "preview_";
	protected Uri mUri;
	protected int mWidth;
	protected int mHeight;

	public UriImageLoader(Context context, ImageView target) {
		super(context, target);
	}

	@Override
	protected String onGetKey() {
		// The key holds the uri hash and the requested width and height, so the same uri at
		// another size gets its own cache entry.
		return KEY_PREFIX + StringUtils.getHash(mUri.toString()) + "_" + String.valueOf(mWidth) + "x" + String.valueOf(mHeight);
	}

	public void load(Uri uri, int width, int height) {
		if (uri == null) {
			LogUtils.w("Cannot load null uri width=" + width + " height=" + height);
			return;
		}

		// These fields are set before super.load(), because onGetKey() and loadFromDisk() read
		// them.
		mUri = uri;
		mWidth = width;
		mHeight = height;
		super.load();
	}

	@Override
	protected void onSetImage(CacheableImage image, boolean fadeIn) {
		ImageUtils.setImageWithFadeIn(getTarget(), fadeIn ? getLoadingDrawable() : null, image.getBitmap());
	}

	/**
	 * Decodes the image at the uri, fits it to the requested size and puts it
	 * in the cache.
	 */
	@Override
	protected void loadFromDisk() throws Exception {
		// The decode scales by the smaller requested side, so a 200x100 request passes 100.
		// fitCentre then fits the bitmap to 200x100.
		Bitmap bm = BitmapUtils.decodeAndScaleUri(mContext, mUri, Math.min(mWidth, mHeight),
				BitmapUtils.ScaleEdge.AT_LEAST_SHORTEST);
		// A null decode puts nothing in the cache.
		if (bm != null) {
			bm = BitmapUtils.fitCentre(bm, mWidth, mHeight);
			putBitmapInCache(bm);
		}
	}

	@Override
	protected void setPlaceHolderImage() {
		ImageView iv = getTarget();
		if (iv != null) {
			// A transparent drawable clears any previous image while this one loads.
			iv.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
}
