/*
 * Turns markup text or already-parsed MarkupItems into a SpannableStringBuilder and caches the
 * result under a caller-supplied key. Callers configure the builder fluently with setKey,
 * stripMarkup, and setText or setMarkupItems, then call build. When no items are set, build parses
 * the text with MarkupParser, appends each item's rendering, and stores the result under the key.
 * Field state belongs to each instance, but the LRU cache is static and shared by every builder.
 */
package com.fenvevan.markup.builder;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.fenvevan.markup.items.MarkupItem;
import com.fenvevan.markup.items.MarkupItems;
import com.fenvevan.markup.parser.MarkupParser;
import com.fenvevan.markup.utility.AppState;

import java.util.ArrayList;

public class MarkupBuilder
{

    private static final int MAX_CACHE_ITEMS = 5000;
    /**
     * LruCache counts each entry as size 1 by default, so the cache holds up to 5000 results
     * before evicting the least recently used.
     */
    private static LruCache<Object, CharSequence> cache = new LruCache<Object, CharSequence>(MAX_CACHE_ITEMS);

    private String text;
    private MarkupItems markupItems;
    private boolean stripMarkup;
    /**
     * Nothing in this class changes this flag, so every item is rendered with false.
     */
    private boolean strForChatMsg = false;
    /**
     * When null, build neither reads nor writes the cache, and isCached returns false.
     */
    private Object key;
    private Context context;

    public MarkupBuilder(Context context) {
        this.context = context;
    }

    public MarkupBuilder setKey(Object key) {
        this.key = key;
        return this;
    }

    /**
     * The flag stays set for this instance, so later builds render each item's clean text and
     * never write the cache.
     */
    public MarkupBuilder stripMarkup() {
        stripMarkup = true;
        return this;
    }

    public CharSequence build(CharSequence text) {
        // Null or empty text returns "" without calling setText, so the builder's fields are left
        // unchanged.
        return TextUtils.isEmpty(text) ? "" : build(text.toString());
    }

    public CharSequence build(String text) {
        // setText clears any previous items, so the new text is parsed instead of reusing items
        // from an earlier build.
        setText(text);
        return build();
    }

    public CharSequence build(MarkupItems markupItems) {
        setMarkupItems(markupItems);
        return build();
    }

    public CharSequence build() {
        CharSequence result = "";
        // With empty text and no items the result stays "", for example after setText("").
        if (!TextUtils.isEmpty(text) || markupItems != null) {

            // The cache is checked before parsing, so a hit under the key is returned even if the
            // current text differs. A stripMarkup build does not read the cache.
            result = stripMarkup ? null : getFromCache();
            if (result == null) {
                if (markupItems == null) {
                    MarkupParser parser = new MarkupParser(text, context);
                    // The parsed items are kept in the field, so isMessageVisible and
                    // hasLinkElement can use them after build.
                    markupItems = parser.parse();
                }
                result = getCharSequence(context);
                if (!stripMarkup) {
                    putToCache(result);
                }
            }
        }
        return result;
    }

    public MarkupBuilder setText(String text) {
        this.text = text;
        markupItems = null;
        return this;
    }

    public MarkupBuilder setMarkupItems(MarkupItems markupItems) {
        this.markupItems = markupItems;
        return this;
    }

    /**
     * True only when a key is set and its entry is still in the shared cache.
     */
    public boolean isCached() {
        return getFromCache() != null;
    }

    private CharSequence getFromCache() {
        return key == null ? null : cache.get(key);
    }

    private void putToCache(CharSequence result) {
        if (key != null) {
            cache.put(key, result);
        }
    }

    public boolean isMessageVisible() {
        // Before build parses the text, items are null and this returns false.
        return markupItems == null ? false : markupItems.isVisible();
    }

    public boolean hasLinkElement() {
        boolean linkPresent = false;
        if (markupItems != null) {
            // A null or empty item list leaves the result false.
            if (markupItems.items != null && markupItems.items.size() != 0) {
                for (MarkupItem markupItem : markupItems.items) {
                    // type 6 is a link item
                    if (markupItem.getType() == 6) {
                        linkPresent = true;
                        break;
                    }
                }
            }
        }
        return linkPresent;
    }

    private SpannableStringBuilder getCharSequence(Context context) {
        return getCharSequence(context, null);
    }

    /**
     * Every call path here passes a null appState. Items that produce null are skipped rather than
     * appended.
     */
    private SpannableStringBuilder getCharSequence(Context context, AppState appState) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (markupItems != null) {
            for (MarkupItem markupItem : markupItems.items) {
                CharSequence charSequence;
                if (stripMarkup) {
                    charSequence = markupItem.getCleanText();
                } else {
                    charSequence = markupItem.getCharSequence(context, strForChatMsg, appState);
                }
                if (charSequence != null) {
                    spannableStringBuilder.append(charSequence);
                }
            }
        }

        return spannableStringBuilder;
    }

    private ArrayList<MarkupItem> getMarkupItems() {
        return markupItems == null ? null : markupItems.items;
    }
}
