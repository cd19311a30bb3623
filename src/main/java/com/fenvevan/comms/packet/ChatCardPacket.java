/*
 * Holds a chat card parsed from and written back to JSON with Gson, using the capitalised keys
 * given in the annotations. It reports a fixed subsystem and maps its type string to a packet type
 * for the Structured interface. The text and caption getters fall back on each other, so a card
 * missing one of those fields still yields display text.
 */
package com.fenvevan.comms.packet;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The chat card packet type is a rich-media type. Other examples of rich-media types include {@link StructuredPacket}
 *
 */
public class ChatCardPacket implements Structured {

    /**
     * Static, so Gson neither writes it in encode() nor fills it in create().
     */
    private final static boolean COMPATIBILITY = true;
    @SerializedName("Cmd")
    protected String cmd;
    /** Specifies the type of chat card */
    @SerializedName("Type")
    protected String type;
    @SerializedName("Text")
    protected String text;
    @SerializedName("Caption")
    protected String caption;
    @SerializedName("Url")
    protected String url;
    @SerializedName("Thumbnail")
    protected String thumbnail;
    @SerializedName("FormattedAddress")
    protected String formattedAddress;
    @SerializedName("Latitude")
    protected String latitude;
    @SerializedName("Longitude")
    protected String longitude;

    /**
     * Create a chat card from a json string
     *
     * @param json input json string
     * @return a chat card parsed from json
     */
    public static ChatCardPacket create(String json) {
        Gson gson = new Gson();
        // Gson returns null for null input. Otherwise unknown keys are ignored and absent ones
        // stay null.
        return gson.fromJson(json, ChatCardPacket.class);
    }

    /**
     * Values compared against the Type field; getPacketType itself only checks "text" and
     * "location".
     */
    public interface Type {
        public static final String TEXT = "text";
        public static final String IMAGE = "image";
        public static final String LOCATION = "location";
        public static final String YOUTUBE = "video.youtube";
        public static final String LIST = "list";
        public static final String ANIMATED_GIF = "image.animatedgif";


    }

    public interface PacketType {
        public static final int TEXT = 1;
        public static final int MEDIA = 2;
        public static final int LOCATION = 3;
    }

    @Override
    public int getSubSystem() {
        // All chat cards are in the same subsystem
        return 410000;
    }

    /**
     * Example: "text" gives 1 and "location" gives 3, while "image", "list", any other value or a
     * null type give 2.
     */
    @Override
    public int getPacketType() {
        //Media subtype as type for images, location for locations. Default.
        int packetType = PacketType.MEDIA;
        if ("text".equals(type)) {
            packetType = PacketType.TEXT;
        } else if ("location".equals(type)) {
            packetType = PacketType.LOCATION;
        }
        return packetType;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getType() {
        return type;
    }

    /**
     * Example: "list.image" is stored as "image". The argument must not be null. Gson fills fields
     * directly without this setter, so a parsed "list.*" type keeps its prefix.
     */
    public void setType(String type) {
        if (type.startsWith("list.")) {
            //strip off list.
            this.type = type.substring("list.".length(), type.length());
        } else {
            this.type = type;
        }
    }

    /**
     * Example: text "Hi" with no url gives "Hi", and caption "Look" with url "u" gives "Look u".
     * With a url but an empty caption, the text stands in as the caption.
     */
    public String getText() {
        //use text as a fallback for any miss configured cards
        if (!TextUtils.isEmpty(text) && getUrl() == null) {
            return text;
        } else {
            return getCaption() + (getUrl() != null ? " " + getUrl() : "");
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCaption() {
        // An empty or null caption falls back to text.
        return TextUtils.isEmpty(caption) ? text : caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Serialises the instance fields under their annotated names; Gson omits null fields by
     * default.
     */
    public String encode() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
