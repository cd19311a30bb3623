/*
 * Replaces a placeholder EmoticonImageSpan inside a TextView's text with the loaded emoticon
 * image, keeping only a weak reference to the view.
 */
package com.fenvevan.util.cache;

import android.content.Context;
import android.text.style.ImageSpan;

import com.fenvevan.markup.core.EmoticonImageSpan;
import com.fenvevan.ui.views.TextView;
import com.fenvevan.util.StringUtils;

import java.lang.ref.WeakReference;

public class EmoticonSpanLoader extends EmoticonLoader<EmoticonImageSpan> {

    private WeakReference<TextView> tvRef;
    private int mHashcode;
    private CharSequence mText;

    public EmoticonSpanLoader(Context context, EmoticonImageSpan target) {
        super(context, target);
    }

    /**
     * tv must not be null, since its hashCode is read. The span itself supplies the emoticon and
     * the height.
     */
    public void load(CharSequence text, TextView tv) {
        if (getTarget() != null) {
            tvRef = new WeakReference<TextView>(tv);
            mHashcode = tv.hashCode();
            mText = text;
            super.load(getTarget().getEmoticon(), getTarget().getSize());
        }
    }

    @Override
    protected void onSetImage(CacheableImage image, boolean fade) {
        // Acts only while the view is still referenced and has a tag, and only when a bitmap was
        // loaded.
        if (getTarget() != null && tvRef != null && tvRef.get() != null && tvRef.get().getTag() != null
                && image.getBitmap() != null) {
            TextView tv = tvRef.get();
            Context context = tv.getContext();

            ImageSpan newSpan = StringUtils.createSpan(context, image.getBitmap());

            EmoticonImageSpan target = (EmoticonImageSpan) getTarget();
            StringUtils.replaceSpan(mText, target, newSpan);
            tv.startAnimationDrawable(newSpan);

            // Once no EmoticonImageSpan remains in the text, the text is set on the view again.
            if (StringUtils.getSpans(mText, EmoticonImageSpan.class).size() == 0)
                tv.setText(mText);
        }
    }

    @Override
    protected void setPlaceHolderImage() {
        // Do nothing
    }

}
