/*
 * Turns a chat message with inline markup into a MarkupItems list of styled text runs, emoticons,
 * links, URLs, vibes, images, image strips, tables and chat-screen items. startParse walks the
 * input one character at a time, and parseState picks the handler that reads currentCharacter;
 * handlers may move idx back to re-read characters or forward to skip them. Plain characters pile
 * up in textInAssembly under textInAssemblyStyle, and commit() flushes them as a TextItem before
 * other items are added, so item order follows the input. Command markup fills keyValuePairs until
 * its closing ':', and then processCommandKeyValuePairs dispatches on "op" to the create methods.
 * Table cell text is parsed by new parser instances that share this parser's TableCache and
 * context.
 */
package com.fenvevan.markup.parser;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.fenvevan.client.protocol.util.Base64;
import com.fenvevan.markup.emoticon.CustomEmoticon;
import com.fenvevan.markup.emoticon.Emoticon;
import com.fenvevan.markup.items.ChatRoomNickItem;
import com.fenvevan.markup.items.CommandItem;
import com.fenvevan.markup.items.CscItem;
import com.fenvevan.markup.items.CsiItem;
import com.fenvevan.markup.items.EmoticonItem;
import com.fenvevan.markup.items.HttpItem;
import com.fenvevan.markup.items.ImageItem;
import com.fenvevan.markup.items.ImageStripItem;
import com.fenvevan.markup.items.LinkItem;
import com.fenvevan.markup.items.MarkupItem;
import com.fenvevan.markup.items.MarkupItems;
import com.fenvevan.markup.items.PlatformRequestItem;
import com.fenvevan.markup.items.SendSmsItem;
import com.fenvevan.markup.items.TableItem;
import com.fenvevan.markup.items.TextItem;
import com.fenvevan.markup.items.VibeItem;
import com.fenvevan.markup.utility.BehaviourFlags;
import com.fenvevan.markup.utility.CustomColorItem;
import com.fenvevan.markup.utility.CustomMenuItem;
import com.fenvevan.markup.utility.GraphicsMarkupMenuItem;
import com.fenvevan.markup.utility.TableCache;
import com.fenvevan.ui.EmoticonManager;
import com.fenvevan.util.ImageFetcher;

import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;

/**
 * Each instance handles one message: the state, idx and root live in fields that no run resets, so
 * calling parse twice on one instance does not start over and instead adds more items to the same
 * root.
 */
public class MarkupParser {

    /**
     * Characters at or above this value are looked up by code point in emoticonParsedFromText;
     * characters below it can only match the short ASCII codes that start with one of the
     * characters listed there.
     */
    private static final char EMOJI_START = (char) 0x2600;

    /**
     * Default state: parseNormal handles styling toggles and emoticons, appends plain text, and
     * moves into the other states.
     */
    static final int PARSE_STATE_NORMAL = 0;

    /**
     * Entered after a backslash in normal text; parseNormalEscaped decides whether the backslash
     * is kept.
     */
    static final int PARSE_STATE_IN_NORMAL_ESCAPE = 1;

    /**
     * Entered after '#'; parseColor collects either six hex digits or six '?' characters.
     */
    static final int PARSE_STATE_IN_COLOUR = 2;

    /**
     * Entered after '.' that is not the last character; the next character decides between "+",
     * "-" and "{".
     */
    static final int PARSE_STATE_IN_FONT_SIZE_CHANGE_OR_CUSTOM_EMOTICON = 3;

    /**
     * Inside a $...$ highlight; characters are gathered in subParseString until the closing '$'.
     */
    static final int PARSE_STATE_IN_HIGHLIGHT = 4;

    /**
     * Entered after a backslash inside a highlight; only "\$" collapses to a single '$'.
     */
    static final int PARSE_STATE_IN_HIGHLIGHT_ESCAPE = 5;

    /**
     * Entered by handleColon on "::op" or ":@"; the second character decides between command and
     * vibe.
     */
    static final int PARSE_STATE_IN_VIBE_OR_COMMAND = 6;

    /**
     * Entered after ":@"; the next single character is the vibe digit.
     */
    static final int PARSE_STATE_IN_VIBE = 7;

    /**
     * Lasts one character: parseCommand clears the previous command's pairs and then handles that
     * character as the first key character.
     */
    static final int PARSE_STATE_IN_COMMAND = 8;

    /**
     * Reading a key; '=' moves to the value, '|' starts a new pair, ':' ends the command.
     */
    static final int PARSE_STATE_IN_COMMAND_IN_KEY = 9;

    /**
     * Reading the two hex digits that follow '%' inside a key.
     */
    static final int PARSE_STATE_IN_COMMAND_IN_KEY_ESCAPED = 10;

    /**
     * Reading a value; a further '=' here is kept as a literal character.
     */
    static final int PARSE_STATE_IN_COMMAND_IN_VALUE = 11;

    /**
     * Reading the two hex digits that follow '%' inside a value.
     */
    static final int PARSE_STATE_IN_COMMAND_IN_VALUE_ESCAPED = 12;

    /**
     * Inside ".{...}"; characters are gathered until '}'.
     */
    static final int PARSE_STATE_IN_CUSTOM_EMOTICON = 13;

    /**
     * Entered on 'h'; parseHttp checks the prefix and gathers a URL until whitespace or the end of
     * input.
     */
    static final int PARSE_STATE_IN_HTTP = 14;

    /**
     * Context object required to get resources. I cannot get rid of this as it
     * is needed when we parse the emoticons
     */
    private final Context context;

    /**
     * Shared with the nested parsers created for table cells; mode 1 tables are stored here by
     * name, and later tables with the same name read their row and column counts from the stored
     * entry.
     */
    private final TableCache tableCache;

    /**
     * What enhanced markup level has been enabled?
     */
    private final long flags;

    /**
     * The message that should be parsed into MarkupItems and raw text
     */
    String message;

    /**
     * Holds one of the PARSE_STATE_ constants; startParse switches on it for every character.
     */
    int parseState = PARSE_STATE_NORMAL;

    /**
     * Text that gets assembled into a single TextItem
     */
    StringBuilder textInAssembly = new StringBuilder();

    /**
     * Style of text that gets applied to any character that is added to the
     * above
     */
    TextStyle textInAssemblyStyle = new TextStyle();

    /**
     * As we parse the message sub-strings will be found, things like command
     * names and key-value pair data etc. This string builder holds them until
     * they are used.
     */
    StringBuilder subParseString = new StringBuilder();

    /**
     * Starts at zero.
     */
    int nextItemId = 0;

    /**
     * Index of the character being handled. startParse adds one after every handler, so a handler
     * that wants the same character read again subtracts one, and one that consumes n characters
     * adds n - 1.
     */
    int idx = 0;

    /**
     * Length of input, set once by startParse; isAtEnd and handleColon measure against it.
     */
    int stringLength = 0;

    /**
     * The character at idx, set by startParse before each handler call; every handler reads it
     * from here.
     */
    char currentCharacter;

    /**
     * Key-value pairs of the command being parsed. parseCommand clears the map at the start of
     * each command, and a repeated key overwrites the earlier value.
     */
    HashMap<String, String> keyValuePairs = new HashMap<String, String>();

    /**
     * Key and value being built for the current pair; commitKeyValuePair moves it into
     * keyValuePairs and empties both builders.
     */
    KeyValuePair currentKeyValuePair = new KeyValuePair();

    /**
     * Copy of message taken by startParse; the lookahead helpers and substring checks read it.
     */
    private String input;

    /**
     * Result list that every handler appends to and that parse returns.
     */
    protected final MarkupItems root = new MarkupItems();

    /**
     * Counts the match positions of lookFor while moving one character past each match, so
     * overlapping matches are counted: "aa" in "aaa" gives 2. An empty lookFor matches at every
     * index below the length, so "" in "abc" gives 3.
     */
    public static int countOccurences(String container, String lookFor) {
        int occurences = 0;
        int pos = 0;

        pos = container.indexOf(lookFor, pos);

        // indexOf returns -1 when nothing more is found, which ends the loop.
        while (pos >= 0 && pos < container.length()) {
            occurences++;
            pos = container.indexOf(lookFor, pos + 1);
        }

        return occurences;
    }

    /**
     * Backslashes are doubled first so that the backslashes added by the later steps are not
     * doubled again. '*', '_' and '/' are escaped only when they occur an odd number of times, and
     * then only the last one: "a*b*c*" becomes "a*b*c\*", which leaves the pair to act as bold
     * markup.
     */
    public static String escapeTextForMarkup(String text) {
        // First escape \
        text = text.replace("\\", "\\\\");
        // Then the rest
        text = processToken(text, "*", "\\*");
        text = processToken(text, "_", "\\_");
        text = processToken(text, "/", "\\/");
        // '$' and '.' are escaped at every occurrence, with no pairing check, so none of them can
        // start a highlight, size change or custom emoticon.
        text = text.replace("$", "\\$");
        text = text.replace(".", "\\.");

        return text;
    }

    /**
     * '|' separates command pairs and '=' separates a key from its value, so both are written as
     * %xx hex codes, which parseCommandInValueEscaped turns back into the same characters.
     */
    public static String escapeTextForReply(String text) {
        text = text.replace("|", "%7c");
        text = text.replace("=", "%3d");

        return text;
    }

    /**
     * When token occurs an odd number of times, the last occurrence is replaced by escapedToken
     * and everything else is kept. Worked example: "x_y" with "_" has one match at position 1,
     * giving "x" + "\_" + "y". The substring after lastPos + 1 skips exactly one character, so
     * token must be one character long, as it is for every caller here.
     */
    public static String processToken(String text, String token, String escapedToken) {
        int lastPos;
        String s;

        if (countOccurences(text, token) % 2 != 0) {
            lastPos = text.lastIndexOf(token);
            s = text.substring(0, lastPos) + escapedToken;
            // When the token is the final character there is nothing after it to append.
            if (lastPos < text.length() - 1) {
                s += text.substring(lastPos + 1);
            }
        } else {
            s = text;
        }

        return s;
    }

    /**
     * "%25" is turned back last, so a literal "%253a" ends as "%3a" rather than ":"; if it came
     * first, the new '%' could join the following characters into another code. "%09" becomes a
     * newline.
     */
    public static String removeEscapingFromReplyMsg(String replyMsg) {

        replyMsg = replyMsg.replace("%3a", ":");
        replyMsg = replyMsg.replace("%3d", "=");
        replyMsg = replyMsg.replace("%3b", ";");
        replyMsg = replyMsg.replace("%09", "\n");
        replyMsg = replyMsg.replace("%2c", ",");
        replyMsg = replyMsg.replace("%25", "%");

        return replyMsg;
    }

    /**
     * Adds a leading '#' when missing and forces the alpha byte to opaque, so "ff0000" gives
     * 0xFFFF0000. Any failure, including a null string (startsWith throws) or a bad colour,
     * returns 0.
     */
    public static int safeParseColour(String colourString) {
        int i = 0;

        try {
            if (!colourString.startsWith("#")) {
                colourString = "#" + colourString;
            }

            i = Color.parseColor(colourString) | 0xFF000000;
        } catch (Exception e) {
        }

        return i;
    }

    /**
     * flags 1536 is 0x200 | 0x400, which turns on both the full markup switch in parseNormal
     * (0x200) and custom emoticons in parseSizeChangeOrCustomEmoticon (0x400).
     */
    public MarkupParser(String message, TableCache tableCache, Context context) {
        this.message = message;
        this.flags = 1536L;
        this.tableCache = tableCache;

        this.root.setHasClearScreen(false);
        this.context = context;
    }

    /**
     * Gets its own new TableCache, so mode 1 tables cached by other parser trees are not seen
     * here.
     */
    public MarkupParser(String message, Context context) {
        this(message, new TableCache(), context);
    }

    /**
     * Flushes pending text. When the last root item has type 10 it is cast to TextItem, and if its
     * style is equivalent the text is appended to it instead of adding a new item; so a ':' that
     * handleColon commits and then re-adds as text merges back into one run. Any other item in
     * between, such as an emoticon, starts a new TextItem.
     */
    private void commit() {
        if (!TextUtils.isEmpty(textInAssembly)) {

            boolean concatenated = false;
            if (!root.items.isEmpty()) {
                MarkupItem mostRecentMarkupItem = root.items.get(root.items.size() - 1);
                if (mostRecentMarkupItem.getType() == 10) {
                    TextItem textItem = (TextItem) mostRecentMarkupItem;
                    if (textItem.style.isEquivalentTo(textInAssemblyStyle)) {
                        textItem.setText(textItem.getText() + textInAssembly);
                        concatenated = true;
                    }
                }
            }
            if (!concatenated) {
                // The style is copied rather than shared, because textInAssemblyStyle keeps
                // changing as later toggles are parsed.
                TextItem textItem = new TextItem();

                // Put everything into item
                textItem.style.copyFrom(textInAssemblyStyle);
                textItem.setText(textInAssembly.toString());

                root.items.add(textItem);

            }

            // Emptied only when something was flushed; an empty builder leaves root untouched.
            textInAssembly.setLength(0);

        }
    }

    /**
     * Pairs with an empty key or value are still stored, so "||" adds an entry from "" to "".
     */
    private void commitKeyValuePair() {
        keyValuePairs.put(currentKeyValuePair.key.toString(), currentKeyValuePair.value.toString());

        currentKeyValuePair.key.setLength(0);
        currentKeyValuePair.value.setLength(0);

    }

    /**
     * Builds a CscItem from "bhvr" (a bit mask), "menu" (';'-separated "id,text,nm,meta" entries)
     * and "col" (';'-separated "id,hex" entries). Worked example: bhvr "5" sets bits 1 and 4,
     * giving dontDisplayHeadingOrTabs and clearPreviousMessages, which also flags root for a clear
     * screen. Any exception that reaches the outer catch, such as a non-numeric bhvr, means no
     * CscItem is added at all.
     */
    private void createChatScreenConfig() {
        CscItem cscItem = new CscItem();

        try {
            if (keyValuePairs.containsKey("bhvr")) {
                String bhvr = keyValuePairs.get("bhvr");

                int bhvrInt = Integer.parseInt(bhvr);

                cscItem.behaviour.dontDisplayHeadingOrTabs = ((bhvrInt & 1) != 0);
                cscItem.behaviour.fullScreenMode = ((bhvrInt & 2) != 0);
                cscItem.behaviour.clearPreviousMessages = ((bhvrInt & 4) != 0);
                cscItem.behaviour.dontPlayAudibleAlerts = ((bhvrInt & 8) != 0);
                cscItem.behaviour.setDontDisplaySenderAndTimestamp((bhvrInt & 0x10) != 0);
                cscItem.behaviour.notifyClientAreaSizeChange = ((bhvrInt & 0x20) != 0);
                cscItem.behaviour.showProgressIndicator = ((bhvrInt & 0x40) != 0);
                cscItem.behaviour.addCloseTabOption = ((bhvrInt & 0x80) != 0);

                // Clear previous messages
                if (cscItem.behaviour.clearPreviousMessages) {
                    root.setHasClearScreen(true);
                }
            }
            if (keyValuePairs.containsKey("menu")) {
                String menu = keyValuePairs.get("menu");

                // Split into menu items
                cscItem.menus = new ArrayList<CustomMenuItem>();
                // splitString keeps empty pieces, so a trailing ';' yields an empty entry, which
                // fails the four-token check and is skipped.
                String[] menuList = splitString(menu, ';');
                for (String menuItem : menuList) {
                    String[] list = splitString(menuItem, ',');
                    if (list.length != 4) {
                        markupParserWarning("menu item with wrong amount of tokens");
                    } else {
                        // A non-numeric id stays -1; the entry is still added when its text is
                        // non-empty.
                        int id = -1;
                        try {
                            id = Integer.parseInt(list[0]);
                        } catch (NumberFormatException e) {
                        }

                        String text = list[1];
                        String nm = list[2];
                        String meta = list[3];

                        // Only ids 1 to 7 take part in the default-label rule.
                        if (id >= 1 && id <= 7) {
                            if (TextUtils.isEmpty(text)) {
                                // A type 2 item without text gets a default
                                // label
                                if (id == 2) {
                                    text = "Submit";
                                }
                            }
                        }

                        // Entries whose text is still empty are dropped, which keeps labelled menu
                        // items only.
                        if (!TextUtils.isEmpty(text)) {
                            cscItem.menus.add(new GraphicsMarkupMenuItem(text, id, nm, meta));
                        }
                    }
                }
            }

            if (keyValuePairs.containsKey("col")) {
                String menu = keyValuePairs.get("col");

                // Split into colour items
                cscItem.colors = new ArrayList<CustomColorItem>();
                String[] menuList = splitString(menu, ';');
                for (String menuItem : menuList) {
                    String[] list = splitString(menuItem, ',');
                    if (list.length != 2) {
                        markupParserWarning("color item with wrong amount of tokens");
                    } else {
                        CustomColorItem item = new CustomColorItem();
                        boolean ok = true;

                        // This parseInt has no catch of its own; a non-numeric colour id reaches
                        // the outer catch, which discards the whole CscItem.
                        item.id = Integer.parseInt(list[0]);
                        try {
                            // The value is parsed with a '#' prefix; a colour that cannot be
                            // parsed drops only this entry.
                            item.color = Color.parseColor("#" + list[1]);
                        } catch (Exception e) {
                            ok = false;
                        }

                        if (ok) {
                            cscItem.colors.add(item);
                        }
                    }
                }
            }

            // Added only after all three keys are parsed, so an exception partway through adds no
            // partial CscItem.
            root.items.add(cscItem);
        } catch (Exception e) {
            // Silently ignore
            return;
        }
    }

    /**
     * Adds a CsiItem as constructed; none of the parsed pairs are read.
     */
    private void createChatScreenInfo() {
        CsiItem csiItem = new CsiItem();

        root.items.add(csiItem);
    }

    /**
     * Only the exact lowercase value "true" sets the clear-screen flag; any other value, or no
     * "auto" key, adds nothing.
     */
    private void createClearScreenCommand() {

        // We are, by definition, only interested if auto="true"
        // auto="true" means commit clear right away

        if (getValue("auto").equals("true")) {
            root.setHasClearScreen(true);
        }
    }

    /**
     * Every attribute is copied as a raw string, with "dat" decoded from Base64. When "src" is set
     * and no inline data came in, the bytes are read through ImageFetcher while parsing. Any
     * exception prints a stack trace and no ImageItem is added.
     */
    private void createImage() {
        ImageItem imageItem = new ImageItem();
        try {
            imageItem.src = getValue("src");
            imageItem.dat = Base64.decode(getValue("dat"), 0);
            imageItem.algn = getValue("algn");
            imageItem.flow = getValue("flow");
            imageItem.w = getValue("w");
            imageItem.h = getValue("h");
            imageItem.xo = getValue("xo");
            imageItem.yo = getValue("yo");
            imageItem.fw = getValue("fw");
            imageItem.fh = getValue("fh");
            imageItem.t = getValue("t");
            imageItem.replymsg = getValue("replymsg");
            imageItem.cap = getValue("cap");
            imageItem.mt = getValue("mt");

            if (!TextUtils.isEmpty(imageItem.src) && (imageItem.dat == null || imageItem.dat.length == 0)) {

                // No inline data, so fetch the image from src and fill in
                imageItem.dat = ImageFetcher.fetchImageContents(imageItem.src);
            }

            root.items.add(imageItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty "err" becomes 0. When err is "304" only err and nm are filled and the data,
     * validator and frame fields are skipped; otherwise fw, fh and layer must all be integers, and
     * any parse or decode failure drops the strip.
     */
    private void createImageStrip() {
        ImageStripItem imageStrip = new ImageStripItem();

        String err = getValue("err");
        try {
            imageStrip.err = !err.equals("") ? Integer.parseInt(err) : 0;
            imageStrip.nm = getValue("nm");

            if (!err.equals("304")) {
                imageStrip.setBytes(Base64.decode(getValue("dat"), 0));
                imageStrip.setValidator(getValue("v"));
                imageStrip.fw = Integer.parseInt(getValue("fw"));
                imageStrip.fh = Integer.parseInt(getValue("fh"));
                imageStrip.layer = Integer.parseInt(getValue("layer"));
            }

            imageStrip.gotLatest = true;
            root.items.add(imageStrip);

        } catch (Exception e) {
            // Discard item
            return;
        }
    }

    /**
     * Fills the fields that every command item type shares. displaymsg falls back to the selection
     * message only when the key is absent: "selmsg=Yes" alone gives displaymsg "Yes", while
     * "displaymsg=" present but empty keeps "".
     */
    private void parseCommand(CommandItem commandItem) {
        commandItem.id = getValue("id");
        commandItem.nm = getValue("nm");
        commandItem.setAuto(getBoolean("auto"));
        commandItem.noshow = getBoolean("noshow");
        commandItem.displaymsg = getValue("displaymsg");
        commandItem.setSelectionMsg(getValue("selmsg"));

        // Without an explicit displaymsg the selection message is displayed
        if (!keyValuePairs.containsKey("displaymsg")) {
            commandItem.displaymsg = commandItem.getSelectionMsg();
        }
    }

    /**
     * For type "reply": common command fields plus the reply message.
     */
    private void createLinkCommand() {
        LinkItem linkItem = new LinkItem();

        parseCommand(linkItem);

        linkItem.setReplyMsg(getValue("replymsg"));

        root.items.add(linkItem);
    }

    /**
     * For type "platreq": common command fields plus the destination.
     */
    private void createPlatformRequestCommand() {
        PlatformRequestItem platformRequestItem = new PlatformRequestItem();

        parseCommand(platformRequestItem);
        platformRequestItem.dest = getValue("dest");

        root.items.add(platformRequestItem);
    }

    /**
     * For type "sendsms": common command fields plus destination and message text.
     */
    private void createSendSmsCommand() {
        SendSmsItem sendSmsItem = new SendSmsItem();

        parseCommand(sendSmsItem);
        sendSmsItem.dest = getValue("dest");
        sendSmsItem.msg = getValue("msg");

        root.items.add(sendSmsItem);
    }

    /**
     * Builds a TableItem from the command pairs. The cells need row and column counts: mode 1, or
     * a name with no cached entry, makes the table supply its own counts; otherwise the cached
     * table of that name supplies them. Because cachedTable may be this same object, the col, row
     * and colp values set below are seen when the cells are read. Any exception discards the whole
     * table.
     */
    private void createTable() {
        TableItem table = new TableItem();
        TableItem cachedTable; // supplies the row and column counts for the cells

        // Extract required tags: name, rowcount and colcount
        String width = getValue("w");
        String nm = getValue("nm");
        String col = getValue("col"); // column count
        String colp = getValue("colp");
        String row = getValue("row"); // row count
        String mode = getValue("mode");
        String flow = getValue("flow");
        String al = getValue("al"); // actions
        String sl = getValue("sl");
        String s = getValue("s");
        String sel = getValue("sel");
        String seli = getValue("seli");
        String selm = getValue("selm");
        String ds = getValue("ds");
        String d = getValue("d");

        try {
            // Unless mode 1 is issued, look up the cache for defaults.
            cachedTable = tableCache.getCachedTable(nm);
            // The cache lookup uses nm before any random name is given, so an unnamed table looks
            // up the empty name.
            if ((!TextUtils.isEmpty(mode) && Integer.parseInt(mode) == 1) || (cachedTable == null)) {
                cachedTable = table;
            }
            // If there is no name, this item gets a random name.
            if (nm.equals("")) {
                nm = "unnamed_table_" + (new Random().nextInt());
            }

            // Default width
            if (width.equals("")) {
                // With the default, parseWidth always runs, and "0" gives a value of 0 with unit
                // 0.
                width = "0";
            }

            table.name = nm;
            if (!width.equals("")) {
                table.width = parseWidth(table, width);
            }
            if (!col.equals("")) {
                table.columnCount = Integer.parseInt(col);
            }
            if (!row.equals("")) {
                table.rowCount = Integer.parseInt(row);
            }
            if (!mode.equals("")) {
                // mode is kept as an Integer so that null marks "no mode given" for the caching
                // check below.
                table.mode = new Integer(Integer.parseInt(mode));
            }
            if (!flow.equals("")) {
                table.flow = Integer.parseInt(flow);
            }
            // Runs after "col", so when colp is given its entry count replaces the column count
            // from "col".
            if (!colp.equals("")) {
                extractColumnWidthsFromTable(table, colp);
            }
            if (!al.equals("")) {
                extractActionsFromTable(table, al);
            }
            if (!sl.equals("")) {
                extractExtraStylesFromTable(table, sl);
            }
            if (!s.equals("")) {
                table.tableStyle = parseStyle(table, s);
            }
            if (!sel.equals("")) {
                table.selectionRectangleLocation = parseCoordinate(table, sel);
            }
            if (!seli.equals("")) {
                table.selectionRectangleFrames = parseFrameList(table, seli);
            }
            if (!selm.equals("")) {
                table.selectionRectMode = Integer.parseInt(selm);
            }
            if (!ds.equals("")) {
                table.defaultSelections = parseFrameList(table, ds);
            }
            // Cells are parsed last, after the styles, actions and frame lists they refer to by
            // index.
            if (!d.equals("")) {
                extractCellsFromTable(table, d, cachedTable);
            }

            // add the current table to the list of root items
            root.items.add(table);

            // Mode 1 tables are cached under their name
            if ((table.mode != null) && (table.mode.intValue() == 1)) {
                tableCache.cacheTable(table);
            }
        } catch (Exception e) {
            return;
        }

    }

    /**
     * True when terminatingCharacter occurs after idx; with newlineBreaks it must also come before
     * the next newline, if there is one. Worked example: at idx 0 of "*bold*" the '*' is found at
     * 5, so true; for "*a\nb*" with newlineBreaks the '*' at 4 lies after the newline at 2, so
     * false. Every caller in this class passes false.
     */
    private boolean doesStateTerminate(char terminatingCharacter, boolean newlineBreaks) {
        boolean doesTerminate;
        int terminatingPosition = input.indexOf(terminatingCharacter, idx + 1);

        doesTerminate = terminatingPosition > 0;

        if (newlineBreaks) {
            int newLinePosition = input.indexOf('\n', idx + 1);

            if (newLinePosition > 0) {
                doesTerminate &= terminatingPosition < newLinePosition;
            }
        }

        return doesTerminate;
    }

    /**
     * Emoticons are tried before any markup. For the listed lead characters a two-character code
     * is tried, then a three-character one; at or above EMOJI_START the full code point is looked
     * up. On a match idx is moved to the code's last character, because startParse adds one more.
     */
    private boolean emoticonParsedFromText() {
        boolean parsed = false;

        Emoticon emoticon = null;

        char current = input.charAt(idx);

        switch (current) {
            // Plain text emoticon codes of two or three chars
            case ':':
            case ';':
            case '(':
            case '8':
            case 'P':
                // A two-character code needs idx + 2 <= length; the three-character try checks its
                // own bound.
                if ((idx + 2) <= input.length()) {
                    // Get 2 chars
                    String code = input.substring(idx, idx + 2);
                    emoticon = EmoticonManager.INSTANCE.get(context, code);

                    if (emoticon == null && (idx + 3) <= input.length()) {
                        // Get 3 chars
                        code = input.substring(idx, idx + 3);
                        emoticon = EmoticonManager.INSTANCE.get(context, code);
                    }

                    // Worked example: if only a three-character code is known, idx moves forward
                    // by 2, and the next loop reads the character after the code.
                    if (emoticon != null) {
                        // -1 as on next loop we need add 1 for current char
                        idx += code.length() - 1;
                    }
                }

                break;

            // We have some extra emoticon codes, but these start at
            // 0x2600 which is 9728
            default:
                if (current >= EMOJI_START) {
                    // codePointAt joins a surrogate pair, so charCount below is 2 for such
                    // characters and idx skips the low surrogate.
                    int codePoint = input.codePointAt(idx);

                    emoticon = EmoticonManager.INSTANCE.get(context, codePoint);

                    if (emoticon != null) {
                        // On next loop we need add 1 for current char
                        idx += Character.charCount(codePoint) - 1;
                    }
                }
                break;

        }

        // Pending text is committed first so the emoticon lands after the text that came before
        // it.
        if (emoticon != null) {
            commit();
            addItem(new EmoticonItem(emoticon));
            parseState = PARSE_STATE_NORMAL;
            parsed = true;
        }

        return parsed;
    }

    /**
     * Does not commit pending text; callers commit first when order matters.
     */
    private void addItem(MarkupItem markupItem) {
        root.items.add(markupItem);
    }

    /**
     * al holds ';'-separated actions of the form "name,params..."; the array index is what a
     * cell's "a=" value points to. Names other than sel, place and submit keep action 0, for which
     * parseCommandParm returns null.
     */
    private void extractActionsFromTable(TableItem table, String al) {
        String[] commands = splitString(al, ';');
        String[] commandTokens;
        String commandName;
        int currentCommand = 0;

        table.actions = new TableItem.Action[commands.length];

        for (String command : commands) {
            commandTokens = splitString(command, ',');
            commandName = commandTokens[0];

            table.actions[currentCommand] = table.new Action();

            if (commandName.equals("sel")) {
                table.actions[currentCommand].action = 1;
            } else if (commandName.equals("place")) {
                table.actions[currentCommand].action = 2;
            } else if (commandName.equals("submit")) {
                table.actions[currentCommand].action = 3;
            }

            table.actions[currentCommand].parameter = parseCommandParm(table, table.actions[currentCommand], commandTokens);

            currentCommand++;
        }
    }

    /**
     * d holds ';'-separated key-value cell strings joined by '~', in row-major order. At least
     * rows * cols strings are needed; extra strings are ignored, and with fewer, or with counts
     * under 1, no cells are built. Keys are "a" (action index), "s" (style index), "i" (frames)
     * and "t" (text), and each cell's text is parsed by a new parser sharing tableCache and
     * context.
     */
    private void extractCellsFromTable(TableItem table, String d, TableItem cachedTable) {
        int rows = cachedTable.rowCount;
        int cols = cachedTable.columnCount;
        TableItem.Cell cell;
        String[] cellStrings;
        String cellString;
        String[] kvps;
        String key;
        String value;
        String cellText;
        int equalsAt;

        if ((rows >= 1) && (cols >= 1)) {
            // The number of cols and rows (may) exist
            cellStrings = splitString(d, '~'); // An array of cell strings to
            // process

            if ((long) cellStrings.length >= ((long) cols * rows)) {
                int[] dimensions = new int[2];
                dimensions[0] = rows;
                dimensions[1] = cols;

                // Builds a rows by cols array of Cell, the same shape as new Cell[rows][cols].
                table.cells = (TableItem.Cell[][]) Array.newInstance(TableItem.Cell.class, dimensions);

                for (int rowNum = 0; rowNum < rows; rowNum++) {
                    for (int colNum = 0; colNum < cols; colNum++) {

                        // For each cell:
                        table.cells[rowNum][colNum] = table.new Cell();
                        cell = table.cells[rowNum][colNum];

                        // Get the cell string that corresponds to this cell.
                        cellString = cellStrings[rowNum * cols + colNum];

                        // Everything after the first "t=" is URL-encoded before the ';' split, so
                        // ';' and '=' inside the text survive: "s=1;t=a;b" becomes "s=1;t=a%3Bb",
                        // which splits into two pairs and decodes back to "a;b". It follows that
                        // "t" has to be the last key in a cell.
                        if (cellString.contains("t=")) {
                            String text;
                            String rest;

                            try {
                                text = cellString.substring(cellString.indexOf("t=") + 2, cellString.length());
                                text = URLEncoder.encode(text, "UTF-8");
                                rest = cellString.substring(0, cellString.indexOf("t="));
                                cellString = rest + "t=" + text;
                            } catch (Exception e) {
                            }

                        }

                        // Split into key-value pairs
                        kvps = splitString(cellString, ';'); // An array of
                        // keys-value pairs
                        cellText = null;

                        for (String kvp : kvps) {
                            // Breaks any key-value string up into two parts,
                            // key and value
                            equalsAt = kvp.indexOf('=');

                            // A piece with no '=' or with '=' first has no key and is skipped.
                            if ((equalsAt == -1) || (equalsAt == 0)) {
                                // Not in valid format or key/value not specified
                                // - do nothing
                            } else {
                                value = "";
                                key = kvp.substring(0, equalsAt);

                                // A trailing '=' gives an empty value; for "a" and "s" that
                                // becomes the index -1.
                                if (!kvp.endsWith("=")) {
                                    // a value is present
                                    value = kvp.substring(equalsAt + 1);
                                }

                                try {
                                    if (key.equals("a")) {
                                        // Actions

                                        if (!value.equals("")) {
                                            cell.actionListIndex = Integer.parseInt(value);
                                        } else {
                                            cell.actionListIndex = -1;
                                        }

                                    } else if (key.equals("s")) {
                                        // Styles

                                        if (!value.equals("")) {
                                            cell.styleListIndex = Integer.parseInt(value);
                                        } else {
                                            cell.styleListIndex = -1;
                                        }

                                    } else if (key.equals("i")) {
                                        // Images

                                        cell.cellImages = parseFrameList(table, value);

                                    } else if (key.equals("t")) {
                                        // Text - URL decoded

                                        cellText = URLDecoder.decode(value, "UTF-8");
                                    }
                                } catch (Exception e) {
                                    // If we encounter any issue with this
                                    // key-value pair, ignore it and go to the
                                    // next.
                                }
                            }
                        }
                        // Counts the characters of the decoded cell text, markup included, before
                        // parsing; a cell without text counts 0.
                        cell.characterCount = (cellText != null ? cellText.length() : 0);

                        MarkupParser parser = new MarkupParser(cellText, tableCache, context);

                        // Recursively parse the cell text
                        if (cellText != null) {
                            // Cells without "t" keep their default markupItems.
                            cell.markupItems = parser.parse();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets both the widths and the column count from the ';' list: "50%;50%" gives 2 columns, each
     * of value 50 and unit 1.
     */
    private void extractColumnWidthsFromTable(TableItem table, String colp) {
        String[] colWidths = splitString(colp, ';');
        int currentColumn = 0;

        table.columnCount = colWidths.length;
        table.columnWidths = new TableItem.Length[colWidths.length];

        for (String colWidth : colWidths) {

            table.columnWidths[currentColumn] = parseWidth(table, colWidth);
            currentColumn++;
        }
    }

    /**
     * The array index is what a cell's "s=" value points to.
     */
    private void extractExtraStylesFromTable(TableItem table, String sl) {
        String[] styles = splitString(sl, ';');
        int currentStyle = 0;

        table.styleList = new TableItem.Style[styles.length];

        for (String style : styles) {

            table.styleList[currentStyle] = parseStyle(table, style);
            currentStyle++;
        }

    }

    /**
     * tokens[0] is the style name. Two tokens set all four sides from one width; otherwise tokens
     * 1 to 4 are top, right, bottom and left. Three or four tokens index past the array, and the
     * exception ends the enclosing createTable call, which then adds no table.
     */
    private void fillBoxFromTokenList(TableItem instance, TableItem.StyleBox box, String[] tokens) {
        if (tokens.length == 2) {
            // One value for all 4 sides
            TableItem.Length length = parseWidth(instance, tokens[1]);
            box.left = length;
            box.bottom = length;
            box.right = length;
            box.top = length;
        } else {
            // 4 sides defined, different values
            box.top = parseWidth(instance, tokens[1]);
            box.right = parseWidth(instance, tokens[2]);
            box.bottom = parseWidth(instance, tokens[3]);
            box.left = parseWidth(instance, tokens[4]);
        }
    }

    /**
     * Never returns null: a missing key gives "", which is why callers test equals("").
     */
    private String getValue(String key) {
        return keyValuePairs.containsKey(key) ? keyValuePairs.get(key) : "";
    }

    /**
     * Case-insensitive: "TRUE" and "True" count as true; a missing key gives false.
     */
    private boolean getBoolean(String key) {
        return getValue(key).toLowerCase().equals("true");
    }

    /**
     * Called on every ':' in normal text. The commit comes first so that pending text is not held
     * across a command or vibe; a plain ':' is then appended and merges back into the same text
     * run at the next commit. Only "::op" and ":@" enter the vibe-or-command state; "::x" is left
     * as text, and the second ':' runs through this method again.
     */
    public void handleColon() {
        commit();
        final int charsLeftInString = stringLength - idx;
        // The remaining-length checks keep substring inside the input near its end.
        if (charsLeftInString >= 4) {
            if (input.substring(idx, idx + 4).equals("::op")) {
                parseState = PARSE_STATE_IN_VIBE_OR_COMMAND;
            }
        }

        if (charsLeftInString >= 2) {
            if (input.substring(idx, idx + 2).equals(":@")) {
                parseState = PARSE_STATE_IN_VIBE_OR_COMMAND;
            }
        }

        if (parseState != PARSE_STATE_IN_VIBE_OR_COMMAND) {
            textInAssembly.append(':');
        }
    }

    /**
     * Checks only the first two characters; callers call it only once subParseString holds exactly
     * two.
     */
    private boolean isSubParseStringValidHexCode() {
        char current;

        for (int i = 0; i < 2; i++) {
            current = subParseString.charAt(i);

            if (!isValidHexDigit(current)) {
                return false;
            }
        }

        return true;
    }

    public boolean isValidHexDigit(char ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
    }

    private void markupParserWarning(final String warningMessage) {
    }

    /**
     * Any exception from startParse, including the NullPointerException for a null message, adds
     * the raw input (or "" for null) as one TextItem after whatever items were already added.
     * startParse returns true on both of its paths and the catch sets success to true, so root is
     * what comes back.
     */
    public MarkupItems parse() {
        boolean success;

        try {
            success = startParse();
        } catch (Exception e) {
            TextItem textItem = new TextItem();
            textItem.setText(input == null ? "" : input);
            root.items.add(textItem);

            success = true;
        }

        return success ? root : null;
    }

    /**
     * When several type-1 items are present, each one cast to CscItem, the last one's behaviour
     * wins; with none, a default BehaviourFlags is returned.
     */
    public BehaviourFlags getLastBehaviourFlags() {
        BehaviourFlags flags = new BehaviourFlags();

        if (root != null && root.items != null) {
            for (MarkupItem markupItem : root.items) {
                if (markupItem.getType() == 1) {
                    flags = ((CscItem) markupItem).behaviour;
                }
            }
        }

        return flags;
    }

    /**
     * A '#' prefix or six characters gives an opaque colour; eight characters keep their own alpha
     * byte, as Color.parseColor reads them as AARRGGBB. Any other length gives 0. An unparseable
     * string makes Color.parseColor throw.
     */
    private int parseColor(final String colourCode) {
        if (colourCode.startsWith("#")) {
            return Color.parseColor(colourCode) | 0xFF000000;
        } else if (colourCode.length() == 6) {
            return Color.parseColor("#" + colourCode) | 0xFF000000;
        } else if (colourCode.length() == 8) {
            return Color.parseColor("#" + colourCode);
        }

        return 0;
    }

    /**
     * Takes one character per call after '#'. The first character fixes the form: '?' means all
     * six must be '?', which sets colour 0; a hex digit means all six must be hex. Worked example:
     * "#ff0000x" sets colour 0xFFFF0000 on the sixth digit, then 'x' is plain text.
     */
    private void parseColor() {
        boolean abandon = false;

        // Colours can come in two forms:
        // ??????
        // RRGGBB
        if (TextUtils.isEmpty(subParseString)) {
            if (currentCharacter == '?' || isValidHexDigit(currentCharacter)) {
                subParseString.append(currentCharacter);
            } else {
                abandon = true;
            }
        } else {
            if (subParseString.charAt(0) == '?') {
                if (currentCharacter == '?') {
                    subParseString.append(currentCharacter);
                } else {
                    abandon = true;
                }
            } else {
                if (isValidHexDigit(currentCharacter)) {
                    subParseString.append(currentCharacter);
                } else {
                    abandon = true;
                }
            }
        }

        // Input ending before six characters is shown as typed: for "#ff" at the end of input,
        // "#ff" goes to the text.
        if (!abandon && subParseString.length() != 6 && isAtEnd()) {
            // We are at the end so we need to display what we have
            textInAssembly.append('#');
            textInAssembly.append(subParseString);
            subParseString.setLength(0);
        }

        // Worked example for "#fg": 'f' is stored and 'g' abandons, so idx drops by 1 for "f" and
        // by 1 more to the '#', and startParse's increment then re-reads 'f' in normal state after
        // the literal '#'. The builder reset is possible because parseNormal committed before
        // entering this state.
        if (abandon) {
            // Roll back to the start
            parseState = PARSE_STATE_NORMAL;

            // Step back so the characters after '#' are parsed as text
            idx -= subParseString.length();

            idx--;
            subParseString.setLength(0);
            textInAssembly.setLength(0);
            textInAssembly.append('#');
        }

        if (subParseString.length() == 6) {
            if (!subParseString.toString().equals("??????")) {
                textInAssemblyStyle.color = parseColor(subParseString.toString());
            } else {
                textInAssemblyStyle.color = 0;
            }

            parseState = PARSE_STATE_NORMAL;
            subParseString.setLength(0);
        }
    }

    /**
     * Sets key state and clears the previous command's pairs, then passes the current character
     * on, so it becomes the first key character (the 'o' of "op").
     */
    private void parseCommand() {
        parseState = PARSE_STATE_IN_COMMAND_IN_KEY;
        keyValuePairs.clear();
        currentKeyValuePair.key.setLength(0);
        currentKeyValuePair.value.setLength(0);

        parseCommandInKeyOrValue(true);
    }

    /**
     * Gathers two characters after '%'. Two hex digits become one character, so "%7c" puts '|' in
     * the key; anything else is kept as typed, so "%zz" stays "%zz".
     */
    void parseCommandInKeyEscaped() {
        subParseString.append(currentCharacter);

        try {
            if (subParseString.length() == 2) {
                if (isSubParseStringValidHexCode()) {
                    // Convert the hex value to a character
                    final char charValue = (char) Integer.parseInt(subParseString.toString(), 16);

                    // Add that character to the key
                    currentKeyValuePair.key.append(charValue);
                } else {
                    currentKeyValuePair.key.append("%");
                    currentKeyValuePair.key.append(subParseString);
                }
                parseState = PARSE_STATE_IN_COMMAND_IN_KEY;
                subParseString.setLength(0);

            }
        } catch (Exception e) {
        }
    }

    /**
     * The shared key and value handler. Worked example: "::op=cmd|type=clear:" gives key "op" with
     * value "cmd", then '|' stores it and starts "type", and the final ':' stores "clear" and
     * dispatches. A literal ':', '|' or '%' in a key, or ':', '|' or '%' in a value, has to be
     * written as a %xx code.
     */
    void parseCommandInKeyOrValue(boolean isInKey) {
        switch (currentCharacter) {
            case '%':
                if (isInKey) {
                    parseState = PARSE_STATE_IN_COMMAND_IN_KEY_ESCAPED;
                } else {
                    parseState = PARSE_STATE_IN_COMMAND_IN_VALUE_ESCAPED;
                }
                break;
            case ':':
                // The last pair is stored before dispatch, so processCommandKeyValuePairs sees
                // every pair of the command.
                commitKeyValuePair();
                processCommandKeyValuePairs();
                parseState = PARSE_STATE_NORMAL;
                break;
            case '=':
                // parseState here is KEY or VALUE, matching isInKey, so only the first '=' of a
                // pair switches to the value.
                if (parseState != PARSE_STATE_IN_COMMAND_IN_VALUE) {
                    parseState = PARSE_STATE_IN_COMMAND_IN_VALUE;
                } else {
                    currentKeyValuePair.value.append(currentCharacter);
                }
                break;

            case '|':
                commitKeyValuePair();
                parseState = PARSE_STATE_IN_COMMAND_IN_KEY;
                break;
            default:
                if (isInKey) {
                    currentKeyValuePair.key.append(currentCharacter);
                } else {
                    currentKeyValuePair.value.append(currentCharacter);
                }
        }
    }

    /**
     * Value counterpart of parseCommandInKeyEscaped: "%3d" appends '=', while a pair that is not
     * hex is kept as '%' plus the two characters.
     */
    void parseCommandInValueEscaped() {
        subParseString.append(currentCharacter);

        try {
            if (subParseString.length() == 2) {
                if (isSubParseStringValidHexCode()) {
                    // Convert the hex value to a character
                    final char charValue = (char) Integer.parseInt(subParseString.toString(), 16);

                    // Add that character to the value
                    currentKeyValuePair.value.append(charValue);
                } else {
                    currentKeyValuePair.value.append("%");
                    currentKeyValuePair.value.append(subParseString);
                }

                parseState = PARSE_STATE_IN_COMMAND_IN_VALUE;
                subParseString.setLength(0);

            }
        } catch (Exception e) {
        }
    }

    // This function parses the extra parameters of a action/command.
    private TableItem.ActionParam parseCommandParm(TableItem tableItem, TableItem.Action commandInstance,
            String[] commandTokens) {
        // Token layouts: sel is "sel,frames,limit,autoSubmit"; place is
        // "place,selectedFrames,placedFrames,limit,autoSubmit"; submit is "submit,tableName".
        // Worked example: "sel,grid.1_grid.2,1,0" selects two frames with limit 1 and autoSubmit
        // false, since only "0" means false. Missing or non-numeric tokens give a null parameter,
        // and the action code is kept.
        try {
            TableItem.ActionParam instance;
            switch (commandInstance.action) {
                case 1:
                    TableItem.SelectActionParam selectActionParam = tableItem.new SelectActionParam();
                    selectActionParam.changeSelected = parseFrameList(tableItem, commandTokens[1]);
                    selectActionParam.selectionLimit = Integer.parseInt(commandTokens[2]);
                    selectActionParam.autoSubmit = !commandTokens[3].equals("0");
                    instance = selectActionParam;
                    break;
                case 2:
                    TableItem.PlaceActionParam placeActionParam = tableItem.new PlaceActionParam();
                    placeActionParam.changeSelected = parseFrameList(tableItem, commandTokens[1]);
                    placeActionParam.changePlaced = parseFrameList(tableItem, commandTokens[2]);
                    placeActionParam.placeLimit = Integer.parseInt(commandTokens[3]);
                    placeActionParam.autoSubmit = !commandTokens[4].equals("0");
                    instance = placeActionParam;
                    break;
                case 3:
                    TableItem.SubmitActionParam submitActionParam = tableItem.new SubmitActionParam();
                    submitActionParam.tableName = commandTokens[1];
                    instance = submitActionParam;
                    break;
                default:
                    instance = null;
                    break;
            }

            return instance;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads "column.row": "2.3" gives column 2 and row 3; missing or non-numeric parts give null.
     */
    private TableItem.TableCoordinate parseCoordinate(TableItem table, String sel) {
        String[] tokens = splitString(sel, '.');
        TableItem.TableCoordinate coord = table.new TableCoordinate();
        try {
            coord.column = Integer.parseInt(tokens[0]);
            coord.row = Integer.parseInt(tokens[1]);
        } catch (Exception e) {
            coord = null;
        }

        return coord;

    }

    /**
     * Gathers characters up to '}' and lowercases the code, so ".{Wave}" looks up "wave". An
     * unknown code gets a CustomEmoticon that is put into the EmoticonManager's shared cache, so
     * later lookups of the same code, here or in other parsers, find it.
     */
    private void parseCustomEmoticon() {
        if (currentCharacter != '}') {
            subParseString.append(currentCharacter);
        } else {
            String code = subParseString.toString().toLowerCase();

            // Get emot, if null, transient one is created
            Emoticon emoticon = EmoticonManager.INSTANCE.get(context, code);

            if (emoticon == null) {
                emoticon = new CustomEmoticon(code, "", code);

                // Add to cache so EmoticonManager finds this as the custom one
                EmoticonManager.INSTANCE.put(emoticon.getCode(), emoticon);
            }

            commit();
            addItem(new EmoticonItem(emoticon));
            subParseString.setLength(0);
            parseState = PARSE_STATE_NORMAL;
        }
    }

    /**
     * Reads "strip.n" for frame n, "strip.c" for clear and "strip.s" for select. The strip name is
     * recorded once in detectedImageStripNames before the frame part is checked, so "cards.x"
     * still records "cards" while returning null. Anything other than exactly two parts gives
     * null.
     */
    public TableItem.Frame parseFrame(TableItem instance, String frameString) {
        String[] tokens = splitString(frameString, '.');
        TableItem.Frame frame;
        if (tokens.length != 2) {
            frame = null;
        } else {
            frame = instance.new Frame();
            frame.imageStripName = tokens[0];
            // Add this imageStripName to the list of image strips used by this
            // table.
            if (!instance.detectedImageStripNames.contains(frame.imageStripName)) {
                instance.detectedImageStripNames.add(frame.imageStripName);
            } // Filter repeats
            try {
                if (tokens[1].equals("c")) {
                    frame.frameClear = true;
                } else if (tokens[1].equals("s")) {
                    frame.frameSelect = true;
                } else {
                    frame.frameNumber = Integer.parseInt(tokens[1]);
                }
            } catch (Exception e) {
                frame = null;
            }

        }
        return frame;
    }

    /**
     * Frames are '_'-separated, and unparseable entries stay null in the array. Because
     * splitString returns one piece for an empty string, "" gives an array holding one null frame.
     */
    public TableItem.Frame[] parseFrameList(TableItem instance, String frameListString) {
        String[] frames = splitString(frameListString, '_');
        TableItem.Frame[] frameArray = new TableItem.Frame[frames.length];
        int currentFrame = 0;

        for (String frame : frames) {

            frameArray[currentFrame] = parseFrame(instance, frame);
            currentFrame++;
        }

        return frameArray;
    }

    /**
     * On the closing '$', non-empty text becomes a LinkItem that uses the same string for
     * selection, display and reply, so "$Yes$" offers "Yes" and replies "Yes". "$$" adds nothing.
     * parseNormal committed pending text before this state, so the link keeps its place.
     */
    private void parseHighlight() {
        switch (currentCharacter) {
            case '$':
                // Highlight finished
                // Add a link for non-empty highlighted text
                if (!subParseString.toString().equals("")) {
                    LinkItem link = new LinkItem();
                    link.setSelectionMsg(subParseString.toString());
                    link.displaymsg = subParseString.toString();
                    link.setReplyMsg(subParseString.toString());

                    root.items.add(link);
                }

                subParseString.setLength(0);
                parseState = PARSE_STATE_NORMAL;
                break;
            case '\\':
                parseState = PARSE_STATE_IN_HIGHLIGHT_ESCAPE;
                break;
            default:
                subParseString.append(currentCharacter);
                break;
        }
    }

    /**
     * "\$" becomes '$'; any other backslash pair is kept whole, so "\x" stays "\x" inside the
     * highlight.
     */
    private void parseHighlightEscaped() {
        // We only need to escape $

        if (currentCharacter == '$') {
            subParseString.append('$');
        } else {
            subParseString.append('\\');
            subParseString.append(currentCharacter);
        }

        parseState = PARSE_STATE_IN_HIGHLIGHT;
    }

    /**
     * Emoticons are tried first. With the 0x200 flag bit the full markup set applies; without it
     * only ':' and backslash are special. Bold, underline and italic open only if another copy of
     * the same character follows somewhere later, and any later copy closes them. Worked example:
     * "*hi*" commits, turns bold on, collects "hi", then at the second '*' commits "hi" as bold
     * and turns bold off; "a*b" keeps '*' as text.
     */
    private void parseNormal() {
        if (emoticonParsedFromText()) {
            return;
        }

        if ((flags & 0x200L) != 0) {
            switch (currentCharacter) {
                case '*':
                    // Commit happens before the toggle, so text read so far keeps the old style.
                    commit();

                    if (!textInAssemblyStyle.isBold) {
                        if (doesStateTerminate('*', false)) {
                            textInAssemblyStyle.isBold = true;
                        } else {
                            textInAssembly.append(currentCharacter);
                        }
                    } else {
                        // Any other asterisk will end the bold
                        textInAssemblyStyle.isBold = false;
                    }

                    break;

                // A '.' at the end is plain text; elsewhere the next character decides, and
                // parseSizeChangeOrCustomEmoticon puts the '.' back if nothing matches.
                case '.':
                    if (isAtEnd()) {
                        textInAssembly.append(".");
                    } else {
                        // Commit what we have at the moment, then look for a
                        // size change or custom emoticon
                        commit();
                    }

                    parseState = PARSE_STATE_IN_FONT_SIZE_CHANGE_OR_CUSTOM_EMOTICON;
                    break;

                case '_':
                    commit();

                    if (!textInAssemblyStyle.isUnderLine) {
                        if (doesStateTerminate('_', false)) {
                            textInAssemblyStyle.isUnderLine = true;
                        } else {
                            textInAssembly.append(currentCharacter);
                        }
                    } else {
                        // Any other underscore will end the underline
                        textInAssemblyStyle.isUnderLine = false;
                    }

                    break;

                case '/':
                    commit();

                    if (!textInAssemblyStyle.isItalic) {
                        if (doesStateTerminate('/', false)) {
                            textInAssemblyStyle.isItalic = true;
                        } else {
                            textInAssembly.append(currentCharacter);
                        }
                    } else {
                        // Any other slash will end the italics
                        textInAssemblyStyle.isItalic = false;
                    }

                    break;

                // A final '#' cannot start a colour, so it is kept as text.
                case '#':
                    if (isAtEnd()) {
                        textInAssembly.append('#');
                    } else {
                        commit();
                        parseState = PARSE_STATE_IN_COLOUR;
                    }

                    break;

                // Enters the highlight only when another '$' follows; otherwise the '$' is text.
                case '$':
                    commit();

                    // Only a highlight if a closing $ follows
                    if (doesStateTerminate('$', false)) {
                        parseState = PARSE_STATE_IN_HIGHLIGHT;
                    } else {
                        textInAssembly.append(currentCharacter);
                    }

                    break;

                case ':':
                    handleColon();
                    break;
                case '<':
                    parseChatroomNick();
                    break;
                case '\\':
                    parseState = PARSE_STATE_IN_NORMAL_ESCAPE;
                    break;
                // Every 'h' starts URL detection with itself as the first character; parseHttp
                // hands back the characters whenever the "http" prefix fails.
                case 'h':
                    commit();
                    parseState = PARSE_STATE_IN_HTTP;
                    parseHttp();
                    break;
                default:
                    textInAssembly.append(currentCharacter);
                    break;
            }
        } else {
            switch (currentCharacter) {
                case ':':
                    handleColon();
                    break;
                case '\\':
                    parseState = PARSE_STATE_IN_NORMAL_ESCAPE;
                    break;
                default:
                    textInAssembly.append(currentCharacter);
                    break;
            }
        }
    }

    /**
     * The listed characters lose their backslash; any other character keeps it, so "\*" gives "*"
     * while "\n" (backslash, n) stays two characters.
     */
    private void parseNormalEscaped() {
        // Only special characters are allowed here:
        // * _ / # . $ : \ ' "
        // Everything else results in the backslash and the character being
        // added to the text

        switch (currentCharacter) {
            case '*':
            case '_':
            case '/':
            case '#':
            case '.':
            case '$':
            case ':':
            case '\\':
            case '\'':
            case '\"':
                textInAssembly.append(currentCharacter);
                break;
            default:
                textInAssembly.append('\\');
                textInAssembly.append(currentCharacter);
                break;
        }

        parseState = PARSE_STATE_NORMAL;
    }

    /**
     * ".+" and ".-" change fontSizeOffset by one and add up: ".+.+" gives +2. ".{" starts a custom
     * emoticon only with the 0x400 flag bit; otherwise it falls through to the default branch.
     */
    private void parseSizeChangeOrCustomEmoticon() {
        switch (currentCharacter) {
            case '+':
                textInAssemblyStyle.fontSizeOffset++;
                parseState = PARSE_STATE_NORMAL;
                break;

            case '-':
                textInAssemblyStyle.fontSizeOffset--;
                parseState = PARSE_STATE_NORMAL;
                break;

            case '{':
                if ((flags & 0x400L) != 0) {
                    parseState = PARSE_STATE_IN_CUSTOM_EMOTICON;
                    break;
                }
                // Falls through when custom emoticons are not enabled

            default:
                // Not a valid character
                textInAssembly.append('.');
                // Steps back so the character after '.' is read again in normal state: ".a" gives
                // the text ".a".
                idx--;
                parseState = PARSE_STATE_NORMAL;
                break;
        }
    }

    /**
     * Parameters are '_'-separated, each ','-separated, as in "pad,2_col,ff0000"; unknown
     * parameter names are ignored.
     */
    private TableItem.Style parseStyle(TableItem instance, String styleString) {
        String[] parms = splitString(styleString, '_');
        TableItem.Style style = instance.new Style();

        // For each parameter in style string:
        for (String parm : parms) {
            parseStyleParm(style, instance, parm);
        }

        return style;
    }

    /**
     * Colours are kept as raw strings. A missing token after "col", "bg" or "bdrcol" throws
     * ArrayIndexOutOfBoundsException, which only the caller's catch stops; a bad "algn" number is
     * caught here and leaves alignment unchanged.
     */
    private void parseStyleParm(TableItem.Style style, TableItem instance, String parmString) {
        String[] tokens = splitString(parmString, ',');

        // Parse out the tokens and record as appropriate:
        if (tokens[0].equals("marg")) {
            // marg,<all> or marg,<top>,<right>,<bottom>,<left>
            style.margin = instance.new StyleBox();
            fillBoxFromTokenList(instance, style.margin, tokens);
        } else if (tokens[0].equals("brd")) {
            // brd,<all> or brd,<top>,<right>,<bottom>,<left>
            style.border = instance.new StyleBox();
            fillBoxFromTokenList(instance, style.border, tokens);
        } else if (tokens[0].equals("pad")) {
            // pad,<all> or pad,<top>,<right>,<bottom>,<left>
            style.padding = instance.new StyleBox();
            fillBoxFromTokenList(instance, style.padding, tokens);
        } else if (tokens[0].equals("col")) {
            // Text colour
            style.textColor = tokens[1];
        } else if (tokens[0].equals("bg")) {
            // Background colour
            style.backgroundColor = tokens[1];
        } else if (tokens[0].equals("bdrcol")) {
            // Border colour
            style.borderColor = tokens[1];
        } else if (tokens[0].equals("algn")) {
            try {
                style.alignment = Integer.parseInt(tokens[1]);
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    private void parseVibe() {
        if (currentCharacter >= '0' && currentCharacter <= '9') {
            VibeItem item = new VibeItem();
            item.vibeId += currentCharacter;

            addItem(item);
        } else {
            textInAssembly.append(":@");
            textInAssembly.append(currentCharacter);
        }

        parseState = PARSE_STATE_NORMAL;
    }

    /**
     * Ends URL detection. With more than one character gathered, only the first ('h') goes to text
     * and idx rewinds so the rest is read again in normal state: for "hi", 'i' fails at length 2,
     * "h" is output, idx steps back one, and startParse's increment re-reads 'i'.
     */
    private void notUri() {
        if (subParseString.length() > 1) {
            textInAssembly.append(subParseString.substring(0, 1));
            idx -= subParseString.length() - 1;
        } else {
            textInAssembly.append(subParseString);
        }
        parseState = PARSE_STATE_NORMAL;
        subParseString.setLength(0);
    }

    /**
     * ChatRoomNickItem.PATTERN is matched with lookingAt, so it must match starting at the current
     * '<'. On a match, idx skips the nick and ChatRoomNickItem.MARKERS_LEN characters, less one
     * for startParse's increment.
     */
    private void parseChatroomNick() {
        if (parseState == PARSE_STATE_NORMAL) {
            final String nick;
            final ChatRoomNickItem nickItem;
            final Matcher matcher = ChatRoomNickItem.PATTERN.matcher(input.substring(idx, input.length()));

            if (matcher.lookingAt()) {
                nick = matcher.group(1);
                nickItem = new ChatRoomNickItem(matcher.group(1));
                commit();
                addItem(nickItem);
                idx += nick.length() + ChatRoomNickItem.MARKERS_LEN - 1;
            } else {
                textInAssembly.append(currentCharacter);
            }
        }
    }

    /**
     * Checks the prefix case-insensitively by length: characters 2 and 3 must be 't' and character
     * 4 'p'; later characters are not checked. A URL ends at a space, newline, carriage return or
     * the end of input, and anything under six characters goes back to text through notUri.
     */
    private void parseHttp() {
        subParseString.append(currentCharacter);

        final boolean isUrlTerminator = currentCharacter == ' ' || currentCharacter == '\n' || currentCharacter == '\r';
        final boolean isEndOfUrl = isUrlTerminator || isAtEnd();

        if (isEndOfUrl) {
            if (subParseString.length() < 6) {
                notUri();
            } else {
                if (isUrlTerminator) {
                    subParseString.deleteCharAt(subParseString.length() - 1);
                    idx--;
                }

                final String url = subParseString.toString();
                final HttpItem httpItem = new HttpItem();
                httpItem.setUri(url);
                addItem(httpItem);
                commit();
                subParseString.setLength(0);
            }
        }

        // After a URL is built or notUri runs, subParseString is empty, so this length check does
        // nothing.
        switch (subParseString.length()) {
            case 2:
            case 3:
                if (currentCharacter != 't' && currentCharacter != 'T') {
                    notUri();
                }
                break;
            case 4:
                if (currentCharacter != 'p' && currentCharacter != 'P') {
                    notUri();
                }
                break;
            default:
                break;
        }
    }

    private boolean isAtEnd() {
        return idx == stringLength - 1;
    }

    /**
     * The character after the first ':'. The ':' case needs one more ':' later on to close the
     * command; otherwise "::" is kept as text and the rest of the input is read as text.
     */
    private void parseVibeOrCommand() {
        switch (currentCharacter) {
            case ':':
                // Wait for the second colon - search
                if (doesStateTerminate(':', false)) {
                    parseState = PARSE_STATE_IN_COMMAND;
                } else {
                    textInAssembly.append("::");
                    parseState = PARSE_STATE_NORMAL;
                }

                break;
            case '@':
                parseState = PARSE_STATE_IN_VIBE;
                break;
            default:
                // This is not a vibe or command - put back the first :
                parseState = PARSE_STATE_NORMAL;
                textInAssembly.append(':');
                parseNormal();
                break;
        }
    }

    /**
     * Leading digits give the value and the letters anywhere in the string set the flags. Unit
     * checks run in order, so a later match wins: '*' over 'p' over '%'. Worked example: "30%c"
     * gives value 30, unit 1, locked; "*" has no digits, so parseInt on "" throws and the value
     * becomes 0 with unit 3.
     */
    public TableItem.Length parseWidth(TableItem instance, String widthString) {
        TableItem.Length width = instance.new Length();

        int length = widthString.length();
        int position = 0;
        for (position = 0; position < length; position++) {
            char digit = widthString.charAt(position);
            if (digit < '0' || digit > '9') {
                break;
            }

        }

        // Work out the units
        width.unit = 0;
        if (widthString.indexOf('%') >= 0) width.unit = 1; // %
        if (widthString.indexOf('p') >= 0) width.unit = 2; // p
        if (widthString.indexOf('*') >= 0) width.unit = 3; // *
        // If the 'c' flag is set, then the width is locked
        if (widthString.indexOf('c') >= 0) width.locked = true;

        try {
            width.value = Integer.parseInt(widthString.substring(0, position));
        } catch (Exception e) {
            width.value = 0;
        }
        return width;
    }

    /**
     * Runs on the command's closing ':' with all its pairs collected. An unknown "op" or "type",
     * or a missing one, adds nothing.
     */
    private void processCommandKeyValuePairs() {

        String op = getValue("op");

        if (op.equals("cmd")) {
            // Command
            String type = getValue("type");

            if (type.equals("clear")) {
                createClearScreenCommand();
            } else if (type.equals("reply")) {
                createLinkCommand();
            } else if (type.equals("sendsms")) {
                createSendSmsCommand();
            } else if (type.equals("platreq")) {
                createPlatformRequestCommand();
            }
        } else if (op.equals("img")) {
            // Image
            createImage();
        } else if (op.equals("csc")) {
            // Chat screen config
            createChatScreenConfig();
        } else if (op.equals("csi")) {
            // Chat screen info
            createChatScreenInfo();
        } else if (op.equals("is")) {
            createImageStrip();
        } else if (op.equals("tbl")) {
            // We have encountered a table item
            createTable();
        }
    }

    /**
     * Unlike String.split, ch is taken literally and empty pieces are kept, trailing ones
     * included: "a;;b;" gives "a", "", "b", "". The result always has at least one element, so ""
     * gives one empty string, and callers can read element 0 without a check.
     */
    private String[] splitString(String inputString, char ch) {
        char read;

        ArrayList<String> split = new ArrayList<String>();
        StringBuilder temp = new StringBuilder();

        for (int i = 0; i < inputString.length(); i++) {
            read = inputString.charAt(i);
            if (read == ch) {

                // Split string
                split.add(temp.toString());
                temp.setLength(0);
            } else {
                temp.append(read);
            }
        }

        // Add the last chunk
        split.add(temp.toString());

        String[] returnArray = new String[split.size()];

        int j = 0;
        for (String s : split) {
            returnArray[j] = s;
            j++;
        }

        return returnArray;
    }

    /**
     * A null message throws at length(), and parse catches it; an empty one adds no items. Only
     * textInAssembly is flushed at the end: characters still held in subParseString or
     * keyValuePairs when input runs out, such as an unclosed ".{abc", are not added.
     */
    boolean startParse() {
        input = message;

        stringLength = input.length();

        if (stringLength == 0 || TextUtils.isEmpty(input)) {
            return true;
        }

        do {
            currentCharacter = input.charAt(idx);

            switch (parseState) {
                case PARSE_STATE_NORMAL:
                    // Carriage returns are skipped only in normal state; continue jumps to the
                    // loop test, so idx is moved here rather than at the bottom.
                    if (currentCharacter == '\r') {
                        idx++;
                        continue;
                    } else {
                        parseNormal();
                    }
                    break;

                case PARSE_STATE_IN_NORMAL_ESCAPE:
                    parseNormalEscaped();
                    break;

                case PARSE_STATE_IN_CUSTOM_EMOTICON:
                    parseCustomEmoticon();
                    break;

                case PARSE_STATE_IN_COLOUR:
                    parseColor();
                    break;

                case PARSE_STATE_IN_FONT_SIZE_CHANGE_OR_CUSTOM_EMOTICON:
                    parseSizeChangeOrCustomEmoticon();
                    break;

                case PARSE_STATE_IN_HIGHLIGHT:
                    parseHighlight();
                    break;

                case PARSE_STATE_IN_HIGHLIGHT_ESCAPE:
                    parseHighlightEscaped();
                    break;

                case PARSE_STATE_IN_VIBE:
                    parseVibe();
                    break;

                case PARSE_STATE_IN_VIBE_OR_COMMAND:
                    parseVibeOrCommand();
                    break;

                case PARSE_STATE_IN_COMMAND:
                    parseCommand();
                    break;

                case PARSE_STATE_IN_COMMAND_IN_KEY_ESCAPED:
                    parseCommandInKeyEscaped();
                    break;

                case PARSE_STATE_IN_COMMAND_IN_KEY:
                    parseCommandInKeyOrValue(true);
                    break;

                case PARSE_STATE_IN_COMMAND_IN_VALUE_ESCAPED:
                    parseCommandInValueEscaped();
                    break;

                case PARSE_STATE_IN_COMMAND_IN_VALUE:
                    parseCommandInKeyOrValue(false);
                    break;

                case PARSE_STATE_IN_HTTP:
                    parseHttp();
                    break;

                default:
                    break;
            }

            // This increment after every handler is why handlers that want the current character
            // read again subtract one from idx.
            idx++;
        } while (idx < stringLength);

        // Flushes the text left after the last character, which has no later item to trigger a
        // commit.
        commit();

        return true;
    }
}
