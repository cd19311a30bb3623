/*
 * A TextView that renders chat markup and animated or lazily loaded images. Below Jelly Bean, its
 * constructors map the textStyle and fontFamily attributes to a Roboto asset font, cached by name
 * across all instances. setText passes plain text through MarkupBuilder and turns Spannables
 * without CharacterStyle spans into Strings. For each ImageSpan, it starts any AnimationDrawable,
 * launches an EmoticonSpanLoader for emoticon spans and enables link movement when clickable spans
 * exist. Tracked animations are treated as the view's own drawables, so their frame changes redraw
 * the view; they stop on detach.
 */
package com.fenvevan.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;

import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.markup.core.EmoticonImageSpan;
import com.fenvevan.util.RobotoFontFamily;
import com.fenvevan.util.StringUtils;
import com.fenvevan.util.cache.EmoticonSpanLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TextView extends android.widget.TextView {

    /**
     * Set as the view tag while an emoticon loader runs for the current text; each setText clears
     * the tag first.
     */
    private static final Object LOADER_IN_PROGRESS_MARKER = new Object();

    /**
     * Static and keyed by asset font name, so later views reuse a loaded Typeface instead of
     * reading the asset again; only non-null results are stored.
     */
    private static ConcurrentHashMap<String, Typeface> typefaces = new ConcurrentHashMap<String, Typeface>();

    private ArrayList<AnimationDrawable> mAnimations;

    /**
     * Order matters: setFont reads index 0 as textStyle and index 1 as fontFamily.
     */
    final int[] ATTRS = new int[] { android.R.attr.textStyle, android.R.attr.fontFamily };

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Asset fonts are applied only below API 16; the one-argument constructor never applies
        // them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setFont(context, attrs);
        }
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) { 
        super(context, attrs, defStyle);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setFont(context, attrs);
        }
    }
    
    private ArrayList<AnimationDrawable> getAnimations() {
        if (mAnimations == null) {
            mAnimations = new ArrayList<AnimationDrawable>();
        }
        return mAnimations;
    }
    
    private static Typeface getTypeface(Context context, String fontName) {
    	Typeface typeface = typefaces.get(fontName);
        if (typeface == null) {   
        	typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        	if (typeface != null) {
        		typefaces.put(fontName, typeface);
        	}
        }
        return typeface;
    }
    
    private void setFont(Context context, AttributeSet attrs) {
    	TypedArray attributes = context.obtainStyledAttributes(attrs, ATTRS);
        String textStyle = attributes.getString(0);        
        String fontFamily = attributes.getString(1);
        attributes.recycle();
        // A missing fontFamily falls back to sans-serif; textStyle may stay null and is passed on
        // as is.
        if (fontFamily == null) {
        	fontFamily = RobotoFontFamily.SANS_SERIF.toString();
        }
        String fontName = RobotoFontFamily.toFontName(fontFamily, textStyle);
        Typeface typeface = getTypeface(this.getContext(), fontName);
        if (typeface != null) {
        	this.setTypeface(typeface);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Tracked animations count as this view's drawables, so their frame updates are accepted;
        // they are drawn inside the text, so the whole view is redrawn.
        return getAnimations().contains(who) ? true : super.verifyDrawable(who);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (getAnimations().contains(drawable)) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    public void startAnimationDrawable(ImageSpan span) {
        Drawable d = span.getDrawable();
        if (d instanceof AnimationDrawable) {
            AnimationDrawable ad = (AnimationDrawable) d;
            getAnimations().add(ad);
            // The callback sends frame changes to invalidateDrawable; stop then start restarts the
            // animation from its first frame even if it was already running.
            ad.setCallback(this);
            ad.stop();
            ad.start();
        }
    }
    
    @Override
    public void setText(CharSequence text, BufferType type) {
        CharSequence chars = text;
        if (chars instanceof Spannable) {
            // ImageSpan and ClickableSpan are CharacterStyle subclasses, so only text without any
            // styling span becomes a String, which then takes the NORMAL branch without markup
            // parsing.
            if (StringUtils.getSpans(chars, CharacterStyle.class).size() == 0) {
                chars = chars.toString();
            }
        } else { 
        	// Plain text is parsed as markup; the result may or may not be Spannable.
        	chars = new MarkupBuilder(getContext()).build(chars);
        }
        setTag(null);
        if (chars instanceof Spannable) {
            // Resets the tracked list so that only this text's drawables are counted as the view's
            // own.
            getAnimations().clear();
            List<ImageSpan> spans = StringUtils.getSpans(chars, ImageSpan.class);
            for (ImageSpan span : spans) {
                startAnimationDrawable(span);
                if (span instanceof EmoticonImageSpan) {
                	setTag(LOADER_IN_PROGRESS_MARKER);
                	EmoticonImageSpan emoSpan = (EmoticonImageSpan) span;
                    EmoticonSpanLoader loader = new EmoticonSpanLoader(getContext(), emoSpan);
                    // The loader receives the full text and this view so it can update the span
                    // once the emoticon is ready.
                    loader.load(chars, this);
                }
            }
            int numClickable = StringUtils.getSpans(chars, ClickableSpan.class, URLSpan.class).size();
            if (numClickable > 0) {
                // Set only when clickable or URL spans are present; later text does not reset it.
                setMovementMethod(LinkMovementMethod.getInstance());
            }
            super.setText(chars, BufferType.SPANNABLE);
        } else {
            super.setText(chars, BufferType.NORMAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops every tracked animation but keeps the list, which the next setText clears.
        ArrayList<AnimationDrawable> animations = getAnimations();
        for (AnimationDrawable ad : animations) {
            ad.stop();
        }
    }
}
