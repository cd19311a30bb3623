/*
 * Row and column of a table cell, plus an optional link to another CellIdentity stored as the
 * selected-cell basis. Row and column start at 0 and the basis starts at null.
 */
package com.fenvevan.markup.utility;

/**
 * Encapsulates the identity of a table cell within its owning
 * {@link com.fenvevan.markup.items.TableItem}.
 */
public class CellIdentity {
	private int row;
	private int column;

	private CellIdentity selectedCellBasis;

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}

	public CellIdentity getSelectedCellBasis() {
		return selectedCellBasis;
	}

	public boolean match(CellIdentity ci) {
		// Equality is by row and column only; the selected-cell basis is ignored.
		return (row == ci.row) && (column == ci.column);
	}

	public boolean match(int row, int column) {
		return (this.row == row) && (this.column == column);
	}

	public void setColumn(int column) {
		this.column = column;

	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setSelectedCellBasis(CellIdentity ci) {
		selectedCellBasis = ci;
	}
}
