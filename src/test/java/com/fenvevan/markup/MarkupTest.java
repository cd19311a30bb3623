/*
 * Tests how markup messages are parsed, stored, built into styled text and laid out. MarkupParser
 * turns a message into MarkupItems, reading and filling the TableCache it is handed. Table
 * messages sent one after another are merged through TableCache.updateViaItem. Items then become
 * styled text through MarkupBuilder, or entities through EntityFactory, which EntityLayout places
 * on lines. A Proxy stands in for AppControl: it answers getContext and getAppState (in one test
 * also getColorStack) and returns null for every other method.
 */
package com.fenvevan.markup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.markup.core.ChatMessageView;
import com.fenvevan.markup.core.EntityFactory;
import com.fenvevan.markup.core.EntityLayout;
import com.fenvevan.markup.core.EntityLayoutItem;
import com.fenvevan.markup.entity.Entity;
import com.fenvevan.markup.entity.TableEntity;
import com.fenvevan.markup.entity.TextEntity;
import com.fenvevan.markup.emoticon.Emoticon;
import com.fenvevan.markup.items.ChatRoomNickItem;
import com.fenvevan.markup.items.EmoticonItem;
import com.fenvevan.markup.items.LinkItem;
import com.fenvevan.markup.items.MarkupItem;
import com.fenvevan.markup.items.MarkupItems;
import com.fenvevan.markup.items.TableItem;
import com.fenvevan.markup.items.TextItem;
import com.fenvevan.markup.parser.MarkupParser;
import com.fenvevan.markup.utility.AppControl;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.markup.utility.CellInformation;
import com.fenvevan.markup.utility.ColorStack;
import com.fenvevan.markup.utility.TableCache;
import com.fenvevan.util.ParcelUtils;
import com.fenvevan.util.cache.BitmapData;
import com.fenvevan.util.cache.ImageCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * Job 3: an app message is parsed into items, stored as the app stores them, and built into
 * styled text.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkupTest {

    @Test
    public void parsesStylesEmoticonReplyLinkAndTableThenBuildsStyledText() {
        Context context = RuntimeEnvironment.getApplication();
        // The message packs bold text, a reply command, an escaped colon, a colour, an emoticon
        // and, on a second line, a two-column table into one string.
        String message = "Hi *there*, ::op=cmd|type=reply|nm=q1|selmsg=(No)|replymsg=no%3a1: #ff0000red#?????? .{wave}\n"
                + "::op=tbl|nm=grid|mode=1|w=100%|col=2|row=1|colp=50%;50%|d=t=*A*~t=B:";
        TableCache cache = new TableCache();
        // The same cache goes to the parser here and to decode below.
        MarkupItems items = new MarkupParser(message, cache, context).parse();

        // The types are boxed, so toArray can be compared with the Object[] below.
        ArrayList<Integer> types = new ArrayList<Integer>();
        for (MarkupItem item : items.getItems()) {
            types.add(item.getType());
        }
        // Ten items are expected: the reply command becomes item 3 and the table closes the list
        // as item 9.
        assertArrayEquals(new Object[]{MarkupItem.TYPE_TEXT, MarkupItem.TYPE_TEXT, MarkupItem.TYPE_TEXT,
                MarkupItem.TYPE_LINK, MarkupItem.TYPE_TEXT, MarkupItem.TYPE_TEXT, MarkupItem.TYPE_TEXT,
                MarkupItem.TYPE_EMOTICON, MarkupItem.TYPE_TEXT, MarkupItem.TYPE_TABLE}, types.toArray());
        LinkItem reply = (LinkItem) items.getItems().get(3);
        assertEquals("No", reply.getText());
        // The reply text is unescaped, so "no%3a1" arrives as "no:1".
        assertEquals("no:1", reply.getReplyMsg());
        TableItem table = (TableItem) items.getItems().get(9);
        assertEquals(2, table.columnCount);
        assertEquals(1, table.rowCount);

        // The app stores the items as a blob and builds the text from what it reads back.
        MarkupItems stored = MarkupItems.decode(ParcelUtils.encode(items), cache);
        // The builder gets the decoded items rather than the parsed ones, so anything the encode
        // and decode round trip drops shows up as a difference in the text.
        CharSequence text = new MarkupBuilder(context).setMarkupItems(stored).build();
        // The asterisks are gone, and the reply shows its selmsg text "No", not its command.
        assertEquals("Hi there,  No  red wave\n", text.toString());
        Spanned spanned = (Spanned) text;
        // Taking index 0 relies on the bold span being the first StyleSpan found.
        StyleSpan bold = spanned.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("there", text.subSequence(spanned.getSpanStart(bold), spanned.getSpanEnd(bold)).toString());
        ForegroundColorSpan red = spanned.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        // The colour ff0000 from the message comes back with full alpha added.
        assertEquals(0xffff0000, red.getForegroundColor());
        assertEquals("red", text.subSequence(spanned.getSpanStart(red), spanned.getSpanEnd(red)).toString());
    }

    private static MarkupItems parse(String message, TableCache cache) {
        return new MarkupParser(message, cache, RuntimeEnvironment.getApplication()).parse();
    }

    /** The plain text that a message leaves, item by item. */
    private static String text(MarkupItems items) {
        // Links, emoticons and tables add nothing, so only the text runs remain.
        StringBuilder text = new StringBuilder();
        for (MarkupItem item : items.getItems()) {
            if (item.getType() == MarkupItem.TYPE_TEXT) {
                text.append(((TextItem) item).getText());
            }
        }
        return text.toString();
    }

    @Test
    public void plainCharactersThatStartNoMarkupStayInTheText() {
        // A "<" that does not open a nick stays in the text, as does "::op" without "=".
        assertEquals("I <3 you, a < b", text(parse("I <3 you, a < b", new TableCache())));
        assertEquals("x ::op y", text(parse("x ::op y", new TableCache())));

        // A group chat line: the sender's nick, then a body of several lines.
        MarkupItems items = parse("<bob>\nline1\nline2", new TableCache());
        // The nick is kept apart from the items, so text(items) returns only the body, without the
        // newline that follows the nick.
        ChatRoomNickItem nick = items.getChatRoomNickItem();
        assertEquals("bob", nick.getText());
        assertEquals("line1\nline2", text(items));

        // Reply text is unescaped once: "%25" stands for a "%" that is kept as sent.
        assertEquals("50%3a", MarkupParser.removeEscapingFromReplyMsg("50%253a"));
        // Each escape is decoded once: "%3a" gives ":" and "%3d" gives "=".
        assertEquals("a:b=c", MarkupParser.removeEscapingFromReplyMsg("a%3ab%3dc"));
    }

    @Test
    public void aModifiedTableIsMergedIntoTheCachedOne() {
        TableCache cache = new TableCache();
        // The first message defines the whole table (mode=1). The second message (mode=2) gives no
        // size and leaves its first cell empty before "~", so only the second cell changes.
        String[] messages = {
                "::op=tbl|nm=grid|mode=1|col=2|row=1|colp=40;40|d=t=A~t=B:",
                "::op=tbl|nm=grid|mode=2|d=~t=Z:"};
        for (String message : messages) {
            // As the app payload hands each table to the app's cache.
            for (MarkupItem item : parse(message, cache).getItems()) {
                // The cast relies on each message holding nothing but its table.
                cache.updateViaItem((TableItem) item);
            }
        }
        // A holds its place and Z replaces B, inside the 1x2 shape the first message set.
        TableItem table = cache.getCachedTable("grid");
        assertEquals(1, table.rowCount);
        assertEquals(2, table.columnCount);
        assertEquals("A", text(table.cells[0][0].markupItems));
        assertEquals("Z", text(table.cells[0][1].markupItems));
    }

    @Test
    public void aTableSentAgainUnderItsNameShowsTheNewCells() {
        TableCache cache = new TableCache();
        cache.updateViaItem((TableItem) parse("::op=tbl|nm=grid|mode=1|col=1|row=1|colp=40|d=t=Old:", cache).getItems().get(0));
        // The app sends it again without a mode, which replaces it; the chat shows the table it is handed back.
        TableItem shown = cache.updateViaItem(
                (TableItem) parse("::op=tbl|nm=grid|col=1|row=1|colp=40|d=t=New:", cache).getItems().get(0));
        // The returned table is the one to show, and its cell holds the new text.
        assertEquals("New", text(shown.cells[0][0].markupItems));
    }

    @Test
    public void anAnimatedEmoticonShowsOneGridCellPerFrame() {
        Context context = RuntimeEnvironment.getApplication();
        Emoticon wave = new Emoticon("(wave)", "wave", "wave.png");
        wave.setFrameCountW(3);
        // Three frames across and two down make six frames. Sliced from a 96x64 sheet, each frame
        // is 96/3 by 64/2, which is 32x32.
        wave.setFrameCountH(2);
        // Its loaded sheet: six 32x32 frames, three to a row.
        ImageCache.with(context).putToMemory(wave.makeKey(32),
                new BitmapData(Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888)));
        // The size 32 passed here must match the one in makeKey(32), so the span finds the sheet
        // placed in memory above.
        AnimationDrawable frames = (AnimationDrawable) new EmoticonItem(wave).getImageSpan(context, 32).getDrawable();
        assertEquals(6, frames.getNumberOfFrames());
        for (int i = 0; i < 6; i++) {
            Bitmap frame = ((BitmapDrawable) frames.getFrame(i)).getBitmap();
            assertEquals(32, frame.getWidth());
            assertEquals(32, frame.getHeight());
        }
    }

    /** The app chat's side, as the markup calls it: its context and its state. */
    private static AppControl control(final Context context, final AppState app) {
        // The handler returns null for any other method. A method with a primitive return type
        // would therefore throw a NullPointerException when called on this proxy.
        return (AppControl) Proxy.newProxyInstance(MarkupTest.class.getClassLoader(),
                new Class<?>[]{AppControl.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getContext") ? context
                                : method.getName().equals("getAppState") ? app : null;
                    }
                });
    }

    @Test
    public void aCellWithoutAStyleTakesNoColourFromTheCellBeforeIt() {
        final Context context = RuntimeEnvironment.getApplication();
        final AppState app = new AppState(context, "app", 0);
        AppControl control = control(context, app);
        // The parser uses the AppState's table cache, so the entities built below see the same
        // tables. Only the middle cell names a style (s=0); the assertions tie it to the red given
        // in sl.
        MarkupItems items = parse("::op=tbl|nm=t|mode=1|col=3|row=1|colp=40;40;40|sl=col,ff0000|d=t=A~s=0;t=B~t=C:",
                app.getTableCache());
        ColorStack colours = new ColorStack();
        // With a single table message, the table is the only entity, at index 0.
        TableEntity table = (TableEntity) EntityFactory.createEntities(items.getItems(), colours, 300, control,
                new ChatMessageView(context, null)).get(0);
        CellInformation[] cells = table.getCellInformation()[0];
        // Cell A names no style, so its colour serves as the plain colour to compare against.
        int plain = ((TextEntity) cells[0].getEntities().get(0)).getPaint().getColor();
        assertEquals(0xffff0000, ((TextEntity) cells[1].getEntities().get(0)).getPaint().getColor());
        assertEquals(plain, ((TextEntity) cells[2].getEntities().get(0)).getPaint().getColor());
    }

    @Test
    public void aMessageMeasuredAgainAtANewWidthTakesThatWidth() {
        final Context context = RuntimeEnvironment.getApplication();
        final AppState app = new AppState(context, "app", 0);
        final ColorStack colours = new ColorStack();
        // Unlike control(), this proxy also answers getColorStack, handing back the same
        // ColorStack on every call.
        AppControl control = (AppControl) Proxy.newProxyInstance(MarkupTest.class.getClassLoader(),
                new Class<?>[]{AppControl.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getColorStack") ? colours
                                : method.getName().equals("getContext") ? context
                                : method.getName().equals("getAppState") ? app : null;
                    }
                });
        ChatMessageView view = new ChatMessageView(context, null);
        view.feed(parse("Send me a text and I keep it as a note.", new TableCache()), control);
        // The bubble is laid out upright, then again after the screen turns.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measuring again at 150 must lay the bubble out anew; keeping the 300-wide result would
        // break the assertion below.
        view.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredWidth());
    }

    /** Drawn with the text's real widths: a word that runs past the line's end starts the next line whole. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWordPastTheEndOfTheLineMovesWholeToTheNextLine() {
        Context context = RuntimeEnvironment.getApplication();
        AppControl control = control(context, new AppState(context, "app", 0));
        ChatMessageView view = new ChatMessageView(context, null);
        // The notes app's first answer, in a bubble whose first line ends halfway through "note.".
        ArrayList<Entity> words = EntityFactory.createEntities(parse("Send me a text and I keep it as a note.",
                new TableCache()).getItems(), new ColorStack(), 300, control, view);
        // The width is the sum of all word widths minus half the last word's width, so the line
        // ends halfway through "note.". With words summing to W and "note." n wide, the width is W
        // - n/2 (integer division). The first ten words, which sum to W - n, fit; "note." does
        // not.
        int width = -words.get(words.size() - 1).getWidth() / 2;
        for (Entity word : words) {
            width += word.getWidth();
        }
        EntityLayout layout = new EntityLayout(words, width, width, EntityLayout.DIRECTION_LEFT, control, view, false);
        // The layout items are read only after doLayout has run.
        layout.doLayout(control, 0, new ColorStack());
        StringBuilder lines = new StringBuilder();
        for (EntityLayoutItem laid : layout.getEntityLayoutItems()) {
            // The cast holds because a plain message gives only text entities. Line numbers count
            // from 0.
            lines.append(laid.getLineNumber()).append(':').append(((TextEntity) laid.getEntity()).getText()).append('|');
        }
        // Each word entity includes its trailing space, as "Send " shows.
        assertEquals("0:Send |0:me |0:a |0:text |0:and |0:I |0:keep |0:it |0:as |0:a |1:note.|", lines.toString());
    }
}
