/*
 * Checks two pieces of list bookkeeping. The first is a cursor wrapper that hides one position of
 * the cursor it wraps. The second is a selectable adapter that keeps selected addresses across a
 * cursor swap and toggles, including addresses with no matching row.
 */
package com.fenvevan.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;

import com.fenvevan.ui.datatypes.CursorWithDelete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Row bookkeeping of the lists: a dismissed conversation hidden until the next query, and rows
 * preselected by address before their cursor arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionRowsTest {

	private static MatrixCursor rows(String... addresses) {
		// Each row's _id equals its position, so ids and positions can be compared directly in the
		// selection test.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "address" });
		for (int i = 0; i < addresses.length; i++) {
			cursor.addRow(new Object[] { i, addresses[i] });
		}
		return cursor;
	}

	private static ArrayList<String> addresses(Cursor cursor) {
		ArrayList<String> result = new ArrayList<String>();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			result.add(cursor.getString(1));
		}
		return result;
	}

	@Test
	public void dismissedRowsAreHiddenAndTheRestKeepTheirOrder() {
		Cursor once = new CursorWithDelete(rows("a", "b", "c", "d"), 1);
		assertEquals(3, once.getCount());
		assertEquals(Arrays.asList("a", "c", "d"), addresses(once));
		// After the full pass only 3 rows are visible, so position 3 lies past the end. Moving
		// there must fail even though the wrapped cursor has 4 rows.
		assertTrue(once.isAfterLast());
		assertTrue(once.moveToLast());
		assertEquals("d", once.getString(1));
		assertTrue(once.isLast());
		assertFalse(once.moveToPosition(3));

		// A second swipe wraps the first wrapper; positions are those of the list shown.
		Cursor twice = new CursorWithDelete(once, 0);
		assertEquals(Arrays.asList("c", "d"), addresses(twice));
		assertTrue(twice.moveToFirst());
		assertEquals("c", twice.getString(1));
	}

	/**
	 * A minimal concrete adapter whose rows are bare Views, since only the selection bookkeeping
	 * is checked.
	 */
	private static class Adapter extends SelectableCursorAdapter {
		Adapter(Context context) {
			super(context, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return new View(context);
		}
	}

	@Test
	public void preselectedAddressesCountBeforeTheCursorAndFollowTheRows() {
		Adapter adapter = new Adapter(RuntimeEnvironment.getApplication());
		adapter.setSelectedAddresses(new ArrayList<String>(Arrays.asList("b", "x")));
		// "x" matches no row and "b" is not loaded yet, but both already count before any cursor
		// exists.
		assertEquals(2, adapter.getSelectedCount());

		adapter.swapCursor(rows("a", "b", "c"));
		// Row "b" has _id 1, so the preselected address shows up under that id once the rows
		// arrive.
		assertTrue(adapter.getSelectedIds().get(1));
		adapter.toggleSelection(2);
		assertEquals(Arrays.asList("b", "c", "x"), adapter.getSelectedAddresses());

		adapter.toggleSelection(1);
		assertEquals(Arrays.asList("c", "x"), adapter.getSelectedAddresses());
		// Removing "b" leaves "c" and the rowless "x", so the count stays at 2.
		assertEquals(2, adapter.getSelectedCount());
	}
}
