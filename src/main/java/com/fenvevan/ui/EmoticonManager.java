/*
 * Process-wide registry mapping emoticon code strings to Emoticon definitions, filled lazily by
 * the first ensureLoaded or get call. A load picks and caches one pixel-size asset directory, then
 * reads rows from the user content provider. Only when that yields nothing does it parse the
 * bundled JSON index, keep entries whose PNG exists at the chosen size, add alternate codes, and
 * write the whole map back to the provider. The map, the loaded flag and the cached size are
 * shared by every caller of INSTANCE.
 */
package com.fenvevan.ui;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.fenvevan.R;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.markup.emoticon.Emoticon;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public enum EmoticonManager
{
    INSTANCE;
    
    private static final String DIR = "emoji/png";
    private static final String EXTENSION = ".png";
    

    public static final String CATEGORY_RECENT  = "recent";
    public static final String CATEGORY_SYMBOLS = "symbols";
    public static final String CATEGORY_OBJECTS = "objects";
    public static final String CATEGORY_PLACES  = "places";
    public static final String CATEGORY_NATURE  = "nature";
    public static final String CATEGORY_PEOPLE  = "people";
    
    /**
     * Upper bound applied to the picker item dimension before it is matched against a directory
     * size.
     */
    public static final int MAX_EMO_SIZE_PX = 108; //Max supported size

    private static final String INDEX_FILENAME = "emoji/index/png_index.json";
    
    private int mEmoSizePx = -1;

    /**
     * Keyed by the decoded character string, so the primary and alternate codes of one emoticon
     * are separate keys that share a filename.
     */
    private ConcurrentHashMap<String, Emoticon> emoticons = new ConcurrentHashMap<String, Emoticon>();
    /**
     * Set before loading begins, so later calls skip the load even when the first attempt threw
     * and left the map empty or partial.
     */
    private AtomicBoolean                      loaded    = new AtomicBoolean(false);


    /**
     * Turns U+ hex notation into characters: U+1F600 splits into an empty prefix and 1F600, which
     * gives the surrogate pair for that code point. Text without U+ is returned unchanged, and a
     * non-hex piece throws NumberFormatException to the caller.
     */
    private String decodeCodepointString(final String original)
    {
        String codepoint = original;
        final String[] codes = codepoint.split("U\\+");
        if (codes.length != 1)
        {
            final StringBuilder sb = new StringBuilder(codes[0]);
            for (int i = 1; i < codes.length; i++)
            {
                sb.append(Character.toChars(Integer.parseInt(codes[i], 16)));
            }
            codepoint = sb.toString();
        }
        return codepoint;
    }
    
    /**
     * Refills the map from the provider and returns true only when at least one row was read; a
     * failed or null query is logged and returns false.
     */
    private boolean loadFromProvider(final Context context)
    {
        boolean loaded = false;
        
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(
                    UserContract.Emoticons.CONTENT_URI,
                    Query.Emoticons.getProjection(),
                    null, null, null);
            
            if (cursor.moveToFirst())
            {
                // Cleared only once a first row exists, so an empty provider never wipes emoticons
                // already in memory.
                emoticons.clear();
                do
                {
                    Emoticon emo = new Emoticon(cursor);
                    emoticons.put(emo.getCode(), emo);
                }
                while (cursor.moveToNext());
                
                loaded = true;
            }
        }
        catch (Exception e)
        {
            LogUtils.e(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        return loaded;
    }
    
    /**
     * Makes the given map the provider's full contents: the first operation deletes every row,
     * then one insert per emoticon follows, all applied in one batch and then reloaded.
     */
    private void storeToProvider(final Context context, final Map<String, Emoticon> emoticons)
    {
        try
        {
            final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder b;
    
            batch.add(ContentProviderOperation.newDelete(UserContract.Emoticons.CONTENT_URI).build());
            
            for (Emoticon emo : emoticons.values())
            {
                b = ContentProviderOperation.newInsert(UserContract.Emoticons.CONTENT_URI);
    
                b.withValue("code",            emo.getCode());
                b.withValue("name",            emo.getName());
                b.withValue("filename",        emo.getFilename());
                b.withValue("type",            emo.getType());
                b.withValue("position",        emo.getPosition());
                b.withValue("category",        emo.getCategory());
                b.withValue("frame_count_w",   emo.getFrameCountW());
                b.withValue("frame_count_h",   emo.getFrameCountH());
                b.withValue("frame_time",      emo.getFrameTime());
    
                batch.add(b.build());
            }
            
            context.getContentResolver().applyBatch("com.fenvevan.android.user", batch);
            
            loadFromProvider(context);
        }
        catch (Exception e)
        {
            LogUtils.e("Unable to persist emoticon definitions");
        }
    }
    
    /**
     * Synchronized around the compare-and-set, so concurrent first callers wait until the one load
     * finishes instead of reading a half-filled map.
     */
    public synchronized void ensureLoaded(final Context context)
    {
        try
        {
            if (this.loaded.compareAndSet(false, true))
            {
                getEmoSize(context); //Determine emoSize
                
                if (!loadFromProvider(context))
                {
                    final AssetManager assets = context.getAssets();
    
                    // A missing index file throws here, and the outer catch abandons the load.
                    final InputStream is = assets.open(INDEX_FILENAME);
                    
                    HashSet<String> emoFiles = new HashSet<String>();
                    final String dirSuffix = getDir(context);
                    String[] files = assets.list(dirSuffix);
                    if (files != null)
                    {
                        for (String file : files)
                        {
                            emoFiles.add(file);
                        }
                    }
    
                    final byte[] data = FileUtils.readFullyQuietly(is);
                    JSONArray emos;
                    // If the index cannot be read, nothing is parsed, but the empty map is still
                    // stored, which clears the provider.
                    if (data != null)
                    {
                        emos = new JSONArray(new String(data, "UTF-8"));
                        for (int i = 0; i < emos.length(); i++)
                        {
                            JSONObject emo = emos.getJSONObject(i);
    
                            String code = emo.getString("code");
                            String filename = emo.optString("filename");
                            // Without an explicit filename the code itself is used: U+1F600
                            // becomes 1F600, so 1F600.png must exist in the size directory.
                            if (TextUtils.isEmpty(filename))
                            {
                                filename = code.replace("U+", "");
                            }
    
                            if (emoFiles.contains(filename + EXTENSION))
                            {
                                Emoticon emoM = new Emoticon(decodeCodepointString(code),
                                        emo.getString("name"),
                                        emo.optInt("idx", -1),
                                        filename);
    
                                String category = emo.optString("category");
                                boolean showInPicker = emo.optBoolean("picker", false);
                                // A category is assigned only to entries flagged picker true;
                                // other entries can still be looked up by code.
                                if (category != null && showInPicker)
                                {
                                    emoM.setCategory(category);
                                }
    
                                emoticons.put(emoM.getCode(), emoM);
    
                                // Each alternate code becomes its own entry with the same name,
                                // position and image file, so different inputs render the same
                                // picture.
                                JSONArray alts = emo.optJSONArray("altcode");
                                if (alts != null)
                                {
                                    for (int j = 0; j < alts.length(); j++)
                                    {
                                        emoM = new Emoticon(decodeCodepointString(alts.getString(j)),
                                                emoM.getName(), emoM.getPosition(),
                                                filename);
                                        emoticons.put(emoM.getCode(), emoM);
                                    }
                                }
                            }
                        }
                    }
                    
                    storeToProvider(context, this.emoticons);
                    
                }
            }
        }
        catch (Exception e)
        {
            LogUtils.e("Unable to read emoticons", e);
        }
    }
    
    public final String getPath(final Context context, final String filename)
    {
        return getDir(context) + "/" + filename + EXTENSION;
    }
    
    public final String getDir(final Context context)
    {
        return DIR + "/" + String.valueOf(getEmoSize(context)) + "px";
    }
    
    /**
     * Chooses the smallest numbered directory at least as large as the requested size, or else the
     * largest one. Example: picker size 60 and directories 36px, 48px, 72px and 108px give diffs
     * -24, -12, 12 and 48, so 72 is chosen. If the listing fails, 0 is cached.
     */
    private int getEmoSize(final Context context)
    {
        if (mEmoSizePx != -1)
        {
            return mEmoSizePx;
        }
        else
        {
            final int requestedSize = Math.min(MAX_EMO_SIZE_PX, context.getResources().getDimensionPixelSize(R.dimen.emo_picker_item_size));

            int chosen = -1;
            
            final Pattern p = Pattern.compile("[^0-9]");
            int biggestDir = 0;
            int smallestDiff = Integer.MAX_VALUE;
            try
            {
                final String[] files = context.getAssets().list(DIR); 
                for (String file : files)
                {
                    // Strips every non-digit, so 72px parses to 72; names whose result is not
                    // positive are skipped.
                    int size = StringUtils.parseInt(p.matcher(file).replaceAll(""), -1); 
                    
                    if (size > 0)
                    {
                        if (size > biggestDir)
                        {
                            biggestDir = size;
                        }
                        
                        int diff = size - requestedSize;
                        if (diff >= 0) //Don't care for something smaller
                        {
                            if (diff < smallestDiff)
                            {
                                smallestDiff = diff;
                                chosen = size; //Collecting size not diff
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                //ignore, fallback to 0 will ensure no matching directory
            }
            
            if (chosen == -1)
            {
                chosen = biggestDir;
            }
            
            mEmoSizePx = chosen;
            
            return mEmoSizePx;
        }
    }
    
    public Emoticon get(final Context context, final String code)
    {
        ensureLoaded(context);
        return emoticons.get(code);
    }

    /**
     * Converts the code point to its UTF-16 string, for example 0x1F600 to a surrogate pair, so it
     * matches keys built by decodeCodepointString.
     */
    public Emoticon get(final Context context, int codePoint)
    {
        ensureLoaded(context);
        return get(context, new String(Character.toChars(codePoint)));
    }
    
    /**
     * Changes the in-memory map only; the entry is not written to the provider.
     */
    public void put(final String code,Emoticon emo)
    {
        emoticons.put(code,emo);
    }
}
