package com.fenvevan.ui.views;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

/**
 * A halo: a circle that grows from the centre of the bounds to the given radius while it fades,
 * over and over until the animation is stopped.
 */
public class WaveDrawable extends Drawable {

	private static final long DURATION = 1500;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mColorAlpha;
	private final int mRadius;
	private int mAlpha = 255;
	private float mFraction;
	private Interpolator mInterpolator;
	private ValueAnimator mAnimator;

	/**
	 * @param radius the largest radius of the wave, in pixels
	 */
	public WaveDrawable(int color, int radius) {
		mPaint.setColor(color);
		mColorAlpha = mPaint.getAlpha();
		mRadius = radius;
	}

	public void setWaveInterpolator(Interpolator interpolator) {
		mInterpolator = interpolator;
		if (mAnimator != null) {
			mAnimator.setInterpolator(interpolator);
		}
	}

	/**
	 * Starts the waves; does nothing while they already run.
	 */
	public void startAnimation() {
		if (mAnimator != null && mAnimator.isRunning()) {
			return;
		}
		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setDuration(DURATION);
		mAnimator.setRepeatCount(ValueAnimator.INFINITE);
		if (mInterpolator != null) {
			mAnimator.setInterpolator(mInterpolator);
		}
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mFraction = (Float) animation.getAnimatedValue();
				invalidateSelf();
			}
		});
		mAnimator.start();
	}

	public void stopAnimation() {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		mFraction = 0f;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		if (mAnimator == null) {
			return;
		}
		Rect bounds = getBounds();
		mPaint.setAlpha((int) (mColorAlpha * (mAlpha / 255f) * (1f - mFraction)));
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), mRadius * mFraction, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
