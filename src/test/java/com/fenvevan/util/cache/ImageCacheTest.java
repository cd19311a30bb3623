/*
 * Loads a red 40x20 PNG from the cache folder into an ImageView through the URI image loader, then
 * polls the main looper until the bitmap appears. One test closes the cache, deletes the source
 * and reads the same key back from disk. The other loads the picture at two target sizes and
 * checks that each view gets a bitmap fitted to its own size.
 */
package com.fenvevan.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Job 4: an image loaded through the image loader is kept in the memory and disk caches and comes
 * back from each.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    private static void assertImage(Bitmap bitmap) {
        assertNotNull(bitmap);
        assertEquals(40, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
    }

    /** The shown bitmap; a loaded image fades in over the loading one. */
    private static Bitmap shown(ImageView view) {
        Drawable d = view.getDrawable();
        if (d instanceof TransitionDrawable) {
            // Layer 1 of the transition is the image being faded in; layer 0 is the one shown
            // while loading.
            d = ((TransitionDrawable) d).getDrawable(1);
        }
        // Returns null while nothing, or a drawable that is not a bitmap, is shown, which keeps
        // the polling loops going.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** A red 40x20 PNG in the cache folder. */
    private static File redPicture(Context context, String name) throws Exception {
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        File file = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument has no effect and the decoded pixels stay red.
        source.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void loadedBitmapComesBackFromMemoryAndDisk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = redPicture(context, "photo.png");

        ImageView view = new ImageView(context);
        UriImageLoader loader = new UriImageLoader(context, view);
        loader.load(Uri.fromFile(file), 40, 20);
        // Up to 200 rounds of 20 ms. Each idle runs whatever the loader has posted to the main
        // thread.
        for (int i = 0; i < 200 && shown(view) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertImage(shown(view));
        String key = loader.getKey();
        // The key the loader used must find a loaded entry in the memory cache.
        assertTrue(ImageCache.with(context).getFromMemory(key).isLoaded());

        // A fresh cache, as after a restart, and no source file: the disk cache has it.
        ImageCache.with(context).close();
        assertTrue(file.delete());
        // The source file is gone, so a 40x20 result can only come from the disk cache.
        assertImage(ImageCache.with(context).getBitmap(key));
    }

    @Test
    public void aPictureShownAtTwoSizesIsFittedToEach() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = redPicture(context, "picture.png");

        ImageView tall = new ImageView(context);
        new UriImageLoader(context, tall).load(Uri.fromFile(file), 12, 345);
        ImageView wide = new ImageView(context);
        for (int i = 0; i < 200 && shown(tall) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The wide load starts only after the tall one is shown, so the first result is already
        // cached when the second load asks for it.
        new UriImageLoader(context, wide).load(Uri.fromFile(file), 123, 45);
        for (int i = 0; i < 200 && shown(wide) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(12, shown(tall).getWidth());
        assertEquals(123, shown(wide).getWidth());
        // A 123x45 bitmap does not keep the source's 2:1 shape, so the wide view's own size, not
        // the cached tall result, must decide it.
        assertEquals(45, shown(wide).getHeight());
    }
}
