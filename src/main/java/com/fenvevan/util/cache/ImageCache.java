package com.fenvevan.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.jakewharton.DiskLruCache;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.MemoryUtils;
import com.fenvevan.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @goal Provides a cache for bitmaps.
 *
 */
public class ImageCache {
	/**
	 * DEBUG is always false because of the trailing "&& false", so every block guarded by it never
	 * runs.
	 */
	private static final boolean DEBUG = LogUtils.isDebug() && false;
	private static final String CACHE_DIR = "ImageCache";
	/**
	 * Each disk entry holds two values: the type as a string at IMAGE_TYPE_IDX and the encoded
	 * image bytes at IMAGE_DATA_IDX.
	 */
	private static final int VALUE_COUNT = 2;
	private static final int IMAGE_TYPE_IDX = 0;
	private static final int IMAGE_DATA_IDX = 1;
	/**
	 * DiskLruCache discards existing entries when this version changes, so bump it if the layout
	 * of an entry changes.
	 */
	private static final int APP_VERSION = 1;

	/**
	 * The disk cap is ten times the memory cache, never above 75,000,000 bytes. A 4,000,000 byte
	 * memory cache gives 40,000,000; an 8,000,000 one gives 80,000,000, capped to 75,000,000.
	 */
	private static final int DISK_CACHE_SIZE_MULTIPLIER = 10;
	private static final int MAX_DISK_CACHE_SIZE = 75000000;
	private static final boolean PUT_DISK_CACHE_ENABLED = true;

	private LruCache<String, CacheableImage> memCache;
	private DiskLruCache diskCache;

	private static ImageCache INSTANCE;
	
	/**
	 * Holds the application context rather than the caller's, so the shared instance does not keep
	 * an Activity alive.
	 */
	public static synchronized ImageCache with(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new ImageCache(context.getApplicationContext());
		}
		return INSTANCE;
	}
	
	/**
	 * Dropping INSTANCE makes the next with() build a fresh cache with a newly opened disk cache.
	 */
	public void close() {
		clearMemCache();
		closeDiskCache();
		
		INSTANCE = null;
	}

	/**
	 * close() runs first, so the disk cache is already closed when it is deleted. Delete failures
	 * are ignored.
	 */
	public void clear() {
		close();
		
		try {
			diskCache.delete();
		} catch (Exception e) {
			// Ignore
		}
	}
	
	/**
	 * Creates a new image cache
	 * @param context
	 */
	public ImageCache(Context context) {
		// The memory cache must be created first because its size sets the disk cache cap.
		int cacheSize = createMemCache(context);
		openDiskCache(context, cacheSize);
	}

	/*** Disk Cache ***/

	/**
	 * <p>Open the disk cache with a set capped size</p>
	 * @param context
	 * @param memCacheSize
	 */
	private void openDiskCache(Context context, int memCacheSize) {
		try {
			File cacheDir = getDiskCacheDir(context);
			diskCache = DiskLruCache
					.open(cacheDir, APP_VERSION, VALUE_COUNT, Math.min(MAX_DISK_CACHE_SIZE, memCacheSize * DISK_CACHE_SIZE_MULTIPLIER));
		} catch (IOException ie) {
			// On failure diskCache stays null, and the disk methods skip their work when it is
			// null.
			LogUtils.e("Unable to create disk cache", ie);
		}
	}

	/*** Mem Cache ***/

	/**
	 * <p>Initializes a fixed in memory cache size of 1/8th available memory.</p>
	 * @param context
	 * @return
	 */
	private int createMemCache(Context context) {
		// memClass 32 gives (1,000,000 * 32) / 8 = 4,000,000 bytes.
		final int memClass = MemoryUtils.getMemoryClass(context);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = (1000000 * memClass) / 8;
		if (DEBUG) {
			LogUtils.d("creating cache size of: " + cacheSize);
		}
		// Sizes are counted in bytes, so the maximum size is a byte budget.
		memCache = new LruCache<String, CacheableImage>(cacheSize) {
			@Override
			protected int sizeOf(String key, CacheableImage image) {
				return image.getByteCount();
			}

			// Supplies an empty entry for a missing key. get, putToMemory and cancel use
			// getFromMemory's result without a null check and rely on this.
			@Override
			protected CacheableImage create(String key) {
				return new CacheableImage();
			}			
		};

		return cacheSize;
	}

	public void clearMemCache() {
		memCache.evictAll();
	}

	/*** Cache ***/

	private void closeDiskCache() {
		try {
			diskCache.close();
		} catch (Exception e) {
			LogUtils.e("Unable to close disk cache", e);
		}
	}

	/**
	 * ("Photo-1", 64) gives "photo_1_64". An empty or null key gives null.
	 */
	public static String getKey(String key, int size) {
		return TextUtils.isEmpty(key) ? null : key.toLowerCase().replace('-', '_') + "_" + size;
	}

	public Bitmap getBitmap(String key) {
		CacheableImage img = get(key);
		return img != null ? img.getBitmap() : null;
	}	
	
	/**
	 * Returns null only for an empty key. Otherwise it returns the memory entry, filled from disk
	 * if it was not loaded, or still empty if neither cache has it.
	 */
	public CacheableImage get(String key) {
		CacheableImage img = null;
		if (!TextUtils.isEmpty(key)) {
			img = getFromMemory(key);
			if (!img.isLoaded()) {				
				Cacheable data = getFromDisk(key);
				if (data != null) {
					updateImageData(img, key, data);
				}
			}
		}
		return img;
	}

	/**
	 * Loads the provided image bytes to cache for the given key. 
	 * @param key - The unique identifier for the image.
	 * @param bytes - The image data.
	 * @param cacheableType the cacheable type this data represents 
	 * @return
	 */
	public CacheableImage put(String key, byte[] bytes, int cacheableType) {
		CacheableImage image;
		// Nothing is stored when the key is empty or bytes is null.
		if (TextUtils.isEmpty(key) || bytes == null) {
			image = null;
		} else {
			// Memory is updated first so the returned entry is usable even if the disk write
			// fails.
			image = putToMemory(key, bytes, cacheableType);
			putToDisk(key, bytes, cacheableType);	
		}
		return image;	    
	}
	
	public void remove(String key) {
		if (!TextUtils.isEmpty(key)) { 
			removeFromMemory(key);
			removeFromDisk(key);
		}
	}

	/**
	 * Loads the provided image bytes to cache for the given key. 
	 * @param key - The unique identifier for the image.
	 * @param data
	 * @return
	 */
	public CacheableImage put(String key, Cacheable data) {
		return data == null ? null : put(key, data.encode(), data.getCacheableType()); 
	}

	public final CacheableImage getFromMemory(String key) {
		return memCache.get(key);
	}	

	public void putToMemoryFailed(String key) {
		putToMemoryWithState(key, DownloadState.FAILED);
	}

	/**
	 * Sets only the state; the entry stays in memory and nothing is written to disk.
	 */
	public CacheableImage putToMemoryWithState(String key, DownloadState state) {
		CacheableImage img = putToMemory(key, null, 0);
		img.setState(state);
		if (DEBUG) {
			LogUtils.d("set to " + state + "key=" + key);
		}
		return img;
	}

	/**
	 * The cache's byte total is adjusted by the change, e.g. an empty entry taking 40,000 bytes of
	 * data adds 40,000. Locking memCache keeps the data change and the size update together.
	 */
	private void updateImageData(CacheableImage img, String key, Cacheable data) {
		synchronized (memCache) {
			int sizeBefore = img.getByteCount();
			img.setData(data);
			int sizeAfter = img.getByteCount();
			memCache.updateSize(key, img, sizeAfter - sizeBefore);			
		}
	}

	public CacheableImage putToMemory(String key, byte[] bytes, int type) {
		return putToMemory(key, CacheableCreator.create(bytes, type));	
	}

	/**
	 * Puts the  bytes into the memory cache.
	 * @param key
	 * @param data
	 * @return
	 */
	public CacheableImage putToMemory(String key, Cacheable data) {
		CacheableImage img = getFromMemory(key);
		if (data != null) {
			updateImageData(img, key, data);
		}

		return img;
	}

	/**
	 * With a 4,000,000 byte maximum and 500,000 required, the cache is trimmed to 3,500,000.
	 */
	public void trimFromMemory(int bytesRequired) {
		memCache.trimToSize(memCache.maxSize() - bytesRequired);
	}

	private final CacheableImage removeFromMemory(String key) {
		return memCache.remove(key); 
	}

	/**
	 * Gets the bytes from disk that represent the image with the given key if they exist.
	 * @param key
	 * @return
	 */
	public Cacheable getFromDisk(String key) {
		Cacheable cacheable = null;
		InputStream is = null;
		DiskLruCache.Snapshot snapshot = null;
		if (diskCache != null && key != null) {
			try {
				snapshot = diskCache.get(key);
				if (snapshot != null) {
					// The type was written as a decimal string by putToDisk.
					int type = StringUtils.parseInt(snapshot.getString(IMAGE_TYPE_IDX), 1);
					is = snapshot.getInputStream(IMAGE_DATA_IDX);
					cacheable = CacheableCreator.create(is, type);
				}
			} catch (Exception e) {
				LogUtils.e("Could not load image with key='" + key + "' from disk cache", e);
				cacheable = null;
			} finally {
				// Both are closed even after an error. Any error returns null, which get() treats
				// as a miss.
				FileUtils.closeQuietly(is);
				FileUtils.closeQuietly(snapshot);
			}
		} 
		return cacheable;
	}

	/**
	 * Caches the given bytes in the disk cache using the provided key.
	 * @param key
	 * @param bytes
	 */
	public void putToDisk(String key, byte[] bytes, int cacheableType) {
		if (PUT_DISK_CACHE_ENABLED && diskCache != null) {
			DiskLruCache.Editor edit = null;
			OutputStream os = null;
			try {
				// edit() returns null while another edit of the same key is open, and the write is
				// skipped.
				edit = diskCache.edit(key);
				if (edit != null) {
					edit.set(IMAGE_TYPE_IDX, String.valueOf(cacheableType));
					os =  edit.newOutputStream(IMAGE_DATA_IDX);
					os.write(bytes);
					edit.commit();
					os.close();

					// Flushing writes the journal so the new entry is found after a restart.
					diskCache.flush();
				}
			} catch (Exception e) {
				LogUtils.e("Could not store image with key='" + key + "' to disk cache", e);
				if (edit != null) {
					try {
						// Discards the partly written entry so a broken value is never read back.
						edit.abortUnlessCommitted();
					} catch (Exception ex) {
						// Ignore 
					}
				}
			} finally {
				FileUtils.closeQuietly(os);
			}
		}
	}

	private void removeFromDisk(String key) {
		if (diskCache != null) {
			try {
				diskCache.remove(key);
			} catch (Exception e) {
				LogUtils.e("Could not remove image with key='" + key + "' from disk cache", e);
			}
		}
	}

	private File getDiskCacheDir(Context context) {
		final String cachePath = FileUtils.getCacheDirPath(context);
		
		return new File(cachePath + File.separator + CACHE_DIR);
	}
}
