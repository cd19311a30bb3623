/*
 * Parses a markup payload received from one contact and filters the resulting items before they
 * are returned for display. process() fetches that contact's AppState, records whether replies
 * should be transport-encrypted, and parses the payload against the state's table cache. It then
 * walks each item: image strips are saved, CSC items update the app config, and both are removed
 * from the list. Table items are merged into the cache, and auto commands run once. The filtered
 * list replaces the parsed one, and when a clear-screen is requested and items remain, the
 * contact's stored messages are deleted.
 */
package com.fenvevan.comms.payload;

import android.content.Context;
import android.net.Uri;

import com.fenvevan.comms.ClientTransport;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.markup.items.CommandItem;
import com.fenvevan.markup.items.CscItem;
import com.fenvevan.markup.items.ImageStripItem;
import com.fenvevan.markup.items.MarkupItem;
import com.fenvevan.markup.items.MarkupItems;
import com.fenvevan.markup.items.TableItem;
import com.fenvevan.markup.parser.MarkupParser;
import com.fenvevan.markup.utility.AppConfig;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.markup.utility.ImageStripManager;

import java.util.ArrayList;

public class AppPayload {

    /**
     * All five fields are set once in the constructor; the transport supplies the context, account
     * and app manager used throughout process().
     */
    private ClientTransport transport;
    private String payload;
    private String address;
    private int contactType;
    private long messageFlags;


    public AppPayload(ClientTransport conn, String address, String payload, int contactType, long messageFlags) {
        this.address = address;
        this.payload = payload;
        this.transport = conn;
        this.contactType = contactType;
        this.messageFlags = messageFlags;
    }

    /**
     * Deletes every stored message for this address under the transport's account; process() calls
     * it only when the screen clears and at least one item survives filtering.
     */
    private void clearPreviousMessages() {
        Uri messagesUri = UserContract.Messages.buildMessagesForContactUri(address, transport.getAccount().getAccountId());
        transport.getContext().getContentResolver().delete(messagesUri, null, null);
    }

    private void sendCsiResponse(Context context) {
    }

    /**
     * Tests bit 0x80 of messageFlags, e.g. flags 0x81 gives true and 0x01 gives false.
     */
    private boolean shouldTransportEncryptReply() {
        // transport encrypt flag
        return (this.messageFlags & 0x80L) != 0;
    }

    public MarkupItems process() {
        // State is looked up by address and contact type, so the table cache, config and colour
        // stack carry over between payloads from the same contact.
        AppState app = transport.getAppManager().getAppState(address, contactType);
        app.setUseTransportEncryptReply(shouldTransportEncryptReply());

        // The parser gets the same table cache that table items are merged into below.
        MarkupParser parser = new MarkupParser(payload, app.getTableCache(), transport.getContext());
        MarkupItems output = parser.parse();


        Context context = transport.getContext();

        ArrayList<MarkupItem> newItems = new ArrayList<>();

        // Each branch either keeps the item, replaces it or sets it to null; the null check at the
        // end of the loop is what drops an item from the output.
        for (MarkupItem item : output.getItems()) {

            switch (item.getType()) {
                case 5: // image strip
                    ImageStripItem imageStrip = (ImageStripItem) item;
                    ImageStripManager.saveImageStrip(context, address, imageStrip);
                    item = null;
                    break;

                case 11: // refresh UI
                    item = null;
                    break;

                case 9: // table
                    TableItem tableItem = (TableItem) item;
                    // The item returned by the cache replaces the parsed table; if it returns
                    // null, the table is dropped.
                    item = app.getTableCache().updateViaItem(tableItem);
                    break;

                case 1: // CSC
                    CscItem csc = (CscItem) item;

                    AppConfig config = app.getConfig();

                    // Behaviour and colours are applied only when present, but importMenus is
                    // called even when csc.menus is null.
                    if (csc.behaviour != null) {
                        config.setBehaviour(csc.behaviour);
                    }

                    if (csc.colors != null) {
                        config.importColors(csc.colors);
                        int fgColor = config.getColor(AppConfig.COLOR_ID_FOREGROUND);
                        int bgColor = config.getColor(AppConfig.COLOR_ID_BACKGROUND);

                        // The foreground and background colours are read back from the config
                        // after import, so the colour-stack top reflects the merged config rather
                        // than the raw CSC values.
                        app.getColorStack().setTop(
                                2, bgColor, fgColor
                        );
                    }
                    config.importMenus(csc.menus);
                    item = null;
                    break;

                case 2: // CSI request
                    sendCsiResponse(context);
                    item = null;
                    break;
                default:
                    break;

            }

            // An auto command runs only the first time it is seen, and a repeat is dropped; a
            // non-renderable command is dropped as well, even right after it runs.
            if (item!= null && item.isCommandItem()) {
                CommandItem cmd = (CommandItem) item;
                if (cmd.isAuto()) {
                    // make sure we don't execute multiple times
                    if (! cmd.hasExecuted()) {
                        cmd.execute(context, app);

                    } else { // Command has already executed
                        item = null;
                    }
                }


                if (!cmd.isRenderable()) {
                    item = null;
                }
            }

            if (item!= null) {
                newItems.add(item);
            }
        }

        boolean hasClearScreen = output.hasClearScreen();
        // Back and home detection and the hasItems check below see only the items that survived
        // filtering.
        output.setItems(newItems);
        app.detectBackAndHomeCommands(output);

        // Either the payload or the app state can ask for a clear. A payload whose items were all
        // consumed, such as one holding only a CSC item, leaves earlier messages in place.
        boolean didScreenClear = (hasClearScreen || app.shouldClearScreen());
        // Clear any previous messages
        if (didScreenClear && output.hasItems()) {
            clearPreviousMessages();
        }

        return output;
    }
}
