/*
 * Draws the parent's round avatar, then a stroked ring over its edge whose width follows the
 * drawable's size.
 */
package com.fenvevan.ui.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A round avatar with a ring of the given colour around it.
 */
public class BorderedAvatarDrawable extends RoundedAvatarDrawable {

	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BorderedAvatarDrawable(Bitmap bitmap, int borderColor) {
		super(bitmap);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(borderColor);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// One twentieth of the shorter side, but at least 2 px: 100x80 bounds give 4 px and 30x30
		// bounds give 2 px.
		float width = Math.max(2f, Math.min(mRect.width(), mRect.height()) / 20f);
		mBorderPaint.setStrokeWidth(width);
		RectF ring = new RectF(mRect);
		// The stroke is centred on the oval, so insetting by half its width keeps the whole ring
		// inside the bounds.
		ring.inset(width / 2f, width / 2f);
		canvas.drawOval(ring, mBorderPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mBorderPaint.setAlpha(alpha);
		super.setAlpha(alpha);
	}
}
