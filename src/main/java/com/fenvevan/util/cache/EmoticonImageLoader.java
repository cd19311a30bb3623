/*
 * Puts loaded emoticon bitmaps into an ImageView, ignoring the fade flag, and shows a transparent
 * colour drawable as the placeholder. Both do nothing once getTarget yields null.
 */
package com.fenvevan.util.cache;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

public class EmoticonImageLoader extends EmoticonLoader<ImageView> {

    public EmoticonImageLoader(Context context, ImageView target) {
        super(context, target);
    }

    @Override
    protected void onSetImage(CacheableImage image, boolean fade) {
        ImageView iv = getTarget();
        if (iv != null)
            iv.setImageBitmap(image.getBitmap());
    }

    @Override
    protected void setPlaceHolderImage() {
        ImageView iv = getTarget();
        if (iv != null)
            iv.setImageDrawable(new ColorDrawable(0));
    }

}
