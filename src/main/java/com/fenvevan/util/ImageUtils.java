package com.fenvevan.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.fenvevan.R;
import com.fenvevan.ui.views.RoundedAvatarDrawable;

/**
 * Image helpers.
 */
public class ImageUtils {

    /**
     * Set a color filter on an imageview.
     *
     * @param view
     * @param color
     */
    public static void setColorFilter(final ImageView view, int color){
        // SRC_ATOP tints only where the image already has pixels, so its shape and transparency
        // are kept.
        view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Set a color filter on an image button.
     *
     * @param button
     * @param color
     */
    public static void setColorFilter(ImageButton button, int color) {
        button.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
	
    public static void setImageWithFadeIn(ImageView iv, Drawable old, Bitmap newBitmap) {
    	ImageUtils.setImageWithFadeIn(iv, old, newBitmap, false);
    }
    
	/**
	 * Does nothing for a null view. Round images are set at once, without a fade. The cross-fade
	 * needs both an old drawable and API 14 or later; otherwise the bitmap is set directly.
	 */
	public static void setImageWithFadeIn(ImageView iv, Drawable old, Bitmap newBitmap, boolean roundImage) {
		if (iv != null) {
			if (roundImage) {
				iv.setImageDrawable(new RoundedAvatarDrawable(newBitmap));
			} else {
				if (old != null && Build.VERSION.SDK_INT >= 14) {
					// Passing the resources gives the new drawable the display's density.
					TransitionDrawable td = new TransitionDrawable(new Drawable[] {old, new BitmapDrawable(iv.getContext().getResources(), newBitmap)});
		        	// With cross-fade on, the old drawable fades out while the new one fades in,
		        	// instead of the new one being drawn over it.
		        	td.setCrossFadeEnabled(true);
		        	td.startTransition(FADE_IN_TIME);
		        	iv.setImageDrawable(td);
		    	} else {
		    		iv.setImageBitmap(newBitmap);
		    	}
			}
		}
    }
	
	/** 
	 * Applies an icon to the top of a Button.
	 */
	public static void setButtonIcon(Context context, Button button, int icon) {
		setButtonIcon(context, button, icon, -1);
	}
	
	/** 
	 * Applies an icon to the top of a Button, tinted with the given color resource unless it is -1.
	 */
	public static void setButtonIcon(Context context,
			Button button, 
			int drawableId,
			int tint) {
		// A null context leaves the button unchanged.
		if (context != null) {
			Resources resources = context.getResources();
			Drawable iconDrawable = resources.getDrawable(drawableId);
			
			int pixelSize =  resources.getDimensionPixelOffset(R.dimen.button_image_size);
	        // setCompoundDrawables draws with the bounds as given, so they must be set first; here
	        // a square of button_image_size on each side.
	        iconDrawable.setBounds(0, 0, pixelSize, pixelSize);
	        
	        // tint is a color resource id that is resolved below, not a color value; -1 means no
	        // tint.
	        if (tint != -1) {
	        	int actual = resources.getColor(tint);
		        iconDrawable.setColorFilter(actual, PorterDuff.Mode.SRC_ATOP);
	        }
	        
	        button.setCompoundDrawables(null, iconDrawable, null, null);
		}
	}
	
	private static final int FADE_IN_TIME = 250;
}
