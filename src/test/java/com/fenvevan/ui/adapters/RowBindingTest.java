/*
 * Checks, under Robolectric, what two list adapters put into their rows. A drawer adapter is built
 * with no listeners, its apps entry is hidden and then shown, and each position's label and action
 * are read back. A profile adapter is given a search term and binds two cursor rows into inflated
 * contact rows, whose name highlight and status text are then checked.
 */
package com.fenvevan.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.MatrixCursor;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.datamodel.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the list rows show: the drawer's entries after the apps entry is hidden and shown again,
 * and a profile row's name and status while a search is typed.
 */
@RunWith(RobolectricTestRunner.class)
public class RowBindingTest {

    /**
     * One set-up activity supplies the context, the inflater and the parent layouts for every row
     * built below.
     */
    private final ActionBarActivity activity = Robolectric.buildActivity(ActionBarActivity.class).setup().get();

    private String menuRow(MenuAdapter menu, int position) {
        // A null convert view makes the adapter build a new row on each call, so no earlier row's
        // text can carry over.
        View row = menu.getView(position, null, new FrameLayout(activity));
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void drawerRowsKeepTheirActionsWhenAppsComeBack() {
        MenuAdapter menu = new MenuAdapter(activity, null, null, null, null);
        menu.setAppItemVisible(false);
        // With the apps entry hidden, Settings moves up to position 5. Showing the entry again
        // must push Settings to 6 and keep each label paired with its action.
        assertEquals("Settings", menuRow(menu, 5));
        assertSame(MenuAdapter.MenuAction.SETTINGS, menu.getMenuAction(5));

        menu.setAppItemVisible(true);
        assertEquals("Apps", menuRow(menu, 5));
        assertSame(MenuAdapter.MenuAction.APPS, menu.getMenuAction(5));
        assertEquals("Settings", menuRow(menu, 6));
        assertSame(MenuAdapter.MenuAction.SETTINGS, menu.getMenuAction(6));
    }

    private static Object[] profile(String address, String status, String lastName) {
        Object[] row = new Object[Query.Profiles.values().length];
        row[Query.Profiles.ADDRESS.ordinal()] = address;
        row[Query.Profiles.STATUS.ordinal()] = status;
        row[Query.Profiles.LAST_NAME.ordinal()] = lastName;
        return row;
    }

    @Test
    public void profileRowsHighlightTheSearchAndShowTheirOwnStatus() {
        ProfilesCursorAdapter adapter = new ProfilesCursorAdapter(activity, null);
        // The search box passes the term as typed.
        adapter.setSearchTerm("Jo");
        // Both rows' status and last name join to the same text ("ab"+"c" and "a"+"bc"), so only a
        // status read from its own column tells the rows apart.
        MatrixCursor cursor = new MatrixCursor(Query.Profiles.getProjection());
        cursor.addRow(profile("m1", "ab", "c"));
        cursor.addRow(profile("m2", "a", "bc"));

        String[] names = { "John", "Majola" };
        String[] statuses = { "ab", "a" };
        // Expected highlight starts: "Jo" opens "John" at 0 and matches "jo" in "Majola" at 2,
        // which requires the match to ignore case.
        int[] highlighted = { 0, 2 };
        for (int i = 0; i < 2; i++) {
            cursor.moveToPosition(i);
            View row = activity.getLayoutInflater().inflate(R.layout.contact_row, new FrameLayout(activity), false);
            adapter.bindNickAndStatus(row, activity, cursor, names[i], null, 0);

            // The text is wrapped in a SpannableString so its spans can be queried whatever
            // CharSequence the view returns. Exactly one background span is expected.
            Spanned name = new SpannableString(((TextView) row.findViewById(R.id.contact_name)).getText());
            BackgroundColorSpan[] spans = name.getSpans(0, name.length(), BackgroundColorSpan.class);
            assertEquals(1, spans.length);
            assertEquals(highlighted[i], name.getSpanStart(spans[0]));
            assertEquals(statuses[i], ((TextView) row.findViewById(R.id.contact_status)).getText().toString());
        }
    }
}
