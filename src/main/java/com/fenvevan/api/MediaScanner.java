/*
 * Hands one file's path to the platform media scanner from the constructor and returns at once; a
 * runtime failure is only logged, and no result or connection is kept.
 */
package com.fenvevan.api;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.fenvevan.util.LogUtils;

/** Asks the platform's media scanner to index one file; fire and forget. */
public class MediaScanner {

    public MediaScanner(Context context, Uri uri) {
        // The path is what gets scanned, so a uri without one is skipped.
        if (context == null || uri == null || uri.getPath() == null) {
            return;
        }
        try {
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{uri.getPath()}, null, null);
        } catch (RuntimeException e) {
            LogUtils.w("Media scan failed for " + uri, e);
        }
    }
}
