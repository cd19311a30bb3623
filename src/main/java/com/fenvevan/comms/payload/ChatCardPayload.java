/*
 * Holds a card message that Gson deserialises from JSON, with a string type that maps to and from
 * CardPacketType codes. encode() gives the stored JSON, and encodeMetaData() wraps the card with
 * its subsystem and packet type. loadUrl downloads the card's url, scans the file, records its
 * local uri, then calls update() so the message row's payload column holds the new Uri.
 */
package com.fenvevan.comms.payload;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.fenvevan.api.MediaScanner;
import com.fenvevan.comms.http.ChatCardService;
import com.fenvevan.comms.packet.ChatCardPacket;
import com.fenvevan.comms.packet.StructuredPacket;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;

public class ChatCardPayload extends ChatCardPacket {

   /**
    * Local uri of the downloaded file, serialised under the "Uri" key; loadUrl sets it after a
    * successful download.
    */
   @SerializedName("Uri")
   private String uri;

   public static final ChatCardPayload create(String payload) {
	  return new Gson().fromJson(payload, ChatCardPayload.class);
   }

    /**
     * Types not listed fall back to URL when url is non-empty and to TEXT otherwise; e.g. type
     * "text" with a url gives URL (2).
     */
    public int getPayloadPacketType() {
        int packetType = CardPacketType.TEXT;

        switch (getType()) {
            case "video.youtube":
                packetType = CardPacketType.YOUTUBE;
                break;
            case "image":
                packetType = CardPacketType.URL;
                break;
            case "image.animatedgif":
                packetType = CardPacketType.ANIMATED_GIF;
                break;
            case "location":
                packetType = CardPacketType.LOCATION;
                break;
            default:
                if (!TextUtils.isEmpty((url))) {
                    packetType = CardPacketType.URL;
                    break;
                }
                packetType = CardPacketType.TEXT;
        }

        return packetType;
    }

    /**
     * Reverse of getPayloadPacketType, but not an exact inverse: a "text" card with a url reads as
     * URL, which is written back as "image". TEXT and any unknown code both become "text".
     */
    public void setPayloadPacketType(int packetType)
    {
        switch(packetType)
        {
            case CardPacketType.URL:
                setType("image");
                break;
            case CardPacketType.ANIMATED_GIF:
                setType("image.animatedgif");
                break;
            case CardPacketType.YOUTUBE:
                setType("video.youtube");
                break;
            case CardPacketType.LOCATION:
                setType("location");
                break;
            default:
                setType("text");
                break;
        }
    }

    @Override
   public String encode() {
      Gson gson  = new Gson();
      return gson.toJson(this);
   }

   public String encodeMetaData() {
      Gson gson  = new Gson();
      // Wraps this card with its subsystem and packet type, whereas encode() serialises the card
      // alone.
      StructuredPacket packet = new StructuredPacket(getSubSystem(), getPacketType(), this);
      return gson.toJson(packet);
   }

   /**
    * Appends the url after a space when present, e.g. text "hi" and url "u" give "hi u".
    */
   public String encodeMessage() {
      String message = "";
      message+= text;

      if(url != null)
      message += " " + url;

      return message;
   }

   public Uri getUri() {
	   return FileUtils.parseUri(uri);
   }

   public void setUri(Uri uri) {
	   this.uri = uri.toString();
   }

   /**
    * Overwrites only the "payload" column of message row id with the current JSON, so a Uri set
    * after a download is persisted.
    */
   public void update(Context context, long id)
   {
	   ContentValues values = new ContentValues();
	   values.put("payload", encode());

	   context.getContentResolver().update(
			   UserContract.Messages.buildIdUri(id), values, null, null);

   }

   /**
    * Returns null without touching the progress bar when there is no url. Otherwise it shows the
    * bar and starts the download; errors are only logged, and on success the file is scanned, its
    * uri stored and the row rewritten.
    */
   public SimpleFuture<Uri> loadUrl(final Context context, final ProgressBar progressBar, final long id) {
	   if (url == null) {
		   return null;
	   }

	   else {
		   progressBar.setVisibility(View.VISIBLE);
		   return ChatCardService.with(context)
				   .getFile(getUrl()).setProgressBar(progressBar)
				   .setCallback(new FutureCallback<Uri>() {
					   @Override
					   public void onCompleted(Exception e, Uri result) {
						   if(e != null)
							   LogUtils.e(e);

						   else {
							   new MediaScanner(context, result);
							   setUri(result);
							   update(context, id);
						   }
					   }
				   });
	   }
   }

   public interface Command {
	   /**
	    * DEFAULT and JOKE hold the same string.
	    */
	   String DEFAULT = ".joke";
	   String IMAGE = ".image";
	   String ANIMATED_GIF = ".giphy";
	   String YOUTUBE = ".youtube";
	   String LIST = ".list";
	   String JOKE = ".joke";
   }

   public interface CardPacketType {
	   /**
	    * Codes returned by getPayloadPacketType and accepted by setPayloadPacketType.
	    */
	   int TEXT = 1;
	   int URL = 2;
	   int ANIMATED_GIF = 3;
	   int YOUTUBE = 4;
	   int LOCATION = 5;
   }
}
