/*
 * Tracks image strips per contact in the shared ImageCache and batches requests for strips that
 * are missing or stale. areAllImageStripsAvailable clears a static request buffer, lets
 * getImageStrip append one request line for each strip that is absent or not yet confirmed latest,
 * then sends the whole buffer in one message. Keys being fetched go into a pending set so they are
 * not asked for twice. saveImageStrip removes the key when a reply arrives and either stores the
 * new strip or marks the cached one current. getFrame cuts single frames out of a cached strip and
 * caches them in memory as PNG.
 */
package com.fenvevan.markup.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.fenvevan.markup.items.ImageStripItem;
import com.fenvevan.markup.items.TableItem;
import com.fenvevan.util.BitmapUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.cache.CacheableImage;
import com.fenvevan.util.cache.ImageCache;
import com.fenvevan.util.cache.ImageLoader;

import java.util.HashSet;
import java.util.Set;

public class ImageStripManager
{
    private static final int NOT_MODIFIED = 304;
    private static final String CACHE_KEY_PREFIX = "is_";
    /**
     * Request lines accumulate here across getImageStrip calls; areAllImageStripsAvailable empties
     * it before a scan and sends what that scan added.
     */
    private static String isRequests = "";
    private static HashSet<String> pendingRequests = new HashSet<String>();
    
    public static boolean areAllImageStripsAvailable(Context context, String contactAddress, AppControl control, Set<String> imageStrips)
    {
        boolean ret = true;
        isRequests = "";
        
        if (imageStrips != null)
        {
            for (String is : imageStrips)
            {
                // Using &= rather than && keeps every strip looked up, so a request line is built
                // for each missing strip even after the result is already false.
                ret &= ImageStripManager.getImageStrip(context, contactAddress, is, true) != null;
            }
        }
        
        if (!TextUtils.isEmpty(isRequests))
        {
            control.sendMessage(contactAddress, isRequests, 0x11, 0L);
        }
        
        return ret;
    }
    
    
    public static Bitmap getFrame(Context context, String contactAddress, TableItem.Frame frame)
    {
        ImageCache cache = ImageCache.with(context);
        String key = ImageStripManager.buildFrameKey(contactAddress, frame);
        Bitmap frameBmp = cache.getFromMemory(key).getBitmap();
        
        // If we could not find the frame bitmap then create it
        if (frameBmp == null)
        {
            try
            {
                ImageStripItem is = ImageStripManager.getImageStrip(context, contactAddress, frame.imageStripName, false);
                
                if (is != null)
                {
                    Bitmap bmp = is.getBitmap();
                    
                    if (bmp != null)
                    {
                        // Frames sit side by side: with fw 32 and frameNumber 3 the crop starts at
                        // x 96 and takes fw by fh pixels.
                        frameBmp = Bitmap.createBitmap(bmp, is.fw * frame.frameNumber, 0, is.fw, is.fh);
                        
                        // Save frame as PNG so that it can be re-used
                        cache.putToMemory(key, BitmapUtils.encodeAsPng(frameBmp), 1);
                    }
                }
            }
            catch (Exception ex)
            {
                LogUtils.e("Could not created image strip frame", ex);
            }
        }
        
        return frameBmp;
    }
    
    private static String buildKey(String contactAddress, String isName)
    {
        return ImageLoader.safeKey(CACHE_KEY_PREFIX + contactAddress + "_" + isName);
    }
    
    private static String buildFrameKey(String contactAddress, TableItem.Frame frame)
    {
        // The frame number is appended directly, so strip key k gives frame keys k0, k1 and so on.
        return ImageStripManager.buildKey(contactAddress, frame.imageStripName) + frame.frameNumber;
    }
    
    public static ImageStripItem getImageStrip(Context context, String contactAddress, String isName, boolean buildRequests)
    {
        String key = ImageStripManager.buildKey(contactAddress, isName);
        ImageStripItem ret = null;
        
        // If we are busy requesting image strip don't request it again
        if (pendingRequests.contains(key))
        {
            // Returns null while a request is outstanding, even if an older copy is cached.
            return ret;
        }
        
        boolean isRequestsUpdated = false;
        CacheableImage img = ImageCache.with(context).get(ImageStripManager.buildKey(contactAddress, isName));
        
        ret = (ImageStripItem) img.getData();
        
        if (ret == null && buildRequests)
        {
            // res=0 asks for the whole strip when nothing is cached; the stale case below sends
            // the cached validator instead, so the reply can come back as NOT_MODIFIED.
            isRequests += "type=gis|nm=" + isName + "|res=0|err=0\n";
            isRequestsUpdated = true;
        }
        
        if(ret != null && !ret.gotLatest && buildRequests)
        {
            isRequests += "\ntype=gis|nm=" + isName + "|res=" + ret.getValidator() + "|err=0\n";
            isRequestsUpdated = true;
        }
        
        // If we are going to send an image strip request then add to the pending list
        if (isRequestsUpdated)
        {
            pendingRequests.add(key);
        }
        
        return ret;
    }
    
    public static void saveImageStrip(Context context, String address, ImageStripItem is)
    {
        String key = ImageStripManager.buildKey(address, is.nm);
        
        // Remove from the pending list
        pendingRequests.remove(key);
        
        // The image strip has not been modified
        if (is.err == NOT_MODIFIED)
        {
            // Get the current version of the image strip
            ImageStripItem tmp = (ImageStripItem) ImageCache.with(context).get(key).getData();
            
            // If we have it then state that we got the latest version
            if (tmp != null)
            {
                // A NOT_MODIFIED reply carries no image, so only the cached copy's flag changes.
                tmp.gotLatest = true;
            }
        }
        else
        {
            // Save the new image strip
            is.gotLatest = true;
            // Replaces whatever was cached under the key, and gotLatest stops getImageStrip from
            // requesting it again.
            ImageCache.with(context).put(key, is);
        }
    }
}
