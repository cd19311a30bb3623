package com.fenvevan.util.cache;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvevan.R;
import com.fenvevan.comms.Transport;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.ImageUtils;

/**
 * The {@link ContactAvatarLoader} loads contact avatars into an ImageView.
 */
public class ContactAvatarLoader extends AvatarLoader<ImageView> {

    public ContactAvatarLoader(Context context, Transport transport, ImageView iv) {
        super(context, transport, iv);
        // A ColorDrawable with colour 0 is fully transparent, so nothing shows while loading.
        setLoadingDrawable(new ColorDrawable(0));
    }

    @Override
    public void load(String mxitId, String imageId, int contactType, int size) {
        if (getTarget() != null) {
            super.load(mxitId, imageId, size, contactType);
        }
    }

    /**
     * Load the contact avatar for the specified mxitId. The size is taken from the target's layout width, or from the
     * contact_avatar_size dimension if no width is set.
     * 
     * @param mxitId
     *            The mxitId for which to set the avatar image.
     * @param imageId
     *            The remote file identifier.
     * @param contactType
     *            contact type
     */
    @Override
    public void load(String mxitId, String imageId, int contactType) {
        if (getTarget() != null) {
            // The contact_avatar_size dimension is the default. A layout width replaces it only
            // when positive; MATCH_PARENT and WRAP_CONTENT are negative and keep the default.
            int size = mContext.getResources().getDimensionPixelSize(R.dimen.contact_avatar_size);
            ViewGroup.LayoutParams params = ((ImageView) getTarget()).getLayoutParams();
            if ((params != null) && (params.width > 0)) {
                size = params.width;
            }
            load(mxitId, imageId, contactType, size);
        }
    }

    @Override
    protected void onSetImage(CacheableImage image, boolean fadeIn) {
        // The fade starts from the loading drawable only when fadeIn is set. Otherwise the bitmap
        // appears directly.
        ImageUtils.setImageWithFadeIn((ImageView) getTarget(), fadeIn ? getLoadingDrawable() : null, image
                .getBitmap(), true);

    }

    @Override
    protected void setPlaceHolderImage() {
        ImageView iv = (ImageView) getTarget();
        if (iv != null) {
            // The default avatar depends on the contact type, so the placeholder matches the kind
            // of contact.
            iv.setImageDrawable(ContactUtils.getDefaultAvatar(mContext, contactType));
        }
    }

    @Override
    protected void setLoadingImage() {
        ImageView iv = (ImageView) getTarget();
        if (iv != null) {
            iv.setImageDrawable(getLoadingDrawable());
        }
    }
}
