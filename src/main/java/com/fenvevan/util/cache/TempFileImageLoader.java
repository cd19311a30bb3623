/*
 * Shows file images in a plain ImageView. It fades in from a transparent drawable only when the
 * image arrives from a finished load, and sets it directly when it was already loaded in memory.
 */
package com.fenvevan.util.cache;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.fenvevan.comms.Transport;
import com.fenvevan.util.ImageUtils;

public class TempFileImageLoader extends FileImageLoader<ImageView> {

	public TempFileImageLoader(Context context, Transport transport, ImageView iv) {
		super(context, transport, iv);
	}

	@Override
	protected void onSetImage(CacheableImage image, boolean fadeIn) {
		ImageUtils.setImageWithFadeIn((ImageView) getTarget(), fadeIn ? new ColorDrawable(Color.TRANSPARENT) : null, image.getBitmap());
	}

	/**
	 * Left empty, so the placeholder step leaves the view's current content as is.
	 */
	@Override
	protected void setPlaceHolderImage() {
		// Do nothing.
	}

}
