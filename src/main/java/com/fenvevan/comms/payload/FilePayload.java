/*
 * Describes a file attached to a message as a GenericPacket of type 1, written to and read from
 * JSON through onEncode and onDecode with matching keys. Instances are built empty, from a mime
 * type and size, from a MediaMessageEvent, or by parsing a string with create(String), which
 * returns null when parsing fails. getCategory classifies a payload by prefix-matching its mime
 * type, and getUri turns the stored string back into a Uri.
 */
package com.fenvevan.comms.payload;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fenvevan.client.json.JSONException;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.socket.packet.GenericPacket;
import com.fenvevan.client.socket.packet.groupchat.MediaMessageEvent;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;

public class FilePayload extends GenericPacket {

   /**
    * Every constructor reaches super(PACKET_TYPE) through the no-argument constructor.
    */
   public static final int PACKET_TYPE = 1;

   private String description;

   private int storeType;
   private String fileId;
   private String fileName;
   private int fileSize;
   private String mimeType;
   private long mediaFlags;

   private String uri;

   public FilePayload() {
      super(PACKET_TYPE);

      // Defaults to 1; onDecode applies the same default when StoreType is absent.
      this.storeType = 1;
   }

   public FilePayload(String mimeType, int fileSize) {
      this();

      setMimeType(mimeType);
      setFileSize(fileSize);
   }

   /**
    * Copies id, name, size, flags and mime type from the event; description and uri stay unset,
    * and fileId is stored as given without the lowercasing done by setFileId.
    */
   public FilePayload(MediaMessageEvent event) {
      this();

      this.fileId = event.getFileId();
      this.fileName = event.getFileName();
      this.fileSize = event.getFileSize();
      this.mediaFlags = event.getMediaFlags();
      this.mimeType = event.getMimeType();
   }

   public static FilePayload create() {
      return new FilePayload();
   }

   /**
    * Any exception thrown while parsing is logged and turned into a null return, so callers must
    * check for null.
    */
   public static FilePayload create(String payload) {
      FilePayload filePayload = FilePayload.create();

      try {
         filePayload.parse(payload);
      }
      catch(Exception e) {
         filePayload = null;
         LogUtils.e("Could not parse file payload", e);
      }

      return filePayload;
   }

   @Override
   public void onDecode(JSONObject json) throws JSONException {
      // Decoding reads back the same keys that onEncode writes. FileId, FileName and MimeType get
      // defaults, with MimeType falling back to application/octet-stream. FileSize and MediaFlags
      // are read with getInt and getLong and have no default here; if either read throws,
      // create(String) returns null.
      super.onDecode(json);

      this.description = json.optString("Description");

      this.storeType = json.optInt("StoreType", 1);
      this.fileId = json.optString("FileId", "");
      this.fileName = json.optString("FileName", "");
      this.fileSize = json.getInt("FileSize");
      this.mediaFlags = json.getLong("MediaFlags");
      this.mimeType = json.optString("MimeType", "application/octet-stream");

      this.uri = json.optString("Uri");
   }

   @Override
   public long getMatchId() {
      // Always -1 for file payloads.
      return -1;
   }

   @Override
   public void onEncode(JSONObject json) throws JSONException {
      // Writes the keys that onDecode reads, so an encoded payload decodes back to the same field
      // values.
      super.onEncode(json);

      json.putOpt("Description", description);
      json.put("StoreType", storeType);
      json.put("FileId", fileId);
      json.put("FileName", fileName);
      json.put("FileSize", fileSize);
      json.put("MediaFlags", mediaFlags);
      json.put("MimeType", mimeType);
      json.putOpt("Uri", uri);
   }

   /**
    * @return the description
    */
   public String getDescription() {
      return description;
   }

   /**
    * @param description the description to set
    */
   public void setDescription(String description) {
      this.description = description;
   }

   public int getStoreType() {
      return storeType;
   }

   public void setStoreType(int storeType) {
      this.storeType = storeType;
   }

   /**
    * @return the fileId
    */
   public String getFileId() {
      return fileId;
   }

   /**
    * @return the fileName
    */
   public String getFileName() {
      return fileName;
   }

   /**
    * @return the fileSize
    */
   public int getFileSize() {
      return fileSize;
   }

   /**
    * @return the mediaFlags
    */
   public long getMediaFlags() {
      return mediaFlags;
   }

   /**
    * @return the mimeType
    */
   public String getMimeType() {
      return mimeType;
   }

   public Uri getUri() {
	   // A null or empty stored string gives null rather than being parsed.
	   return TextUtils.isEmpty(uri) ? null : FileUtils.parseUri(uri);
   }

   /**
    * @param fileId the fileId to set
    */
   public void setFileId(String fileId) {
      this.fileId = fileId;
      // Lowercases non-null ids, e.g. "A1B2" is stored as "a1b2"; null is kept as null.
      if (this.fileId != null)
         this.fileId = this.fileId.toLowerCase();
   }

   /**
    * @param fileName the fileName to set
    */
   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   /**
    * @param fileSize the fileSize to set
    */
   public void setFileSize(int fileSize) {
      this.fileSize = fileSize;
   }

   /**
    * @param mediaFlags the mediaFlags to set
    */
   public void setMediaFlags(long mediaFlags) {
      this.mediaFlags = mediaFlags;
   }

   /**
    * @param mimeType the mimeType to set
    */
   public void setMimeType(String mimeType) {
      this.mimeType = mimeType;
   }

   public void setUri(Uri uri) {
      // Stored as a string so it can be written to JSON under "Uri".
      this.uri = uri.toString();
   }

   public String getNotificationMessage(Context context) {
      // The text depends only on the mime type, through FileUtils.
      return FileUtils.getFileNotificationMessage(context, getMimeType());
   }

   public String getMessage(Context context) {
      return FileUtils.getFileMessage(context, getMimeType(), getFileName());
   }

   /**
    * @return The category for this payload
    * @see {@link Category}
    */
   public int getCategory() {
      // Delegates to the static overload using this payload's mime type.
      return getCategory(this.mimeType);
   }

   /**
    * @param mimeType
    * @return The category for the supplied mime type
    * @see {@link Category}
    */
   public static int getCategory(String mimeType) {
      if (mimeType != null) {
         // Order matters: "image/background" is tested before "image/", which would also match it.
         // So "image/background-x" gives BACKDROP and "image/png" gives IMAGE. Matching is
         // case-sensitive, and null or unmatched types such as "text/plain" give FILE.
         if (mimeType.startsWith("image/background"))
            return Category.BACKDROP;
         if (mimeType.startsWith("image/"))
            return Category.IMAGE;
         if (mimeType.startsWith("audio/"))
            return Category.AUDIO;
         if (mimeType.startsWith("video/"))
            return Category.VIDEO;
         if (mimeType.startsWith("application/mxit-msgs"))
            return Category.MXIT_MSGS;
         if (mimeType.startsWith("application/mxit-skin"))
            return Category.MXIT_SKIN;
         if (mimeType.startsWith("application/mxit-emo"))
            return Category.MXIT_EMO_PACK;
      }
      return Category.FILE;
   }

   /**
    * See {@link #getCategory(String)}
    */
   public interface Category {

      /**
       * getCategory never returns NONE.
       */
      int NONE = 0;

      /** A simple file */
      int FILE = 1;
      /** A still image */
      int IMAGE = 2;
      /** A backdrop */
      int BACKDROP = 3;
      /** An audio file */
      int AUDIO = 4;
      /** A video file */
      int VIDEO = 5;
      /** An MXit messages file */
      int MXIT_MSGS = 6;
      /** A skin file */
      int MXIT_SKIN = 7;
      /** A emoticon pack */
      int MXIT_EMO_PACK = 8;
   }
}
