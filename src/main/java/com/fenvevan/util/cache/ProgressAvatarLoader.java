/*
 * Shows an avatar in a ViewAnimator that switches between an image child and a progress child. It
 * shows the progress child while loading, the image child with the bitmap once loaded, and the
 * image child unchanged as the placeholder.
 */
package com.fenvevan.util.cache;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.fenvevan.comms.Transport;

public class ProgressAvatarLoader extends AvatarLoader<ViewAnimator> {

	private int AVATAR_IMAGE_IDX = 0;
	private int PROGRESS_IMAGE_IDX = 1;

	public ProgressAvatarLoader(Context context, Transport transport, ViewAnimator avatarContainer) {
		super(context, transport, avatarContainer);
	}

	@Override
	protected void onSetImage(CacheableImage image, boolean fadeIn) {
		// A null target means the weak reference was cleared, so nothing is drawn. fadeIn is
		// ignored here.
		ViewAnimator view = (ViewAnimator) getTarget();
		if (view != null) {
			// show image
			ImageView iv = (ImageView) view.getChildAt(AVATAR_IMAGE_IDX);
			iv.setImageBitmap(image.getBitmap());
			view.setDisplayedChild(AVATAR_IMAGE_IDX);
		}
	}
	
	@Override
	protected void setLoadingImage() {
		ViewAnimator view = (ViewAnimator) getTarget();
		if (view != null) {
			view.setDisplayedChild(PROGRESS_IMAGE_IDX);
		}
	}

	@Override
	protected void setPlaceHolderImage() {
		ViewAnimator view = (ViewAnimator) getTarget();
		if (view != null) {
			view.setDisplayedChild(AVATAR_IMAGE_IDX);
		}
	}

}
