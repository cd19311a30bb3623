/*
 * Represents one emoticon as stored in the emoticons table: its code, name, asset filename,
 * category, type and position. It also holds the layout of its image as a grid of frames with a
 * frame time. Built-in emoticons load their bitmap from the app's assets at a path resolved by
 * EmoticonManager. The network load only runs that asset load in a thread-pool task. Subclasses
 * override the load methods, padding and importCacheableData to supply images from elsewhere, and
 * the database id read from the cursor gates updateLastUsed.
 */
package com.fenvevan.markup.emoticon;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.EmoticonManager;
import com.fenvevan.util.BitmapUtils;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.ThreadPool;
import com.fenvevan.util.cache.Cacheable;
import com.fenvevan.util.cache.EmoticonLoader;

import java.io.InputStream;

public class Emoticon {

    public interface Type {
        int NORMAL = 1;

        int CUSTOM = 2;
    }

    public interface OnLoadedListener {
        void onLoaded(Emoticon obj, Bitmap bitmap);
    }

    /**
     * Columns and rows of frames in the image; their product is the frame count, and more than one
     * frame means the emoticon is animated.
     */
    protected int frameCountW = 1;

    protected int frameCountH = 1;

    private static final int DEFAULT_FRAME_TIME = 100;

    /**
     * Keeps DEFAULT_FRAME_TIME unless it is set from the database or from imported metadata.
     */
    protected int frameTime = DEFAULT_FRAME_TIME;

    protected String code;

    protected String name;

    protected String filename;

    protected String category;

    protected int type = Type.NORMAL;

    // Database parameters
    private long id;

    /**
     * Marks an emoticon whose position is not known, as with the three-argument constructor.
     */
    private static final int UNKNOWN_IDX = -1;

    private int position;

    public Emoticon(String code, String name, int position, String filename) {
        this.code = code;
        this.name = name;
        this.position = position;
        this.filename = filename;
    }

    public Emoticon(String code, String name, String filename) {
        this(code, name, UNKNOWN_IDX, filename);
    }

    /**
     * Reads columns through the Query.Emoticons accessors; the id is read at the ID column's
     * ordinal, so the cursor's column order must follow that enum's order.
     */
    public Emoticon(Cursor cursor) {
        this(
                Query.Emoticons.CODE.getString(cursor),
                Query.Emoticons.NAME.getString(cursor),
                Query.Emoticons.POSITION.getInt(cursor),
                Query.Emoticons.FILENAME.getString(cursor)
        );
        setCategory(Query.Emoticons.CATEGORY.getString(cursor));
        setType(Query.Emoticons.TYPE.getInt(cursor));
        setCategory(Query.Emoticons.CATEGORY.getString(cursor));
        setFrameCountW(Query.Emoticons.FRAME_COUNT_W.getInt(cursor));
        setFrameCountH(Query.Emoticons.FRAME_COUNT_H.getInt(cursor));
        setFrameTime(Query.Emoticons.FRAME_TIME.getInt(cursor));
        this.id = cursor.getLong(Query.Emoticons.ID.ordinal());
    }

    public boolean isAnimated() {
        // Example: a 3×2 grid is 6 frames and animated, while 1×1 is a single still frame.
        return (frameCountW * frameCountH) > 1;
    }

    public int getFrameCount() {
        return getFrameCountW() * getFrameCountH();
    }

    public int getFrameCountW() {
        return frameCountW;
    }

    public void setFrameCountW(int count) {
        this.frameCountW = count;
    }

    public int getFrameCountH() {
        return frameCountH;
    }

    public void setFrameCountH(int count) {
        this.frameCountH = count;
    }

    public int getFrameTime() {
        return frameTime;
    }

    public void setFrameTime(int time) {
        this.frameTime = time;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }

    public String makeKey(int height) {
        return EmoticonLoader.makeKey(filename, height);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Bitmap loadFromDisk(Context context) {
        EmoticonManager.INSTANCE.ensureLoaded(context);
        // Load from disk on this thread
        AssetManager assets = context.getAssets();
        InputStream is = null;
        try {

            is = assets.open(EmoticonManager.INSTANCE.getPath(context, filename));
            if (is == null) {
                return null;
            }

            // Any exception from opening or decoding is logged and the method returns null; the
            // stream is closed in the finally block either way.
            return BitmapUtils.decode(is);
        } catch (Exception e) {
            LogUtils.e("Unable to open emoticon: filename=" + filename, e);
        } finally {
            FileUtils.closeQuietly(is);
        }

        return null;
    }

    public void loadFromNetwork(final Context context, final OnLoadedListener listener) {
        // Load from disk on background thread
        ThreadPool.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                // The listener is called from the submitted task and gets null when the asset load
                // fails.
                listener.onLoaded(Emoticon.this, loadFromDisk(context));
            }
        });
    }

    /**
     * Built-in emoticons add no padding; CustomEmoticon returns a dimension resource instead.
     */
    public int getPadding(Context context) {
        return 0;
    }

    // import metadata from cacheable
    public void importCacheableData(Cacheable data) {
    }

    /**
     * @return The Emoticon's ID in the database.
     */
    public long getId() {
        return id;
    }

    /**
     * Set the Emoticon's ID in the database
     *
     * @param id The ID to store
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Update the timestamp of the last time this emoticon was used
     *
     * @param context The Context to perform database operation.
     */
    public void updateLastUsed(Context context) {
        // Only emoticons with a positive id, read from the database or given by setId, are
        // updated; the default id of 0 skips the write.
        if (getId() > 0) {
            ContentValues values = new ContentValues();
            // The value stored is the current wall-clock time in milliseconds.
            values.put("last_used", System.currentTimeMillis());
            context.getContentResolver().update(UserContract.Emoticons.uriById(getId()), values, null, null);
        }
    }
}
