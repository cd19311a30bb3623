/*
 * Static helpers for media files: sniffing a MIME type from a file's leading bytes or name,
 * reading single columns such as path, size and orientation from a content resolver, reading whole
 * streams into byte arrays, and building paths for media files in a folder on external storage.
 * Type detection runs from a Uri to the resolver's own type, then to a file path, then to the
 * byte-signature table, and last to the file name. Media file creation goes from a name and MIME
 * type through getMediaPath, which requires writable external storage and creates the folder. It
 * ends at a File whose name gets a millisecond stamp when the name is already taken. Many helpers
 * swallow failures and return null, an empty string, zero or a default rather than throwing.
 */
package com.fenvevan.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.fenvevan.R;
import com.fenvevan.client.protocol.util.MXitCharSet;
import com.fenvevan.exception.ExternalStorageNeededException;
import com.fenvevan.util.cache.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    public static final long ID_INVALID = -1;

    public static final String dot = ".";

    public static final String slash = "/";

    // MIME file extensions

    public static final String GIF = "gif";
    public static final String JPG = "jpg";
    public static final String JPEG = "jpeg";
    public static final String PNG = "png";
    public static final String MXM = "mxm";
    public static final String MXS = "mxs";
    public static final String MXF = "mxf";
    public static final String MXE = "mxe";
    private static final String MIDI = "mid";
    private static final String WAV = "wav";
    private static final String AAC = "aac";
    private static final String MP3 = "mp3";
    private static final String AMR = "amr";
    private static final String AWB = "awb";
    private static final String MP4 = "mp4";
    public static final String AU = "au";
    public static final String THREEGP = "3gp";

    /**
     * Has no leading dot, unlike MEDIA_RECORD_FILE_SUFFIX below. It is the suffix for
     * getUniqueImageFilename and the fallback in getExtensionFromMimeType. Being public, static
     * and not final, it can be changed at run time, which changes both.
     */
    public static String IMAGE_FILE_SUFFIX = JPG;
    public static String MEDIA_RECORD_FILE_SUFFIX = dot + AMR;

    // MIME type constants

    public static int SUCCESS = 0;

    public static final String MIME_IMAGE = "image/";
    public static final String MIME_AUDIO = "audio/";
    public static final String MIME_VIDEO = "video/";
    public static final String MIME_APPLICATION = "application/";

    public static final String MIME_DEFAULT = "application/octet-stream";

    public static final String MIME_APPLICATION_OCTETSTREAM = MIME_DEFAULT;

    public static final String MIME_IMAGE_GIF = MIME_IMAGE + GIF;
    public static final String MIME_IMAGE_JPEG = MIME_IMAGE + JPEG;
    public static final String MIME_IMAGE_PNG = MIME_IMAGE + PNG;
    public static final String MIME_BACKDROP = MIME_IMAGE + "background";

    public static final String MIME_APP_MXIT_MSGS = MIME_APPLICATION + "mxit-msgs";
    public static final String MIME_APP_MXIT_EMO_PACK = MIME_APPLICATION + "mxit-emo";
    public static final String MIME_APP_MXIT_SKIN = MIME_APPLICATION + "mxit-skin";
    public static final String MIME_APP_MXIT_EMOF = MIME_APPLICATION + "mxit-emof";

    public static final String MIME_AUDIO_AAC = MIME_AUDIO + AAC;
    public static final String MIME_AUDIO_MP3 = MIME_AUDIO + MP3;
    public static final String MIME_AUDIO_MP4 = MIME_AUDIO + MP4;
    public static final String MIME_AUDIO_AMR = MIME_AUDIO + AMR;
    public static final String MIME_AUDIO_AWB = MIME_AUDIO + "amr-wb";
    public static final String MIME_AUDIO_AU = MIME_AUDIO + AU;
    public static final String MIME_AUDIO_WAV = MIME_AUDIO + WAV;
    public static final String MIME_AUDIO_MIDI = MIME_AUDIO + "midi";

    public static final String MIME_VIDEO_3GPP = MIME_VIDEO + "3gpp";

    public static final String MIME_VIDEO_MP4 = MIME_VIDEO + MP4;

    public static final String MXIT_MEDIA_FOLDER_NAME = "mxit";

    public static final int MAGIC_APP_MXIT_MSGS_V1 = 1;
    private static final int MAGIC_APP_MXIT_MSGS_V2 = 2;
    private static final int MAGIC_APP_MXIT_MSGS_V2CRYPT = 4;

    // interpret the ints as equivalent string compares (version byte at MAGIC_APP_MXIT_MSGS_V_IDX)
    private static final int MAGIC_APP_MXIT_MSGS_INT = 0x4d584d00;
    /**
     * Each versioned value is the base value plus the version number, so V2 and V2CRYPT differ
     * from the base only in the lowest byte (base + 2 and base + 4).
     */
    public static final int MAGIC_APP_MXIT_MSGS_V2_INT = MAGIC_APP_MXIT_MSGS_INT + MAGIC_APP_MXIT_MSGS_V2;
    public static final int MAGIC_APP_MXIT_MSGS_V2CRYPT_INT = MAGIC_APP_MXIT_MSGS_INT + MAGIC_APP_MXIT_MSGS_V2CRYPT;

    /**
     * Index 3 is the position just after the three letters of MSGS_HEADER.
     */
    private static final int MAGIC_APP_MXIT_MSGS_V_IDX = 3;

    /**
     * Only three bytes long, so detectMimeType matches these files whatever version byte follows.
     */
    private static final byte[] MSGS_HEADER = { 'M', 'X', 'M' };
    private static final byte[] WAV_HEADER = { 'R', 'I', 'F', 'F' };
    private static final byte[] AAC1_HEADER = { (byte) 0xff, (byte) 0xf1 };
    private static final byte[] AAC2_HEADER = { (byte) 0xff, (byte) 0xf9 };
    private static final byte[] AMR_HEADER = { '#', '!' ,'A' ,'M' , 'R' ,'\n' };
    private static final byte[] AMR_WB_HEADER = { '#', '!' ,'A' ,'M' , 'R' ,'-' ,'W' ,'B' };
    private static final byte[] MP4_AUDIO_HEADER = { 0x00, 0x00, 0x00, 0x14, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm' };
    /**
     * The four prefix bytes are held as a string so they can be joined with the brand text in the
     * video headers below and turned back into bytes.
     */
    private static final String MP4_VIDEO_TYPE = MXitCharSet.getLatin1String(new byte[] { 0x00, 0x00, 0x00, 0x18});

    private static final byte[] MP4_VIDEO_HEADER_ISO = MXitCharSet.getLatin1Bytes((MP4_VIDEO_TYPE + "ftypisom"));
    private static final byte[] MP4_VIDEO_HEADER_MSN = MXitCharSet.getLatin1Bytes((MP4_VIDEO_TYPE + "ftypMSNV"));
    private static final byte[] MP4_VIDEO_HEADER_3GP = MXitCharSet.getLatin1Bytes((MP4_VIDEO_TYPE + "ftyp3gp"));
    private static final byte[] MP4_VIDEO_HEADER_MP4 = MXitCharSet.getLatin1Bytes((MP4_VIDEO_TYPE + "ftypmp4"));

    private static final byte[] AU_HEADER = { '.', 's', 'n', 'd' };
    /**
     * The two 3gp signatures differ only in their fourth byte, and both map to the same type and
     * extension.
     */
    private static final byte[] THREEGP_HEADER = { 0x0, 0x0, 0x0, 0x14, 'f', 't', 'y', 'p', '3', 'g', 'p' };
    private static final byte[] THREEGP2_HEADER = { 0x0, 0x0, 0x0, 0x20, 'f', 't', 'y', 'p', '3', 'g', 'p' };
    private static final byte[] GIF87A_HEADER = { 'G', 'I', 'F', '8', '7', 'a' };
    private static final byte[] GIF89A_HEADER = { 'G', 'I', 'F', '8', '9', 'a' };

    // each entry: one or more magic headers, followed by the mime type and the file extension
    private static final Object[][] mimeTypeAndExtension =
    {
        {new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, MIME_IMAGE_PNG, PNG},
        {new byte[]{(byte) 0xff, (byte) 0xd8}, MIME_IMAGE_JPEG, JPG},
        {new byte[]{(byte) 0xff, (byte) 0xd8}, MIME_IMAGE_JPEG, JPEG},
        {GIF87A_HEADER, MIME_IMAGE_GIF, GIF},
        {GIF89A_HEADER, MIME_IMAGE_GIF, GIF},

        {MSGS_HEADER, MIME_APP_MXIT_MSGS, MXM},
        {new byte[]{ 'M', 'X', 'E', 1}, MIME_APP_MXIT_EMO_PACK, MXE},
        {new byte[]{ 'M', 'X', 'F', 1}, MIME_APP_MXIT_EMOF, MXF},
        {new byte[]{ 'M', 'X', 'S', 1}, MIME_APP_MXIT_SKIN, MXS},

        {new byte[]{ 'M', 'T', 'h', 'd'}, MIME_AUDIO_MIDI, MIDI},
        {WAV_HEADER, MIME_AUDIO_WAV, WAV},
        {AAC1_HEADER, AAC2_HEADER, MIME_AUDIO_AAC, AAC},
        {new byte[]{(byte) 0xff}, MIME_AUDIO_MP3, MP3},
        {AMR_HEADER, MIME_AUDIO_AMR, AMR},
        {AMR_WB_HEADER, MIME_AUDIO_AWB, AWB},

        {MP4_VIDEO_HEADER_ISO, MIME_VIDEO_MP4, MP4},
        {MP4_VIDEO_HEADER_MSN, MIME_VIDEO_MP4, MP4},
        {MP4_VIDEO_HEADER_3GP, MIME_VIDEO_MP4, MP4},
        {MP4_VIDEO_HEADER_MP4, MIME_VIDEO_MP4, MP4},

        {MP4_AUDIO_HEADER, MIME_AUDIO_MP4, MP4},

        {AU_HEADER, MIME_AUDIO_AU, AU}, // ".au"

        // 3gpp files are found to have different signatures
        {THREEGP_HEADER, MIME_VIDEO_3GPP, THREEGP}, // video only
        {THREEGP2_HEADER, MIME_VIDEO_3GPP, THREEGP}, // video only

    };

    public int type;

    public static final int RES_UNAVAILABLE = -1000;
    public static final int RES_UNKNOWN = 0;
    public static final int CUSTOM_ALERT = 5;
    public static final int RES_IMAGE = 3;
    public static final int RES_AUDIO = 4;

    public static final int RES_MXIT_MSGS = 1;
    public static final int RES_MXIT_SKIN = 2;
    public static final int RES_MXIT_EMO_PACK = 5;
    public static final int RES_AVATAR = 9;

    public static final int RES_MXIT_EMO_FRAME = 8;

    /**
     * Returns the MIME type of the first table row that either has a signature at the start of
     * header or has an extension equal to the text after the file name's last dot. Rows are tried
     * in table order. Returns MIME_DEFAULT when nothing matches. A null header skips the name
     * check too.
     */
    @SuppressLint("DefaultLocale")
    public static String detectMimeType(String fileName, byte[] header) {
        if (header != null) {
            // compare the data against each known magic header
            for (Object[] mimeTypes : mimeTypeAndExtension) {
                // The last two elements of each row are the MIME type and the extension, so every
                // earlier element is a signature to try; the AAC row has two.
                for (int j = 0; j < mimeTypes.length - 2; j++) {
                    byte[] mimeHeader = (byte[]) mimeTypes[j];
                    // When the header is shorter than a signature, that signature is neither
                    // compared nor followed by the name check for its row.
                    if (header.length >= mimeHeader.length) {
                        int k;
                        for (k = 0; k < mimeHeader.length; k++) {
                            if (header[k] != mimeHeader[k])
                                break;
                        }
                        // k reaches the signature length only when no byte differed. Table order
                        // decides overlaps: the one-byte MP3 signature matches any data starting
                        // with that byte, so JPEG and AAC data is only reported correctly because
                        // those rows come first.
                        if (k == mimeHeader.length)
                            return (String) mimeTypes[mimeTypes.length - 2];

                        // look for the file extension, last entry must
                        // match the last split entry
                        if (fileName != null) {
                            // The name is lowercased and split on '.', so the check ignores case.
                            // For example, "Photo.JPEG" gives ["photo", "jpeg"], which only the
                            // second JPEG row can match, since the first holds "jpg". A name
                            // without a dot yields one part and never matches.
                            String[] split = fileName.toLowerCase(Locale.getDefault()).split("\\x2e");
                            // Because this runs per row, a name can win over bytes further down
                            // the table. GIF data named "a.png" fails the PNG signature, but its
                            // extension then matches that row, so image/png is returned before the
                            // GIF rows are reached.
                            if (split.length > 1 && mimeTypes[mimeTypes.length - 1].equals(split[split.length - 1]))
                                return (String) mimeTypes[mimeTypes.length - 2];
                        }
                    }
                }
            }
        }
        return MIME_DEFAULT;
    }

    /**
     * Asks the content resolver for the type first and only sniffs the file when that is null or
     * empty. getPathFromUri returns "" on failure, and opening "" throws, so the result in that
     * case is MIME_DEFAULT.
     */
    public static String detectMimeType(Context context, Uri uri){
        String mimeType = getMimeTypeFromUri(context, uri);
        if (TextUtils.isEmpty(mimeType)){
            mimeType = detectMimeType(getPathFromUri(context, uri));
        }
        return mimeType;
    }

    /**
     * Reads up to 32 bytes and matches them by signature or name, then tries
     * StringUtils.getMimeTypeFromFilename when that gives MIME_DEFAULT. Any exception, such as a
     * missing file, returns the type found so far, which is MIME_DEFAULT unless the byte match had
     * already succeeded.
     */
    public static String detectMimeType(String path){
        InputStream is = null;
        String mimeType = MIME_DEFAULT;
        try {
            if (path == null){
                return MIME_DEFAULT;
            }
            else{
                is = new FileInputStream(path);
            }

            final byte[] resHeader = new byte[32];
            // The whole 32-byte array is passed even when fewer bytes were read. The unread tail
            // stays zero, and the array is longer than every signature, so both checks run for
            // each row. An empty file reads -1 and goes straight to the name fallback.
            if (is.read(resHeader) > 0){
                mimeType = detectMimeType(path, resHeader);
            }
            if (MIME_DEFAULT.equals(mimeType)){ // if not found, fallback to filename.
                mimeType = StringUtils.getMimeTypeFromFilename(path);
            }
        }
        catch (Exception e){
            return mimeType;
        }
        finally{
            // is is still null when path was null, which closeQuietly ignores.
            closeQuietly(is);
        }
        return mimeType;
    }

    /**
     * Returns null for a null path or when building the Uri throws; the exception is printed, not
     * rethrown.
     */
    public static Uri getUriFromFilePath(String path) {
        Uri uri = null;
        try {
            if (path != null){
                uri = Uri.fromFile(new File(path));
            }
        }
        catch(Exception e){ e.printStackTrace(); }
        return uri;
    }

    public static Uri parseUri(String data){
        return (data == null) ? null : Uri.parse(data);
    }

    public static String getFileNameFromUrl(final String url) throws Exception{
        String result  = url;
        String extension = "";
        int schemeEndIndex = result.indexOf("://");
        if (schemeEndIndex >= 0){
            result = result.substring(schemeEndIndex + "://".length(), result.length());

            final int lastExtIndex = result.lastIndexOf('.');
            final int lastPathIndex = result.lastIndexOf("/");
            if (lastExtIndex >= 0 && lastExtIndex > lastPathIndex){
                extension = result.substring(lastExtIndex, result.length());
                result = result.substring(0, lastExtIndex);
            }
        }
        return ImageLoader.safeKey(result) + extension;
    }

    /**
     * getMediaPath creates the media folder as a side effect and throws when external storage is
     * not writable.
     */
    public static String getMediaPathFromUrl(final String url) throws Exception{
        return FileUtils.getMediaPath(getFileNameFromUrl(url));
    }

    /**
     * A null string gives "", the same value the Uri overload returns on failure.
     */
    public static String getPathFromUri(Context context, String uri){
        return (uri == null) ? "" : getPathFromUri(context, Uri.parse(uri));
    }

    /**
     * Queries one column and returns its first-row value cast to classType; only Long, Integer and
     * String are handled, and any other class gives null. A null uri, a null cursor, a missing
     * column or an empty result all end in null, so callers cannot tell a missing value from a
     * failure.
     */
    private static <T> T getColumnFromResolver(final Context context, final Uri uri, final String columnName, Class<T> classType)
    {
        if (uri == null){
            return null;
        }

        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(uri, new String[]{columnName}, null, null, null);
            cursor.moveToFirst();
            final int columnIndex = cursor.getColumnIndexOrThrow(columnName);
            if (Long.class == classType) {
                return classType.cast(new Long(cursor.getLong(columnIndex)));
            }
            else if (Integer.class == classType) {
                return classType.cast(new Integer(cursor.getInt(columnIndex)));
            }
            else if (String.class == classType) {
                return classType.cast(cursor.getString(columnIndex));
            }
            else {
                return null;
            }
        }
        catch(Exception e){
            return null;
        }
        finally{
            // The close runs after the return value is computed, and a failure while closing is
            // swallowed so it cannot replace that value.
            try{
                if (cursor != null){
                    cursor.close();
                }
            }
            catch(Exception e){}
        }
    }

    /**
     * Null when the resolver has no type or the query fails; detectMimeType(Context, Uri) relies
     * on this to fall back to sniffing.
     */
    public static String getMimeTypeFromUri(final Context context, final Uri uri){
        return getColumnFromResolver(context, uri, MediaStore.MediaColumns.MIME_TYPE, String.class);
    }

    /**
     * Falls back to the last path segment from getPathFromUri when the display name is null or
     * empty; when that path is "", the name is "" as well.
     */
    public static String getDisplayNameFromUri(final Context context, final Uri uri){
        String displayName = getColumnFromResolver(context, uri, MediaStore.Images.Media.DISPLAY_NAME, String.class);
        if (TextUtils.isEmpty(displayName)) {
            File file = new File(getPathFromUri(context, uri));
            if (file != null){
                displayName = file.getName();
            }
        }
        return displayName;
    }

    public static String getDescriptionFromUri(final Context context, final Uri uri) {
        return getColumnFromResolver(context, uri, MediaStore.Images.Media.DESCRIPTION, String.class);
    }

    /**
     * A missing size or a failed query reads as 0, the same as an empty item.
     */
    public static long getSizeFromUri(final Context context, final Uri uri){
        Long size = getColumnFromResolver(context, uri, MediaStore.Images.Media.SIZE, Long.class);
        return (size == null) ? 0 : size.longValue();
    }

    /**
     * Any other stored value, and any failed lookup, is reported as 0. For example, 45 or -90 give
     * 0, while 270 is returned unchanged.
     */
    public static int getOrientationFromUri(final Context context, final Uri uri){
        Integer orientation = getColumnFromResolver(context, uri, MediaStore.Images.ImageColumns.ORIENTATION, Integer.class);
        if (orientation != null){
            // only right-angle rotations in degrees are accepted
            switch(orientation){
            case 0:
            case 90:
            case 180:
            case 270:
                return orientation;
            }
        }
        return 0;
    }

    /**
     * file: Uris return their path without touching the resolver. Any other scheme, including
     * none, is looked up through the DATA column. Any failure, such as a provider without that
     * column or an empty result, returns "".
     */
    public static String getPathFromUri(final Context context, final Uri uri){
        if (uri == null) return "";
        String filePath;
        Cursor cursor = null;
        try {
            final String scheme = uri.getScheme();
            if (ContentResolver.SCHEME_FILE.equals(scheme))
            {
                return uri.getPath();
            }
            // content://-style getURI
            else {
                final String[] columns = { MediaStore.MediaColumns.DATA };
                // The query asks for all columns and the DATA index is then found by name, so a
                // provider without that column throws into the catch.
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                final int columnIndex = cursor.getColumnIndexOrThrow(columns[0]);
                cursor.moveToFirst();
                return cursor.getString(columnIndex);
            }
        }
        catch(Exception e){
            return "";
        }
        finally{
            try{
                if (cursor != null){
                    cursor.close();
                }
            }
            catch(Exception e){}
        }
    }

    /**
     * The bitmap is recycled only after encoding, because its pixels are unusable once recycled;
     * the returned bytes are all that remain.
     */
    public static byte[] getImageBytes(Context context, String filePath){
        // scale so that the longest edge is at most 1440 pixels
        Bitmap bitmap = BitmapUtils.decodeAndScaleFilePath(context, filePath, 1440, BitmapUtils.ScaleEdge.AT_MOST_LONGEST);
        final byte[] bytes = BitmapUtils.encodeAsJpeg(bitmap);
        bitmap.recycle();
        return bytes;
    }

    /**
     * Same steps as getImageBytes, with the same 1440-pixel cap on the longest edge, but decoding
     * through a content Uri instead of a path.
     */
    public static byte[] getSafeImageBytes(final Context context, final Uri uri){

        final Bitmap bitmap = BitmapUtils.decodeAndScaleUri(context, uri, 1440, BitmapUtils.ScaleEdge.AT_MOST_LONGEST);
        final byte[] bytes = BitmapUtils.encodeAsJpeg(bitmap);
        bitmap.recycle();
        return bytes;
    }

    /**
     * Only IOException is logged and turned into an empty array; other exceptions from the
     * resolver propagate. A zero-length result can mean an empty source or a read failure.
     */
    public static byte[] getSafeBytesFromUri(final Context context, final Uri uri) {
        byte[] bytes = null;
        try {
            bytes = readFully(context, uri);
        } catch (final IOException e) {
            LogUtils.e("unable to read bytes from uri", e);
            bytes = new byte[0];
        }
        return bytes;
    }

    /**
     * Both branches give the app's cache folder on external storage. Below API level 8 the path is
     * assembled by hand as <external root>/Android/data/<package>/cache/. Reflection failures are
     * thrown to the caller.
     */
    public static File getExternalCacheDir(final Context context) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        if (Build.VERSION.SDK_INT >= 8) {
            // looked up reflectively, the method only exists from API level 8
            return (File)context.getClass().getMethod("getExternalCacheDir").invoke(context);
        } else {
            final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
            return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
        }
    }

    /**
     * Uses the external cache folder only on API level 8 or newer with storage mounted. It uses
     * the internal cache folder when storage is not mounted, when the lookup throws or when it
     * returns null.
     */
    public static String getCacheDirPath(final Context context){
        File result = null;
        try {
            final String sdCardState = Environment.getExternalStorageState();
            if (Build.VERSION.SDK_INT >= 8 && sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                result = getExternalCacheDir(context);
            }
        }
        catch(final Exception ex){}
        if (result == null) {
            result = context.getCacheDir();
        }
        return result.getAbsolutePath();
    }

    /**
     * The file is always closed after reading; a missing file throws FileNotFoundException before
     * anything is read.
     */
    public static byte[] readFully(final String path) throws IOException{
        final FileInputStream inStream = new FileInputStream(path);
        try {
            return FileUtils.readFully(inStream);
        } finally {
            closeQuietly(inStream);
        }
    }

    public static byte[] readFully(final Context context, final Uri uri) throws IOException{
        final InputStream inStream = context.getContentResolver().openInputStream(uri);
        try {
            return FileUtils.readFully(inStream);
        } finally {
            closeQuietly(inStream);
        }
    }

    /**
     * Reads in 32 KiB chunks until end of stream and returns everything read; an already exhausted
     * stream gives an empty array. The stream is not closed here, so the caller keeps ownership of
     * it.
     */
    public static byte[] readFully(final InputStream inStream) throws IOException{
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(32 * 1024);
        final byte[] cbuf = new byte[32 * 1024];
        int len;
        while((len = inStream.read(cbuf)) != -1){
            buffer.write(cbuf, 0, len);
        }
        return buffer.toByteArray();
    }

    /**
     * Null on any failure, including a null or missing path; the stream is closed either way.
     */
    public static byte[] readFullyQuietly(String path) {
        FileInputStream inStream = null;
        byte[] result = null;
        try {
            inStream = new FileInputStream(path);
            result = readFully(inStream);
        } catch (Exception e) {
                return null;
        } finally {
            closeQuietly(inStream);
        }
        return result;
    }

    /**
     * Returns null when reading fails and, unlike the path overload, leaves the stream open.
     */
    public static byte[] readFullyQuietly(final InputStream inStream){
        byte[] result = null;
        try {
            result = readFully(inStream);
        } catch(final Exception ex){}
        return result;
    }

    /**
     * Null is ignored and close errors are swallowed, so this can sit in finally blocks without
     * hiding the first failure.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null){
            try{
                c.close();
            }
            catch(Exception e){}
        }
    }

    /**
     * Context.deleteFile works by name in the app's private files folder, so path must be a bare
     * file name. A name with a separator makes it throw, and that and any other failure are
     * ignored.
     */
    public static void deleteQuietly(Context context, final String path){
        try{
            context.deleteFile(path);
        }
        catch(final Exception ex){}
    }

    /**
     * Writes the bytes into a new file in the internal cache folder and returns a stream that
     * reads them back.
     */
    public static FileInputStream writeToTempFile(Context context, byte[] bytes) throws IOException{
        FileInputStream inStream = null;
        FileOutputStream fout = null;
        try{
            // The input stream is opened on the written file before it is deleted, and the caller
            // owns closing it. Any failure returns null.
            final File file = File.createTempFile("dat", "tmp", context.getCacheDir());
            fout = new FileOutputStream(file);
            fout.write(bytes, 0 , bytes.length);
            final String path = file.getAbsolutePath();
            inStream = new FileInputStream(path);
            // Deleting after the stream is open removes the name from the cache folder, while the
            // open stream can still read the data; nothing is left on disk once the caller closes
            // it.
            file.delete();
        }
        catch(final Exception e){
            return null;
        }
        finally{
            closeQuietly(fout);
        }
        return inStream;
    }

    /**
     * Gives 0 for a missing file, since File.length returns 0, and for a null path, since the
     * exception is swallowed. A result of 0 does not prove an empty file exists.
     */
    public static long getFileSize(final String filePath) {
        long fileSize = 0;
        try {
            File file = new File(filePath);
            fileSize = file.length();
        } catch (Exception e) {
        }
        return fileSize;
    }

    /**
     * A mounted volume always passes; a read-only volume passes only when mustBeWritable is false;
     * every other state fails.
     */
    public static boolean hasExternalStorage(boolean mustBeWritable){
        final String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state)
            || !mustBeWritable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Takes the text after the first '/', so "audio/amr" gives "amr". With no slash, or a slash as
     * the last character, it gives IMAGE_FILE_SUFFIX. A null mimeType throws.
     */
    private static String getExtensionFromMimeType(String mimeType){
        final int index = mimeType.indexOf(slash.charAt(0));
        return (index >= 0 && index < mimeType.length() - 1) ? mimeType.substring(index + 1) : FileUtils.IMAGE_FILE_SUFFIX;
    }

    /**
     * Returns a media file for the provided filename, adding an extension
     * from the mime type if it has none, or with a unique name based on the
     * date if no filename is provided.
     *
     * @return the media file, or null on failure
     */
    public static File createMediaFile(Context context, String fileName, String mimeType){
        File mediaFile = null;
        try{
            if (TextUtils.isEmpty(fileName)){
                mediaFile = FileUtils.createUniqueMediaFile(context);
            }
            else{
                // Any '.' counts as an extension, so "clip" with "video/3gpp" becomes "clip.3gpp",
                // while "v1.final" is kept as it is. Failures, including the storage check in
                // getMediaPath, are printed and leave the result null.
                final String ext = fileName.contains(FileUtils.dot) ? "" : FileUtils.dot + getExtensionFromMimeType(mimeType);
                mediaFile = FileUtils.createMediaFile(context, fileName + ext);
            }
        }
        catch(Exception e){ e.printStackTrace(); }

        return mediaFile;
    }

    /**
     * Create a unique file with the correct file suffix
     *
     * @throws IOException
     */
    public static File createUniqueMediaFile(Context context) throws IOException{
        // The name changes only once a second, so two calls within the same second get the same
        // name; createMediaFile then stamps the second one with milliseconds if the first file
        // already exists.
        return FileUtils.createMediaFile(context, getUniqueImageFilename());
    }

    /**
     * Returns true only when a file with this name already exists in the media folder; a null name
     * or unwritable storage gives false.
     */
    public static boolean checkCanCreateFile(final String fileName){
        if (fileName != null && FileUtils.hasExternalStorage(true)) {
            return (new File(FileUtils.getExternalMediaFolderPath() + System.getProperty("file.separator") + fileName)).exists();
        }
        return false;
    }

    /**
     * Requires writable external storage, creates the media folder when needed and returns the
     * full path without creating the file. mkdirs returns false for a folder that already exists,
     * so success is judged by exists() afterwards.
     */
    public static String getMediaPath(final String fileName) throws IOException{
        if (FileUtils.hasExternalStorage(true) == false){
            throw new ExternalStorageNeededException();
        }
        final File mediaFolder = new File(FileUtils.getExternalMediaFolderPath());
        mediaFolder.mkdirs();
        if (mediaFolder.exists() == false){
            throw new IOException("Cannot create folder: " + mediaFolder.getAbsolutePath());
        }
        return mediaFolder.getAbsolutePath() + System.getProperty("file.separator") + fileName;
    }

    /**
     * Make sure the file does not exist before returning a new, writable file.
     *
     * @throws IOException
     */
    public static File createMediaFile(Context context, final String fileName) throws IOException {
        final String path = FileUtils.getMediaPath(fileName);
        File newFile = new File(path);
        if (newFile.exists()) { // file already exists, insert a timestamp before the extension
            // The stamp goes before the last '.' in the whole path, or at the end if there is
            // none; ".../mxit/song.amr" becomes ".../mxit/song_<millis>.amr". No file is created
            // here; the caller writes to the returned File.
            int extIndex = path.lastIndexOf('.');
            if (extIndex == -1) extIndex = path.length();
            final String correctPath = new StringBuilder(path).insert(extIndex, "_" + System.currentTimeMillis()).toString();
            newFile = new File(correctPath);
        }
        return newFile;
    }

    /**
     * Always ends with a separator, so a bare file name can be appended directly, as
     * getUniqueFilePath does.
     */
    public static String getExternalMediaFolderPath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath() + System.getProperty("file.separator") + MXIT_MEDIA_FOLDER_NAME + System.getProperty("file.separator");
    }

    /**
     * Only builds the path string; unlike getMediaPath, it neither checks storage nor creates the
     * folder.
     */
    public static String getUniqueFilePath(final String fileSuffix){
        return FileUtils.getExternalMediaFolderPath() + getUniqueFilename(fileSuffix);
    }

    public static String getUniqueImageFilename(){
        return FileUtils.getUniqueFilename(IMAGE_FILE_SUFFIX);
    }

    /**
     * Formats the current time to the second in the default locale and time zone. ".<suffix>" is
     * added only for a non-empty suffix; "jpg" gives "<yyyyMMdd>_<HHmmss>.jpg".
     */
    public static String getUniqueFilename(final String fileSuffix){
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        final String uristring = formatter.format(new Date()) + (TextUtils.isEmpty(fileSuffix) ? "" : FileUtils.dot + fileSuffix);
        return uristring;
    }

    /**
     * Divides by 1000 and truncates, and anything under 1000 bytes, including 0, reports 1; 1999
     * gives 1 and 2500 gives 2.
     */
    public static long getSizeInKb(final long bytes){
        return (bytes >= 1000) ? bytes / 1000 : 1;
    }

    /**
     * Maps the MIME prefix to 1 for image, 2 for audio, 3 for video and 0 for anything else; a
     * null type throws.
     */
    public static int getImageLevel(final String mimeType){
        if (mimeType.startsWith(MIME_IMAGE)){ // Attachment IMAGES
            return 1;
        }
        if (mimeType.startsWith(MIME_AUDIO)){ // Attachment SOUND
            return 2;
        }
        if (mimeType.startsWith(MIME_VIDEO)){ // Attachment VIDEO
            return 3;
        }
        return 0;
    }

    /**
     * Builds the type text with an empty file name, lowercases it in the default locale and keeps
     * only the part before the first ':' when there is one.
     */
    public static String getFileNotificationMessage(Context context, final String mimeType){
        String result = getFileMessage(context, mimeType, "").toLowerCase();
        final int index = result.indexOf(':');
        if (index >= 0){
            result = result.substring(0, index);
        }
        return result;
    }

    /**
     * Only the image, saved-message and file strings get the file name as a format argument; audio
     * and video get none. Skin and emoticon packs share the generic file string with the last
     * branch. Prefixes are tested in order, so an "image/" type never reaches the application
     * branches.
     */
    public static String getFileMessage(Context context, final String mimeType, final String fileName){
        final Resources res = context.getResources();
        String result = "";
        if (mimeType.startsWith(FileUtils.MIME_IMAGE)){ // Attachment IMAGES
            result = res.getString(R.string.file_type_picture, fileName);
        }
        else if (mimeType.startsWith(FileUtils.MIME_AUDIO)){ // Attachment SOUND
            result = res.getString(R.string.file_type_sound_clip);
        }
        else if (mimeType.startsWith(FileUtils.MIME_VIDEO)){ // Attachment VIDEO
            result = res.getString(R.string.file_type_video_clip);
        }
        else if (mimeType.startsWith(FileUtils.MIME_APP_MXIT_MSGS)){ // Attachment MXM
            result = res.getString(R.string.file_type_saved_message, fileName);
        }
        else if (mimeType.startsWith(FileUtils.MIME_APP_MXIT_SKIN) || mimeType.startsWith(FileUtils.MIME_APP_MXIT_EMO_PACK)){ // Attachment SKIN and EMO
            result = res.getString(R.string.file_type_file, fileName);
        }
        else{ // Attachment FILE
            result = res.getString(R.string.file_type_file, fileName);
        }
        return result;
    }

    public static Uri toUri(final File file){
        return (file == null) ? null : Uri.fromFile(file);
    }

    /**
     * Copies the raw resource into the media folder under fileName the first time, and on later
     * calls returns that File without copying. getMediaPath requires writable external storage on
     * every call.
     */
    public static File getOrCreateSoundFileFromRawResource(Context context, final int resource, final String fileName) throws IOException {
        final String path = getMediaPath(fileName);
        File newSoundFile = new File(path);
        if (newSoundFile.exists() == false){ // only copy the resource if the file doesn't exist yet
            // The raw resource is reached through an android.resource URI built on the package
            // "com.fenvevan" and copied in 1 KiB chunks. An existing file is returned as is, whatever
            // it holds.
            final Uri sndPath = Uri.parse("android.resource://com.fenvevan/" + resource);
            final ContentResolver cr = context.getContentResolver();

            // Opened before the try, so a failure here propagates before the target file is
            // created.
            final AssetFileDescriptor afd = cr.openAssetFileDescriptor(sndPath, "r");

            FileInputStream fis = null;
            FileOutputStream fos = null;
            try{
                int bytesRead;
                final byte[] readData = new byte[1024];
                fis = afd.createInputStream();
                fos = new FileOutputStream(newSoundFile);
                bytesRead = fis.read(readData);
                while(bytesRead != -1){
                    fos.write(readData, 0, bytesRead);
                    bytesRead = fis.read(readData);
                }
                // Closing inside the try sends a close error through the catch, so the partial
                // file is removed. The second close in finally then acts on an already closed
                // stream.
                fos.close();
            }
            catch(IOException io){
                // The output is closed before the partial file is deleted, and the original error
                // is then rethrown to the caller.
                closeQuietly(fos);
                newSoundFile.delete();
                throw io;
            }
            finally{
                closeQuietly(fis);
                closeQuietly(fos);
                try{
                    afd.close();
                }
                catch(IOException e){}
            }
        }
        return newSoundFile;
    }
}
