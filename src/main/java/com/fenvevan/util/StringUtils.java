/*
 * Static helpers with no shared state besides the compiled PLACEHOLDER pattern: number parsing
 * with a fallback, MD5 hashing, ImageSpan creation and swapping, template filling and token
 * replacement, date text and MIME lookup. Both format and replace copy their input into a
 * SpannableStringBuilder, so spans carried by the template, text or arguments survive in the
 * returned CharSequence.
 */
package com.fenvevan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.webkit.MimeTypeMap;

import com.fenvevan.client.utils.StringUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    /** Placeholders of a format template: %s, %1$s or ^1. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?s|\\^(\\d)");

    private StringUtils() {
    }

    /**
     * Whitespace is trimmed first, so " 42 " gives 42. Null, empty or non-numeric text, or a value
     * beyond int range, returns fallback instead of throwing.
     */
    public static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static long parseLong(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Lower-case hex MD5 of the text; fit for a cache key. */
    public static String getHash(String s) {
        try {
            // String.valueOf makes a null input hash as the text null rather than throwing.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff, so
                // each byte gives exactly two digits and the result is 32 characters.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // The checked exceptions of getInstance and getBytes are rethrown unchecked, so
            // callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** Bytes a string's characters take in memory; 0 for null. */
    public static int byteCount(String s) {
        // Counts two bytes per UTF-16 char, so "abc" gives 6.
        return s == null ? 0 : s.length() * 2;
    }

    public static ImageSpan createSpan(Context context, Bitmap bitmap) {
        return createSpan(context, new BitmapDrawable(context.getResources(), bitmap));
    }

    public static ImageSpan createSpan(Context context, Drawable drawable) {
        // ImageSpan sizes itself from the drawable's bounds, so empty bounds are first set to the
        // intrinsic size; bounds the caller already set are kept.
        if (drawable.getBounds().isEmpty()) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
    }

    /** Puts newSpan where oldSpan stands in text, when text carries oldSpan. */
    public static void replaceSpan(CharSequence text, Object oldSpan, Object newSpan) {
        if (!(text instanceof Spannable)) {
            return;
        }
        Spannable sp = (Spannable) text;
        int start = sp.getSpanStart(oldSpan);
        // getSpanStart returns -1 when oldSpan is not attached to the text, and then nothing
        // changes.
        if (start < 0) {
            return;
        }
        int end = sp.getSpanEnd(oldSpan);
        // Start, end and flags are read before removeSpan, since the span's position cannot be
        // read once it is detached.
        int flags = sp.getSpanFlags(oldSpan);
        sp.removeSpan(oldSpan);
        sp.setSpan(newSpan, start, end, flags);
    }

    public static <T> List<T> getSpans(CharSequence text, Class<T> type) {
        if (!(text instanceof Spanned)) {
            // Plain text yields an empty mutable list rather than null.
            return new ArrayList<T>();
        }
        return new ArrayList<T>(Arrays.asList(((Spanned) text).getSpans(0, text.length(), type)));
    }

    /** All spans of any of the types, each once. */
    public static List<?> getSpans(CharSequence text, Class<?>... types) {
        List<Object> result = new ArrayList<Object>();
        for (Class<?> type : types) {
            for (Object span : getSpans(text, type)) {
                // contains uses equals, so a span that is an instance of more than one listed type
                // is added only once.
                if (!result.contains(span)) {
                    result.add(span);
                }
            }
        }
        return result;
    }

    /**
     * Fills the template's placeholders (%s in turn, %N$s or ^N by number) with args, keeping the
     * spans of template and args.
     */
    public static CharSequence format(CharSequence template, CharSequence... args) {
        SpannableStringBuilder sb = new SpannableStringBuilder(template);
        Matcher m = PLACEHOLDER.matcher(template);
        List<int[]> found = new ArrayList<int[]>();
        int next = 0;
        while (m.find()) {
            String n = m.group(1) != null ? m.group(1) : m.group(2);
            // Numbered placeholders are one-based; plain %s takes the next unnumbered slot. In "%s
            // and %s and ^1" the indexes are 0, 1, 0. %0$s or ^0 gives -1.
            int idx = n != null ? Integer.parseInt(n) - 1 : next++;
            found.add(new int[]{m.start(), m.end(), idx});
        }
        // Replacing from the last match back keeps the earlier matches' offsets valid, since each
        // replacement can change the length of the text after it.
        for (int i = found.size() - 1; i >= 0; i--) {
            int[] f = found.get(i);
            if (f[2] >= 0 && f[2] < args.length) {
                // An index outside args, including -1, leaves the placeholder in the text; a null
                // arg removes it.
                sb.replace(f[0], f[1], args[f[2]] == null ? "" : args[f[2]]);
            }
        }
        return sb;
    }

    /** Replaces every literal token in text with value, keeping spans. */
    public static CharSequence replace(CharSequence text, String token, CharSequence value) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        int at = sb.toString().indexOf(token);
        while (at >= 0) {
            sb.replace(at, at + token.length(), value);
            // The search runs on a fresh String copy after each edit and restarts past the
            // inserted value, so text inside value is never matched again.
            at = sb.toString().indexOf(token, at + value.length());
        }
        return sb;
    }

    /** The time for today's messages, else the date and time. */
    public static String formatTimeStamp(Context context, long timestamp) {
        Date date = new Date(timestamp);
        String time = DateFormat.getTimeFormat(context).format(date);
        // isToday compares against the device's current date in its time zone.
        if (DateUtils.isToday(timestamp)) {
            return time;
        }
        return DateFormat.getDateFormat(context).format(date) + " " + time;
    }

    /** "5 minutes ago" style text for a timeline post. */
    public static String formatTimelineDate(long timestamp) {
        return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** ISO yyyy-MM-dd from a year, a zero-based month (as a date picker gives) and a day. */
    public static String birthdayFormat(int year, int month, int day) {
        // The month is shifted to one-based: birthdayFormat(1990, 0, 31) gives 1990-01-31.
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    public static String url_encode(String s, int startPos) {
        return StringUtil.urlEncode(s, startPos);
    }

    /** The MIME type for the file name's extension, or application/octet-stream. */
    public static String getMimeTypeFromFilename(String filename) {
        String type = null;
        if (filename != null) {
            // Only the part after the last dot is looked up, so archive.tar.gz uses gz; a name
            // with no dot, or null, falls to the default.
            int dot = filename.lastIndexOf('.');
            if (dot >= 0) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        filename.substring(dot + 1).toLowerCase(Locale.US));
            }
        }
        return type == null ? "application/octet-stream" : type;
    }
}
