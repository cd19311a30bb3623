/*
 * Drives the Apps screen end to end under Robolectric. Before each test a Comms instance serves
 * and logs in alice and MainActivity is created and set up; after each test Comms is stopped. The
 * test shows AppsFragment, adds an app id through the add-contact dialog, opens the app's row and
 * reads the app's replies by drawing each visible ChatMessageView onto a bitmap canvas and
 * collecting the texts the shadow canvas recorded. Links are tapped at the position where their
 * text was drawn, so every check rests on what a bubble draws, and each step waits with
 * Comms.await before the next.
 */
package com.fenvevan.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenvevan.R;
import com.fenvevan.comms.Comms;
import com.fenvevan.markup.core.ChatMessageView;
import com.fenvevan.ui.activities.MainActivity;
import com.fenvevan.ui.activities.Screens;
import com.fenvevan.ui.fragments.AppChatFragment;
import com.fenvevan.ui.fragments.AppsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's user adds an app hosted by the messaging stand-in from the Apps screen and uses its chat. */
@RunWith(RobolectricTestRunner.class)
public class AppsJobTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Comms.
     */
    private final Comms comms = new Comms();
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        // The login comes before the activity is built and set up, so MainActivity starts with
        // alice's session already in place.
        comms.serve().login("alice");
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    @After
    public void stop() {
        comms.stop();
    }

    private Fragment shown() {
        // The fragment now in the main content frame; the waits compare its type to tell which
        // screen is up.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test(timeout = 60000)
    public void anAddedAppAnswersInItsChatAndItsLinksAskAgain() throws Exception {
        AppsFragment.with(main).show();
        Comms.await("the Apps screen", () -> shown() instanceof AppsFragment);
        // A mistyped id first: the server says why it can't be added.
        addApp("notez");
        // ShadowToast gives null before any toast, so the literal is the receiver of equals and
        // the poll just keeps waiting.
        Comms.await("the server's reason", () -> "No user or app has the id notez".equals(ShadowToast.getTextOfLatestToast()));
        addApp("notes");
        Comms.await("the app in the list", () -> Screens.shown(main, "Notes") != null);
        Screens.tapRow(main, "Notes");
        Comms.await("the app's chat", () -> shown() instanceof AppChatFragment);
        // Opened with no messages, the chat asks the app for its first screen.
        Comms.await("the app's first answer", () -> bubble("Send me a text") != null);

        View chat = shown().getView();
        chat.findViewById(R.id.app_keyboard).performClick();
        // The two texts go out in this order, which makes pears note 2; the wait below and the
        // table assertion both depend on it.
        for (String text : new String[] {"apples", "pears"}) {
            ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
            chat.findViewById(R.id.chat_send).performClick();
        }
        Comms.await("the answer to the texts", () -> bubble("Kept as note 2.") != null);

        tap(bubble("Kept as note 2."), "Newest first");
        Comms.await("the answer to the link", () -> bubble("Your notes, newest first.") != null);
        // Every text the bubble draws is collected in draw order, so the table's cells are its
        // last four entries: with ten texts, subList(6, 10).
        List<String> texts = texts(bubble("Your notes, newest first."));
        // Its table: a row per note, newest first.
        assertEquals(Arrays.asList("2", "pears", "1", "apples"), texts.subList(texts.size() - 4, texts.size()));
    }

    /** Opens the Apps screen's add dialog and adds the id as typed. */
    private void addApp(String id) throws Exception {
        // The activity's shadow fires the options item as if it were chosen from the action bar.
        shadowOf(main).clickMenuItem(R.id.action_add_app);
        // The app's add dialog is tagged addContact, the same tag used for adding a contact.
        Comms.await("the add-app dialog", () -> main.getSupportFragmentManager().findFragmentByTag("addContact") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("addContact")).getDialog();
        ((EditText) dialog.findViewById(R.id.mxit_id)).setText(id);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting until the tag is gone keeps the next addApp from finding the previous dialog
        // still attached.
        Comms.await("the dialog closed", () -> main.getSupportFragmentManager().findFragmentByTag("addContact") == null);
    }

    private List<ChatMessageView> views() {
        List<ChatMessageView> views = new ArrayList<ChatMessageView>();
        // Searches from the decor view, so bubbles anywhere in the window are found.
        find(main.getWindow().getDecorView(), views);
        return views;
    }

    /** What the bubble draws: each text where it draws it. */
    private static ShadowCanvas drawn(ChatMessageView view) {
        // Bitmap.createBitmap throws for a width or height of zero, which a view that is not laid
        // out yet has, hence the minimum of 1.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Robolectric's canvas shadow records each drawn text with its position instead of pixels,
        // which texts and tap read back.
        return shadowOf(canvas);
    }

    /** The texts the bubble draws, in order. */
    private static List<String> texts(ChatMessageView view) {
        ShadowCanvas drawn = drawn(view);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** The app bubble in the chat that draws this text, or null. */
    private ChatMessageView bubble(String text) {
        for (ChatMessageView view : views()) {
            // The pieces are joined with nothing between them, so a text drawn in parts still
            // matches: "Kept as" and " note 2." join to contain "Kept as note 2.".
            if (String.join("", texts(view)).contains(text)) {
                return view;
            }
        }
        // Null lets callers keep polling until the bubble appears.
        return null;
    }

    /** Touches the bubble where it starts drawing the text (on its baseline), as a finger does. */
    private static void tap(ChatMessageView view, String text) {
        ShadowCanvas drawn = drawn(view);
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent event = drawn.getDrawnTextEvent(i);
            // Only an exact match of a single draw call counts, unlike the joined search in
            // bubble.
            if (event.text.equals(text)) {
                long now = SystemClock.uptimeMillis();
                // Down and up share the same time and point, which the view receives as a tap at
                // the text's start on its baseline.
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, event.x, event.y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, event.x, event.y, 0));
                return;
            }
        }
        throw new AssertionError("the bubble draws no \"" + text + "\"");
    }

    private static void find(View view, List<ChatMessageView> into) {
        // Hidden or detached bubbles are skipped, and the search stops at a bubble instead of
        // descending into it.
        if (view instanceof ChatMessageView && view.isShown()) {
            into.add((ChatMessageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
