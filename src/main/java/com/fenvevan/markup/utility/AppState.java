/*
 * Holds per-conversation state: the contact address and type, a table cache, configuration, a
 * colour stack, a loaded flag, and the Back and Home command items. The constructor seeds the
 * colour stack's skin layer from app resources. detectBackAndHomeCommands scans parsed markup
 * items to fill the two command slots.
 */
package com.fenvevan.markup.utility;

import android.content.Context;

import com.fenvevan.R;
import com.fenvevan.markup.items.CommandItem;
import com.fenvevan.markup.items.MarkupItem;
import com.fenvevan.markup.items.MarkupItems;

/**
 * This class keeps the application's current state.
 */
public class AppState {
    private TableCache tableCache = new TableCache();
    private AppConfig config = new AppConfig();
    private ColorStack colorStack = new ColorStack();
    private boolean useTransportEncryptReply;

    private CommandItem backItem;
    private CommandItem homeItem;

    private boolean hasLoaded;

    /**
     * The contact type that we are actually chatting to.
     */
    private int mContactType;

    /**
     * The contact that we are actually chatting to.
     */
    private String mAddress;

    public AppState(Context context, String address, int contactType) {
        mAddress = address;
        mContactType = contactType;

        // Without a Context the skin layer stays 0, so the colour stack falls back to a white
        // foreground and a 0 background.
        if (context != null) {
            getColorStack().setTop(ColorStack.SKIN,
                    context.getResources().getColor(R.color.mxitBackgroundLight),
                    context.getResources().getColor(R.color.mxitPrimaryTextLight));
        }
    }

    public String getAddress() {
        return mAddress;
    }

    public int getType() {
        return mContactType;
    }

    public boolean useTransportEncryptReply() {
        return useTransportEncryptReply;
    }

    public void setUseTransportEncryptReply(boolean useTransportEncryptReply) {
        this.useTransportEncryptReply = useTransportEncryptReply;
    }

    public void setKeepInRecents() {
    }

    public TableCache getTableCache() {
        return tableCache;
    }

    public AppConfig getConfig() {
        return config;
    }

    public ColorStack getColorStack() {
        return colorStack;
    }

    public boolean shouldClearScreen() {
        // Reads whatever BehaviourFlags object config holds now, so after a config reset this
        // returns false again.
        return config.getBehaviour().clearPreviousMessages;
    }

    public boolean hasLoaded() {
        return hasLoaded;
    }

    public void setHasLoaded(boolean hasLoaded) {
        this.hasLoaded = hasLoaded;
    }

    public CommandItem getBackItem() {
        return backItem;
    }

    public void setBackItem(CommandItem backItem) {
        this.backItem = backItem;
    }

    public CommandItem getHomeItem() {
        return homeItem;
    }

    public void setHomeItem(CommandItem homeItem) {
        this.homeItem = homeItem;
    }

    /**
     * Scan all {@link CommandItem}s and determine if they are have a
     * "Back" and/or the "Home" commands programmed to them.
     */
    public void detectBackAndHomeCommands(MarkupItems markupItems) {
        // Both slots are cleared first, so a page with no matching commands leaves them null
        // rather than keeping the previous page's items.
        backItem = null;
        homeItem = null;

        for (MarkupItem item : markupItems.getItems()) {
            if (item.isCommandItem()) {
                // Matching is on trimmed, lower-cased text. An item that matches both lists counts
                // as Back only; for example "Back to Menu" sets backItem. When several items
                // match, the last one in list order wins.
                String command = item.getText().trim().toLowerCase();
                if (command.equals("b") || command.equals("bk") || command.indexOf("back") >= 0) {
                    backItem = (CommandItem) item;
                } else if (command.equals("m")
                        || command.equals("h")
                        || command.equals("hm")
                        || command.indexOf("home") >= 0
                        || command.indexOf("main") >= 0
                        || command.indexOf("menu") >= 0) {
                    homeItem = (CommandItem) item;
                }
            }
        }
    }
}
