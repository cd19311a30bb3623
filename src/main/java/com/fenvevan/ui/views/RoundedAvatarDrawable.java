/*
 * Fills an oval covering the bounds with the bitmap through a BitmapShader, so no clipped copy of
 * the image is made. onBoundsChange rebuilds the shader matrix to stretch the bitmap onto the
 * current bounds, and draw only paints the oval.
 */
package com.fenvevan.ui.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * An avatar bitmap drawn as a circle (an oval when the bounds are not square), scaled to fill the
 * bounds. A null bitmap draws nothing.
 */
public class RoundedAvatarDrawable extends Drawable {

	protected final Bitmap mBitmap;
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final RectF mRect = new RectF();

	public RoundedAvatarDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
		if (bitmap != null) {
			// CLAMP repeats the edge pixels, which would only show where the matrix leaves part of
			// the bounds uncovered.
			mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		mRect.set(bounds);
		// Zero-sized bitmaps are skipped so there is no division by zero; when the bitmap is
		// non-null, a shader is always set by this point.
		if (mBitmap != null && mBitmap.getWidth() > 0 && mBitmap.getHeight() > 0) {
			Matrix matrix = new Matrix();
			// Each axis scales on its own, so the aspect ratio is not kept: a 200x100 bitmap in
			// 50x50 bounds scales by 0.25 and 0.5.
			matrix.setScale(bounds.width() / (float) mBitmap.getWidth(), bounds.height() / (float) mBitmap.getHeight());
			matrix.postTranslate(bounds.left, bounds.top);
			mPaint.getShader().setLocalMatrix(matrix);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawOval(mRect, mPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Nothing is painted outside the oval, so the result is never opaque.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		// -1 tells the framework there is no intrinsic size.
		return mBitmap != null ? mBitmap.getWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap != null ? mBitmap.getHeight() : -1;
	}
}
