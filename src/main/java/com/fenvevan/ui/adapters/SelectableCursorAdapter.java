/*
 * Tracks which rows of a cursor-backed list are selected and marks each bound row view through its
 * activated state. The selection lives in a parcelable sparse array keyed by cursor position.
 * Addresses given to setSelectedAddresses stay pending until a cursor with an address column holds
 * them. Both swapCursor and setSelectedAddresses try the match, and each matched address becomes a
 * selected position and leaves the pending list.
 */
package com.fenvevan.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.fenvevan.ui.datatypes.SparseBooleanArrayParcelable;

import java.util.ArrayList;

/**
 * A CursorAdapter whose rows can be selected. The selection is keyed by cursor position; rows can
 * also be preselected by their "address" before the cursor arrives.
 */
public abstract class SelectableCursorAdapter extends CursorAdapter {

	public static final String SELECTED_IDS_KEY = "selected_ids";

	protected SparseBooleanArrayParcelable mSelectedItemsIds = new SparseBooleanArrayParcelable();

	/**
	 * Addresses given to setSelectedAddresses and not yet matched to a row of a cursor.
	 */
	private ArrayList<String> mPendingAddresses = new ArrayList<String>();

	public SelectableCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// A subclass that overrides bindView has to call this so that a reused view takes the
		// activated state of its new position.
		view.setActivated(mSelectedItemsIds.get(cursor.getPosition()));
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = super.swapCursor(newCursor);
		// Matching runs after the swap so that it reads the new cursor; a null cursor leaves the
		// addresses pending.
		applyPendingAddresses();
		return old;
	}

	public void toggleSelection(int position) {
		// A missing key reads as false, so toggling an unselected row selects it.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void selectView(int position, boolean value) {
		if (value) {
			mSelectedItemsIds.put(position, true);
		} else {
			// Deleting instead of storing false keeps the array to true entries.
			// setSelectedItemsIds may still bring in false ones, which the counting loops skip.
			mSelectedItemsIds.delete(position);
		}
		notifyDataSetChanged();
	}

	public void removeSelection() {
		// A fresh array is made, so a reference taken earlier from getSelectedIds no longer
		// follows the selection.
		mSelectedItemsIds = new SparseBooleanArrayParcelable();
		mPendingAddresses.clear();
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		// Pending addresses count as selected even though no row shows them yet; for example, two
		// selected rows plus one unmatched address give 3.
		int count = mPendingAddresses.size();
		for (int i = 0; i < mSelectedItemsIds.size(); i++) {
			if (mSelectedItemsIds.valueAt(i)) {
				count++;
			}
		}
		return count;
	}

	public SparseBooleanArrayParcelable getSelectedIds() {
		// Returns the adapter's own array, not a copy, so changing it changes the selection until
		// the array is replaced.
		return mSelectedItemsIds;
	}

	public void setSelectedItemsIds(SparseBooleanArrayParcelable selectedIds) {
		mSelectedItemsIds = selectedIds != null ? selectedIds : new SparseBooleanArrayParcelable();
	}

	public void setSelectedAddresses(ArrayList<String> addresses) {
		// Copied so that later changes to the caller's list leave the pending set alone; null
		// clears it.
		mPendingAddresses = addresses != null ? new ArrayList<String>(addresses) : new ArrayList<String>();
		applyPendingAddresses();
		notifyDataSetChanged();
	}

	/**
	 * Addresses of the selected rows, followed by preselected addresses that no row has shown yet.
	 */
	public ArrayList<String> getSelectedAddresses() {
		ArrayList<String> result = new ArrayList<String>();
		Cursor cursor = getCursor();
		int column = cursor != null ? cursor.getColumnIndex("address") : -1;
		if (column >= 0) {
			// The cursor position is restored after the walk because the adapter's binding reads
			// from this same cursor.
			int saved = cursor.getPosition();
			for (int i = 0; i < mSelectedItemsIds.size(); i++) {
				// A selected position the cursor cannot reach, such as one past its end, is
				// skipped.
				if (mSelectedItemsIds.valueAt(i) && cursor.moveToPosition(mSelectedItemsIds.keyAt(i))) {
					result.add(cursor.getString(column));
				}
			}
			cursor.moveToPosition(saved);
		}
		result.addAll(mPendingAddresses);
		return result;
	}

	private void applyPendingAddresses() {
		Cursor cursor = getCursor();
		if (mPendingAddresses.isEmpty() || cursor == null) {
			return;
		}
		int column = cursor.getColumnIndex("address");
		if (column < 0) {
			return;
		}
		int saved = cursor.getPosition();
		for (int i = 0; i < cursor.getCount(); i++) {
			// remove drops one copy per matching row, so an address listed once selects only the
			// first row that holds it.
			if (cursor.moveToPosition(i) && mPendingAddresses.remove(cursor.getString(column))) {
				mSelectedItemsIds.put(i, true);
			}
		}
		cursor.moveToPosition(saved);
	}
}
