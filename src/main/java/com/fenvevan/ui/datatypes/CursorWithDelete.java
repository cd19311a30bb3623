/*
 * Wraps a cursor so that one of its positions is skipped. The count drops by one, and every
 * position at or after the hidden one maps to the next row underneath. The wrapper keeps its own
 * position, and every relative move and position test is rebuilt on moveToPosition and getCount so
 * that they agree with the shortened view.
 */
package com.fenvevan.ui.datatypes;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Hides one row of the wrapped cursor, so a dismissed row disappears before the loader queries
 * again. Positions are those of the remaining rows.
 */
public class CursorWithDelete extends CursorWrapper {

    private final int mDeletedPosition;
    private int mPosition = -1;

    public CursorWithDelete(Cursor cursor, int deletedPosition) {
        super(cursor);
        mDeletedPosition = deletedPosition;
        // Puts both this wrapper and the wrapped cursor before the first row.
        moveToPosition(-1);
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // A hidden position outside the rows hides nothing and keeps the full count; for example,
        // -1, or 10 when there are 10 rows.
        return (mDeletedPosition >= 0 && mDeletedPosition < count) ? count - 1 : count;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean moveToPosition(int position) {
        int count = getCount();
        if (position >= count) {
            mPosition = count;
            // Moving past the end also parks the wrapped cursor past its own last row, so reads
            // there fail as they would on any cursor.
            super.moveToPosition(super.getCount());
            return false;
        }
        if (position < 0) {
            mPosition = -1;
            super.moveToPosition(-1);
            return false;
        }
        mPosition = position;
        // Example: with position 2 of 5 rows hidden, position 2 reads wrapped row 3 and position 3
        // reads wrapped row 4.
        return super.moveToPosition(mDeletedPosition >= 0 && position >= mDeletedPosition ? position + 1 : position);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(mPosition + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPosition + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPosition - 1);
    }

    @Override
    public boolean isFirst() {
        return mPosition == 0 && getCount() > 0;
    }

    @Override
    public boolean isLast() {
        int count = getCount();
        return mPosition == count - 1 && count > 0;
    }

    @Override
    public boolean isBeforeFirst() {
        return getCount() == 0 || mPosition == -1;
    }

    @Override
    public boolean isAfterLast() {
        return getCount() == 0 || mPosition == getCount();
    }
}
