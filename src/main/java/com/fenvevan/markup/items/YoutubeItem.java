package com.fenvevan.markup.items;

import android.content.Context;
import android.text.SpannableString;

import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.spans.YoutubeSpan;
import com.fenvevan.markup.utility.AppState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Category <p> YoutubeItem is a subclass of {@link com.fenvevan.markup.items.MarkupItem} created to provide a type for
 * YouTube links.
 * </p>
 * @see MarkupItem
 */
public class YoutubeItem extends MarkupItem
{
    private String URI;
    private String videoId;


    public YoutubeItem()
    {

    }

    public String getVideoId()
    {
        return videoId;
    }

    @Override
    public int getType()
    {
        return 13;
    }

    @Override
    public String getCleanText()
    {
        return this.getText();
    }

    /**
     * URI must be non-null. youtu.be links take the id after ".be/"; others take group 3 of
     * PATTERN, the value after "v=". With no match, videoId keeps its previous value, null at
     * first.
     */
    public void setURI(String URI)
    {
        this.URI = URI;

        if (URI.contains("youtu.be"))
        {
            Matcher m = BE_PATTERN.matcher(this.URI);
            if (m.find())
            {
                videoId = m.group(1);
            }
        } else
        {
            Matcher m = PATTERN.matcher(this.URI);
            if (m.find())
            {
                videoId = m.group(3);
            }
        }
    }

    @Override
    public CharSequence getCharSequence(Context context, boolean forChat, AppState appState)
    {
        // setURI must have been called first. The span covers the whole URI.
        SpannableString text = SpannableString.valueOf(this.URI);
        text.setSpan(new YoutubeSpan(this.URI, this), 0, this.URI.length(), 0);
        return text;
    }

    /**
     * Get the URI of this markupItem
     */
    @Override
    public String getText()
    {
        return this.URI;
    }

    /**
     * @param linkColorInt determines the color of the link text
     * @return TextState holding the formatting of the getText() call
     */
    @Override
    public TextStyle getTextState(int linkColorInt)
    {
        return null;
    }

    /**
     * Group 3 is the video id read by setURI. Adding a capturing group before it shifts that
     * index.
     */
    public static final Pattern PATTERN = Pattern.compile(
            "^https?://(www\\.)?youtu(?:be\\.com/(?:embed/|)watch|\\.be/[a-zA-Z0-9-_]+)(.*v=([a-zA-Z0-9-_]+))?((&.*)+)?");

    private static final Pattern BE_PATTERN = Pattern.compile(
            "\\.be/([a-zA-Z0-9-_]+)");

}
