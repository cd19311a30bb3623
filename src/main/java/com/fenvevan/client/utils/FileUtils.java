/*
 * Maps file contents, file names and MIME type strings onto each other through one shared table,
 * mimeTypeAndExtension. Each row of that table holds one or more byte prefixes, then a MIME type,
 * then an extension. detectMimeType tries each row's prefixes against the file bytes and falls
 * back to the row's extension. getMimeTypeExtension and the two name-based lookups read only the
 * last two columns. getMimeClass folds any MIME type into one of the RES_ category codes. The
 * string lookups that find nothing return application/octet-stream, or an empty string for
 * getMimeTypeExtension, never null.
 */
package com.fenvevan.client.utils;

public class FileUtils {
    /**
     * Separator used to take the extension off a file name in detectMimeType and
     * getMimeTypeFromFileExtension.
     */
    public static final char   dot            = '.';

    /**
     * Only types starting with "text/" count as text; null and everything else count as binary,
     * including application/json, which getMimeClass classes as RES_TEXT.
     */
    public static boolean isBinary(String mimeType) {
        return mimeType == null || !mimeType.startsWith("text/");
    }
    
    public static final int    MAGIC_APP_MXIT_MSGS_V1         = 0x01;
    public static final int    MAGIC_APP_MXIT_MSGS_V2         = 0x02;
    public static final int    MAGIC_APP_MXIT_MSGS_V_IDX      = 0x03;
    public static final int    MAGIC_APP_MXIT_MSGS_V2CRYPT    = 0x04;
    public static final int    MAGIC_APP_MXIT_MSGS_INT        = 0x4D584D00;
    /**
     * Built by adding the version constant to the base value, so the two combined constants differ
     * from the base only in the lowest byte, by 2 and by 4.
     */
    public static final int    MAGIC_APP_MXIT_MSGS_V2_INT     = MAGIC_APP_MXIT_MSGS_INT + MAGIC_APP_MXIT_MSGS_V2;
    public static final int    MAGIC_APP_MXIT_MSGS_V2CRYPT_INT = MAGIC_APP_MXIT_MSGS_INT + MAGIC_APP_MXIT_MSGS_V2CRYPT;

    public static final String MIME_APPLICATION_JSON          = "application/json";
    public static final String MIME_APPLICATION_OCTETSTREAM   = "application/octet-stream";
    public static final String MIME_APP_MXIT_MSGS             = "application/mxit-msgs";
    public static final String MIME_APP_MXIT_EMO              = "application/mxit-emo";
    public static final String MIME_APP_MXIT_EMOF             = "application/mxit-emof";
    public static final String MIME_APP_MXIT_SKIN             = "application/mxit-skin";

    public static final String MIME_TEXT_PLAIN                = "text/plain";
    public static final String MIME_TEXT_HTML                 = "text/html";

    public static final String MIME_IMAGE_JPEG                = "image/jpeg";
    public static final String MIME_IMAGE_PNG                 = "image/png";
    public static final String MIME_IMAGE_GIF                 = "image/gif";

    public static final String MIME_AUDIO_MP3                 = "audio/mp3";
    public static final String MIME_AUDIO_AAC                 = "audio/aac";
    public static final String MIME_AUDIO_MIDI                = "audio/midi";
    public static final String MIME_AUDIO_WAV                 = "audio/wav";
    public static final String MIME_AUDIO_AMR                 = "audio/amr";
    public static final String MIME_AUDIO_AU                  = "audio/au";
    public static final String MIME_AUDIO_AWB                 = "audio/amr-wb";
    public static final String MIME_AUDIO_MP4                 = "audio/mp4";
    
    public static final String PNG_UPPER = "PNG";
    public static final String PNG_LOWER = "png";
    public static final String JPEG_UPPER = "JPEG";
    public static final String JPEG_LOWER = "jpeg";
    public static final String JPG_LOWER = "jpg";
    public static final String MP3 = "mp3";
    public static final String MP4 = "mp4";
    public static final String AAC = "aac";
    public static final String WAV = "wav";
    public static final String MIDI = "mid";
    public static final String AMR = "amr";
    public static final String AWB = "awb";
    public static final String AU = "au";
    public static final String MXM = "mxm";
    public static final String MXE = "mxe";
    public static final String MXF = "mxf";
    public static final String MXS = "mxs";

    public static final String MIME_VIDEO_MPEG                = "video/mpeg";
    public static final String MIME_VIDEO_QUICKTIME           = "video/quicktime";
    public static final String MIME_VIDEO_AVI                 = "video/avi";

    /**
     * Byte prefixes compared against the start of a file in detectMimeType; a prefix only takes
     * part when the file is at least as long as it.
     */
    public static final byte[] MSGS_HEADER     = { 'M', 'X', 'M' };
    public static final byte[] WAV_HEADER      = { 'R', 'I', 'F', 'F' };
    public static final byte[] AAC1_HEADER     = { (byte) 0xFF, (byte) 0xF1 };
    public static final byte[] AAC2_HEADER     = { (byte) 0xFF, (byte) 0xF9 };
    public static final byte[] AMR_HEADER      = { '#', '!', 'A', 'M', 'R', 0x0A };
    public static final byte[] AMR_WB_HEADER   = { '#', '!', 'A', 'M', 'R', '-', 'W', 'B' };
    public static final byte[] MP4_HEADER      = { 0, 0, 0 };
    public static final byte[] AU_HEADER       = { '.', 's', 'n', 'd' };
    /**
     * Every reader takes the MIME type from column length - 2 and the extension from column length
     * - 1, so new rows must keep those two columns last. Rows are scanned top to bottom and the
     * first hit wins. A row whose prefix is the start of another row's prefix must therefore stay
     * below it. getMimeTypeExtension returns the first extension listed for a type, e.g. "jpg"
     * rather than "jpeg" for image/jpeg.
     */
    public static final Object[][] mimeTypeAndExtension =
    {
            {new byte[]{(byte)0x89, (byte)0x50, (byte)0x4E, (byte)0x47, (byte)0x0D, (byte)0x0A, (byte)0x1A, (byte)0x0A}, MIME_IMAGE_PNG,  PNG_LOWER},
            {new byte[]{(byte)0xFF, (byte)0xD8},                                                                          MIME_IMAGE_JPEG, JPG_LOWER},
            {new byte[]{(byte)0xFF, (byte)0xD8},                                                                          MIME_IMAGE_JPEG, JPEG_LOWER},
            {MSGS_HEADER,                       MIME_APP_MXIT_MSGS,   MXM},
            {new byte[]{'M', 'X', 'E', MAGIC_APP_MXIT_MSGS_V1},MIME_APP_MXIT_EMO,    MXE},
            {new byte[]{'M', 'X', 'F', MAGIC_APP_MXIT_MSGS_V1},MIME_APP_MXIT_EMOF,   MXF},
            {new byte[]{'M', 'X', 'S', MAGIC_APP_MXIT_MSGS_V1},MIME_APP_MXIT_SKIN,   MXS},
            {new byte[]{'M', 'T', 'h', 'd'},                                                   MIME_AUDIO_MIDI, "mid" },
            {WAV_HEADER,                                                                       MIME_AUDIO_WAV,  "wav"},
            {AAC1_HEADER,                       AAC2_HEADER,          MIME_AUDIO_AAC,  AAC},
            {new byte[]{(byte)0xFF},                                                           MIME_AUDIO_MP3,  MP3},
            {AMR_HEADER,                                                                       MIME_AUDIO_AMR,  AMR},
            {AMR_WB_HEADER,                                                                    MIME_AUDIO_AWB,  AWB},
            {MP4_HEADER,                                                                       MIME_AUDIO_MP4,  "mp4"},
            {AU_HEADER,                                                                        MIME_AUDIO_AU,   AU}
    };

    /**
     * Returns the MIME type of the first matching row, or application/octet-stream when fileBytes
     * is null or nothing matches. A prefix longer than the file is skipped, and so is the name
     * check for that prefix. After a prefix fails, the name's last dot-separated part is compared
     * with that row's extension, so the name can decide before later rows' prefixes are tried. For
     * example, eight or more bytes that fail the PNG prefix, with the name "a.png", still give
     * image/png.
     */
    public static String detectMimeType( String filename, byte[] fileBytes ) {
        if ( fileBytes != null ) {
            for ( int index1 = 0; index1 < mimeTypeAndExtension.length; index1++ ) {
                Object[] mte = mimeTypeAndExtension[index1];

                // Stops two short of the row end so only prefix columns are cast to byte[]; the
                // AAC row has two prefixes and runs this loop twice.
                for ( int index2 = 0; index2 < mte.length - 2; index2++ ) {
                    byte[] header = (byte[])mte[index2];
                    if ( fileBytes.length >= header.length ) {
                        int pos = 0;
                        // Counts leading bytes that agree; pos reaches header.length only when the
                        // whole prefix matched.
                        while ( (pos < header.length) && (fileBytes[pos] == header[pos]) ) {
                            pos++;
                        }

                        if (pos == header.length) {
                            return (String) mte[mte.length - 2];
                        }

                        // If we have the file name, try and match that
                        if ( !StringUtil.isNullOrEmpty( filename ) ) {
                            // Lower-casing lets "PHOTO.PNG" match "png"; a name without a dot
                            // splits into one part and is never matched.
                            String[] parts = StringUtil.split(filename.toLowerCase(), dot);
                            if ( (parts.length > 1) && mte[mte.length - 1].equals( parts[parts.length - 1] ) ) {
                                return (String) mte[mte.length - 2];
                            }
                        }
                    }
                }
            }
        }

        return MIME_APPLICATION_OCTETSTREAM;
    }

	// Constants for mime-type classifications
	public static final int RES_UNAVAILABLE = -1000;
	public static final int RES_UNKNOWN     = 0;
	public static final int RES_MXIT_MSGS   = 1;
	public static final int RES_MXIT_SKIN   = 2;
	public static final int RES_IMAGE       = 3;
	public static final int RES_AUDIO       = 4;
	public static final int RES_MXIT_EMO_PACK = 5; // MXE
	/**
	 * Shares the value 5 with RES_MXIT_EMO_PACK, so a class code of 5 stands for both.
	 */
	public static final int CUSTOM_ALERT    = 5;
	public static final int RES_MXIT_EMO_FRAME = 8;  // MXF
	public static final int RES_VIDEO       = 9;
	public static final int RES_APPLICATION = 10;
	public static final int RES_TEXT        = 11;

	/**
	 * mimeType must not be null. Tests run in order and the first hit wins: the "image/" prefix,
	 * then the "audio" and "video" prefixes without a slash, then text or JSON, then the exact
	 * application types listed. "application/pdf" gives RES_UNKNOWN, while "audiobook" gives
	 * RES_AUDIO.
	 */
	public static final int getMimeClass( String mimeType ) {
        if ( mimeType.startsWith( "image/" ) ) {
            return RES_IMAGE;
        }

        if ( mimeType.startsWith( "audio" ) ) {
            return RES_AUDIO;
        }

        if ( mimeType.startsWith( "video" ) ) {
            return RES_VIDEO;
        }

        if ( mimeType.startsWith( "text" ) || mimeType.equals( MIME_APPLICATION_JSON ) ) {
            return RES_TEXT;
        }

        if ( mimeType.equals( MIME_APP_MXIT_MSGS ) ) {
            return RES_MXIT_MSGS;
        }

        if ( mimeType.equals( MIME_APPLICATION_OCTETSTREAM ) ) {
            return RES_APPLICATION;
        }

        if ( mimeType.equals( MIME_APP_MXIT_SKIN ) ) {
            return RES_MXIT_SKIN;
        }

        if ( mimeType.equals( MIME_APP_MXIT_EMO ) ) {
            return RES_MXIT_EMO_PACK;
        }

        if ( mimeType.equals( MIME_APP_MXIT_EMOF ) ) {
            return RES_MXIT_EMO_FRAME;
        }

        return RES_UNKNOWN;
	} // getMimeClass()

   /**
    * Detection from fileData runs only when mimeType is null or empty; a non-empty mimeType is
    * used unchanged. The second argument reaches detectMimeType as a file name, so it only takes
    * part when it contains a dot, e.g. "clip.mp3".
    */
   public static final int getMimeClass(String mimeType, String fileExtension, byte[] fileData) {
        if ( StringUtil.isNullOrEmpty( mimeType ) ) {
            mimeType = FileUtils.detectMimeType( fileExtension, fileData);
        }

        return getMimeClass(mimeType);
    }
	
	/**
	 * Exact, case-sensitive comparison against each row's MIME column; a type no row has, null
	 * included, gives an empty string.
	 */
	public static final String getMimeTypeExtension(  String httpMimeType )
	{
	    String result = "";

	    for ( int index = 0; index < mimeTypeAndExtension.length; index++ ) {
	        Object[] mte = mimeTypeAndExtension[index];
	        if ( mte[mte.length - 2].equals( httpMimeType ) ) {
	            return (String)mte[mte.length - 1];
	        }
	    }

	    return result;
	}

	/**
	 * Uses the lower-cased text after the last dot, e.g. "Song.MP3" gives "mp3" and then
	 * audio/mp3. Null, dotless names and unknown extensions give application/octet-stream, and no
	 * file bytes are consulted.
	 */
	public static final String getMimeTypeFromFileExtension( String filename ) {
        if ( filename != null ) {
            String[] parts = StringUtil.split(filename.toLowerCase(), dot);
            
            if (parts.length > 1) {
                for (int index = 0; index < mimeTypeAndExtension.length; index++) {
                    Object[] mte = mimeTypeAndExtension[index];
                    if (((String) mte[mte.length - 1]).equals(parts[parts.length - 1])) {
                        return (String) mte[mte.length - 2];
                    }
                }
            }
        }
        
        return FileUtils.MIME_APPLICATION_OCTETSTREAM;
	}

	/**
	 * Compares the whole argument with each extension, case-sensitively, so only a bare extension
	 * matches: "png" gives image/png, while "a.png" or "PNG" give application/octet-stream.
	 */
	public static final String getMimeTypeFromFileFormat( String filename ) {
	    if ( !StringUtil.isNullOrEmpty( filename ) ) {
            for ( int index = 0; index < mimeTypeAndExtension.length; index++ ) {
                Object[] mte = mimeTypeAndExtension[index];
                if ( ((String) mte[mte.length - 1]).equals( filename ) ) {
                    return (String) mte[mte.length - 2];
                }
            }
        }

	    return FileUtils.MIME_APPLICATION_OCTETSTREAM;
	}
}
