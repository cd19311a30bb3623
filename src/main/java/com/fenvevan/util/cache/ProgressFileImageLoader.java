package com.fenvevan.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.fenvevan.comms.Transport;
import com.fenvevan.util.DisplayUtils;

@SuppressWarnings("unchecked")
public class ProgressFileImageLoader extends FileImageLoader<ViewAnimator> {

	/**
	 * The ViewAnimator must hold the ImageView at child 0 and the progress view at child 1.
	 */
	private int IMAGE_IDX = 0;
	private int PROGRESS_IDX = 1;

	public ProgressFileImageLoader(Context context, Transport transport, ViewAnimator iv) {
		super(context, transport, iv);
	}

	private void scaleImage(Bitmap bitmap, ImageView imgView) {
		// Get the dimensions of the bitmap
		if (bitmap != null) {
			int bmpWidth = bitmap.getWidth();
			int bmpHeight = bitmap.getHeight();

			// Determine how much to scale: the dimension requiring less
			// scaling is
			// closer to the its side. This way the image always stays
			// inside your
			// bounding box AND either x/y axis touches it.
			float ratioX = (DisplayUtils.getWidth(getContext()) - 20.0F)
					/ ((float) bmpWidth);
			float ratioY = (DisplayUtils.getHeight(getContext()) - 20.0F)
					/ ((float) bmpHeight);
			// The smaller ratio keeps both sides within the screen less 20 px. On a 720x1280
			// screen a 1400x1000 bitmap gives ratioX 0.5 and ratioY 1.26, so it is scaled to
			// 700x500. Small bitmaps are scaled up.
			float ratio = ratioX <= ratioY ? ratioX : ratioY;

			// Create a matrix for the scaling and add the scaling data
			Matrix matrix = new Matrix();

			matrix.postScale(ratio, ratio);

			// Create a new bitmap and convert it to a format understood by
			// the ImageView
			Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
			BitmapDrawable result = new BitmapDrawable(scaled);
			bmpWidth = scaled.getWidth(); // re-use
			bmpHeight = scaled.getHeight(); // re-use

			// Apply the scaled bitmap
			imgView.setImageDrawable(result);

			// The cast holds because the ImageView's parent, a ViewAnimator, is a FrameLayout.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imgView.getLayoutParams();
			lp.width = bmpWidth;
			lp.height = bmpHeight;

			imgView.setLayoutParams(lp);
		}
	}

	@Override
	protected void onSetImage(CacheableImage image, boolean fadeIn) {
		ViewAnimator view = (ViewAnimator) getTarget();
		if (view != null) {
			ImageView iv = (ImageView) view.getChildAt(IMAGE_IDX);
			scaleImage(image.getBitmap(), iv);
			view.setDisplayedChild(IMAGE_IDX);
		}
	}

	@Override
	protected void setLoadingImage() {
		ViewAnimator view = (ViewAnimator) getTarget();
		if (view != null) {
			view.setDisplayedChild(PROGRESS_IDX);
		}
	}

	@Override
	protected void setPlaceHolderImage() {
		ViewAnimator view = (ViewAnimator) getTarget();
		if (view != null) {
			view.setDisplayedChild(IMAGE_IDX);
		}
	}

}
