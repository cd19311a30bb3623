package com.fenvevan.comms.json;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.fenvevan.datamodel.Query;

import java.io.Serializable;

/**
 * One entry of a chat card list, read with Gson (named as the card service sends them): a card the
 * user can send (command, name, description, hint, thumbnail) or a search result (caption, url,
 * thumbnail, and a type of its own or else its list's).
 */
public class ChatCardItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("cmd")
    private String cmd;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("hint")
    private String hint;
    @SerializedName("thumbnail")
    private String thumbnail;
    @SerializedName("expectparams")
    private boolean expectparams;
    @SerializedName("search")
    private boolean search;
    @SerializedName("type")
    private String type;
    @SerializedName("caption")
    private String caption;
    @SerializedName("url")
    private String url;

    /** The list this item came in; not part of the JSON. */
    private transient ChatCardContainer container;

    /** Takes the card from a row of the chat_cards table (Query.ChatCards projection). */
    public void update(Cursor cursor) {
        cmd = Query.ChatCards.COMMAND.getString(cursor);
        name = Query.ChatCards.NAME.getString(cursor);
        description = Query.ChatCards.DESCRIPTION.getString(cursor);
        hint = Query.ChatCards.HINT.getString(cursor);
        thumbnail = Query.ChatCards.THUMBNAIL.getString(cursor);
        expectparams = Query.ChatCards.EXPECT_PARAMS.getBool(cursor);
        search = Query.ChatCards.EXPECT_SEARCH.getBool(cursor);
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getHint() {
        return hint;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isExpectparams() {
        return expectparams;
    }

    public boolean isSearch() {
        return search;
    }

    public String getType() {
        return type;
    }

    public String getCaption() {
        return caption;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Keeps the list; an item without a type of its own takes its list's, e.g. "list.image", which
     * the card packet sends as "image".
     */
    public void setContainer(ChatCardContainer container) {
        this.container = container;
        type = type != null ? type : container.getType();
    }

    /** The name, as a list shows it. */
    @Override
    public String toString() {
        return name;
    }
}
