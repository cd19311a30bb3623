package com.fenvevan.util.cache;

import android.content.Context;
import android.widget.ImageView;

import com.fenvevan.comms.Transport;
import com.fenvevan.ui.views.BorderedAvatarDrawable;

/**
 * Avatar loader that shows the cached avatar bitmap inside a
 * {@link BorderedAvatarDrawable} with the given border colour.
 */
public class VoipAvatarLoader extends AvatarLoader<ImageView> {

	/**
	 * Colour passed to each BorderedAvatarDrawable this loader creates.
	 */
	private int borderColor;


	public VoipAvatarLoader(Context context, Transport transport, ImageView target, int borderColor) {
		super(context, transport, target);
		this.borderColor = borderColor;
	}

	/**
	 * No placeholder is set; the target keeps its current image until the
	 * avatar is loaded.
	 */
	@Override
	protected void setPlaceHolderImage() {
	}

	@Override
	public void load(String address, String avatarId, int contactType, int size) {
		// Nothing is loaded while there is no target view.
		if (getTarget() != null) {
			super.load(address, avatarId, size, contactType);
		}
	}

	/**
	 * Sets the image on the target wrapped in a bordered avatar drawable.
	 */
	@Override
	protected void onSetImage(CacheableImage image, boolean fadeIn) {
		// fadeIn is ignored here, and the bordered drawable replaces the image at once.
		ImageView iv = getTarget();
		if (iv != null) {
			iv.setImageDrawable(new BorderedAvatarDrawable(image.getBitmap(), borderColor));
		}
	}

}
