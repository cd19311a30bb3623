/*
 * Marks a run of text as a YouTube link, drawn underlined in the paint's link colour. The span
 * keeps its URL alongside a YoutubeItem that supplies the video id.
 */
package com.fenvevan.markup.spans;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import com.fenvevan.markup.items.YoutubeItem;

public class YoutubeSpan extends CharacterStyle implements ParcelableSpan {

    public static final int URL_SPAN = 11;
    private final String mURL;
    private YoutubeItem mYoutubeItem;

    public YoutubeSpan(String url, YoutubeItem youtubeItem) {
        mYoutubeItem = youtubeItem;
        mURL = url;
    }

    /**
     * Constructor used when unparcelling a YoutubeSpan object.
     *
     * @param src the parcel holding the URL
     */
    public YoutubeSpan(Parcel src, YoutubeItem youtubeItem) {
        // Only the URL travels in the parcel, because writeToParcel writes just that one string,
        // so the caller must pass the YoutubeItem back in here.
        mYoutubeItem = youtubeItem;
        mURL = src.readString();
    }

    /**
     * Returns the fixed value 11 held in URL_SPAN.
     */
    public int getSpanTypeId() {
        return URL_SPAN;
    }

    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    /**
     * Delegates to the item; the span itself never stores the id.
     */
    public String getVideoId() {
        return mYoutubeItem.getVideoId();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mURL);
    }

    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }

    public String getURL() {
        return mURL;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(true);
    }
}
