/*
 * Loads emoticons whose images come from the server and are cached on disk, rather than shipped as
 * assets. A lookup first tries the disk image cache under a key built from the filename and the
 * picker item height. On a hit, the cached metadata replaces the frame grid and timing.
 * loadFromNetwork requests the image using the current account's resource address, writes the
 * bytes to the disk cache under that same key and hands the decoded bitmap to the listener.
 */
package com.fenvevan.markup.emoticon;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.fenvevan.R;
import com.fenvevan.client.http.packet.GenericResponse;
import com.fenvevan.client.http.packet.emoticon.GetEmoticonRequest;
import com.fenvevan.client.http.packet.emoticon.GetEmoticonResponse;
import com.fenvevan.comms.http.HttpCallback;
import com.fenvevan.comms.http.HttpConnection;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.cache.Cacheable;
import com.fenvevan.util.cache.CacheableCreator;
import com.fenvevan.util.cache.CustomEmoticonData;
import com.fenvevan.util.cache.EmoticonLoader;
import com.fenvevan.util.cache.ImageCache;

public class CustomEmoticon extends Emoticon {

    /**
     * Both the disk lookup and the network store prepend this, so they read and write the same
     * key.
     */
    private static final String KEY_PREFIX = "orig_";

    public CustomEmoticon() {
        this("", "", "");
    }

    /**
     * The long code is passed to the superclass as the name.
     */
    public CustomEmoticon(String shortcut, String longcode, String filename) {
        super(shortcut, longcode, filename);
    }

    // import metadata from cacheable
    @Override
    public void importCacheableData(Cacheable data) {
        // Cacheable types other than CustomEmoticonData are ignored and leave the current values
        // unchanged.
        if (data instanceof CustomEmoticonData) {
            CustomEmoticonData cEmoData = (CustomEmoticonData) data;

            this.code = cEmoData.getShortCut();
            // The filename is set to the shortcut, so later cache keys, which are built from
            // getFilename, use the shortcut.
            this.filename = this.code;

            frameCountW = cEmoData.getFrameCountW();
            frameCountH = cEmoData.getFrameCountH();
            frameTime = cEmoData.getFrameTime();
        }
    }

    @Override
    public int getPadding(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.emo_padding);
    }

    // Loads the bitmap from disk, if it exists
    @Override
    public Bitmap loadFromDisk(Context context) {
        Bitmap bitmap = null;

        // Normal sized image to display on screen
        Resources resources = context.getResources();
        int height = resources.getDimensionPixelSize(R.dimen.emo_picker_item_size);

        // Check if exists
        String key = KEY_PREFIX + EmoticonLoader.makeKey(getFilename(), height);
        CustomEmoticonData data = (CustomEmoticonData) ImageCache.with(context)
                .getFromDisk(key);

        // A miss returns null without touching the emoticon's metadata.
        if (data != null) {
            // Set meta data to associated Custom Emoticon object
            importCacheableData(data);

            bitmap = data.getBitmap();
        }
        return bitmap;
    }

    // Requests the image from the server and caches it on disk
    @Override
    public void loadFromNetwork(final Context context, final OnLoadedListener listener) {
        Resources resources = context.getResources();
        int height = resources.getDimensionPixelSize(R.dimen.emo_picker_item_size);

        final String key = KEY_PREFIX + EmoticonLoader.makeKey(getFilename(), height);

        /* Loading info used for image request */
        try {
            // The address comes from the activation configuration ("resurl"), stored on the account.
            Cursor account = context.getContentResolver().query(UserContract.CurrentAccount.CONTENT_USER_URI,
                    Query.CurrentAccount.getProjection(), null, null, null);
            // With no account row the address is null, and the request is still built with it.
            String resUrl = account != null && account.moveToFirst() ? Query.CurrentAccount.RES_URL.getString(account) : null;
            // The cursor is closed before the request is queued, and only when the query returned
            // one.
            if (account != null) {
                account.close();
            }
            GetEmoticonRequest req = new GetEmoticonRequest(resUrl, height, code);

            GetEmoticonResponse emoResponse = new GetEmoticonResponse();
            HttpConnection.getInstance().addRequest(req, emoResponse, new HttpCallback() {
                public void httpCallback(GenericResponse response) {
                    GetEmoticonResponse emoResponse = (GetEmoticonResponse) response;
                    byte[] imgData = emoResponse.getData();

                    // Stored under the same key that loadFromDisk reads, so the next disk lookup
                    // finds this image.
                    ImageCache.with(context).putToDisk(key, imgData, 3);
                    Cacheable data = CacheableCreator.create(imgData, 3);

                    importCacheableData(data);
                    // The listener receives this emoticon with the new metadata already imported.
                    listener.onLoaded(CustomEmoticon.this, data.getBitmap());
                }

            }, false);
        } catch (Exception e) {
            // If anything fails before the request is queued, the error is only logged and the
            // listener is not called.
            LogUtils.e("GetEmoticonRequest Exception", e);
        }
    }

}
