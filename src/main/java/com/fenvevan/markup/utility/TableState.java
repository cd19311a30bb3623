/*
 * Holds one table's selected and placed cells as two lists that SelectionAndPlacementHandler reads
 * and edits directly through the getters. Each CellIdentity in placements also carries the
 * selection it was based on.
 */
package com.fenvevan.markup.utility;

import java.util.ArrayList;

public class TableState {
	private ArrayList<CellIdentity> selections;
	private ArrayList<CellIdentity> placements;
	
	TableState()
	{
		selections = new ArrayList<CellIdentity>();
		placements = new ArrayList<CellIdentity>();
	}

	/**
	 * Clearing swaps in a new list, so a list obtained earlier from a getter keeps its old
	 * entries.
	 */
	public void clearPlacements()
	{
		placements = new ArrayList<CellIdentity>();	
	}
	
	public void clearSelections()
	{
		selections = new ArrayList<CellIdentity>();	
	}
	
	public ArrayList<CellIdentity> getPlacements() {
		return placements;
	}
	
	public ArrayList<CellIdentity> getSelections() {
		return selections;
	}
	
	public boolean isPlaced(int row, int col)
	{
		for(CellIdentity ci : placements)
			if(ci.match(row, col))
				return true;
		
		return false;
	}
	
	public boolean isSelected(int row, int col)
	{
		for(CellIdentity ci : selections)
			if(ci.match(row, col))
				return true;
		
		return false;
	}
	
	public void setPlacements(ArrayList<CellIdentity> placements) {
		this.placements = placements;
	}
	public void setSelections(ArrayList<CellIdentity> selections) {
		this.selections = selections;
	}	
}
