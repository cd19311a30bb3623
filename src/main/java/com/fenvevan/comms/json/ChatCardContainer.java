package com.fenvevan.comms.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A chat card service reply, read with Gson: its type ("error", "list..." or a card type), text,
 * caption and url, and for lists the items.
 */
public class ChatCardContainer {

    @SerializedName("type")
    private String type;
    @SerializedName("text")
    private String text;
    @SerializedName("caption")
    private String caption;
    @SerializedName("url")
    private String url;
    @SerializedName("list")
    private ArrayList<ChatCardItem> items;

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getCaption() {
        return caption;
    }

    public String getUrl() {
        return url;
    }

    public ArrayList<ChatCardItem> getItems() {
        return items;
    }
}
