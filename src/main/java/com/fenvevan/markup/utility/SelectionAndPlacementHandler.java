/*
 * Handles clicks on table cells by updating a per-table TableState of selected and placed cells,
 * and works out which image frames a cell should draw from that state. onCellClicked edits the
 * selection and placement lists that TableCache holds. mergeFrames later reads the same state to
 * choose an override frame set. It draws that set from the cell's own action and from any
 * placements that were based on this cell. It then combines the set with the cell's own frames
 * through checkOldFramesAgainstNewFrames and checkAllNewFramesExist, and sortFrameList orders the
 * result by image strip layer. Frames are matched to each other by imageStripName throughout.
 */
package com.fenvevan.markup.utility;

import android.content.Context;

import com.fenvevan.markup.items.ImageStripItem;
import com.fenvevan.markup.items.TableItem;
import com.fenvevan.markup.items.TableItem.Action;
import com.fenvevan.markup.items.TableItem.Cell;
import com.fenvevan.markup.items.TableItem.Frame;
import com.fenvevan.markup.items.TableItem.PlaceActionParam;
import com.fenvevan.markup.items.TableItem.SelectActionParam;
import com.fenvevan.markup.items.TableItem.SubmitActionParam;

import java.util.ArrayList;

public class SelectionAndPlacementHandler {

	/**
	 * Appends each override frame whose imageStripName matches no master frame, so overrides for
	 * strips the cell does not already have are added after the merged master frames. A null
	 * override frame never matches and would be appended; mergeFrames removes nulls before calling
	 * this.
	 */
	public static void checkAllNewFramesExist(Frame[] cellImages, Frame[] frameOverride, ArrayList<Frame> newFrames)
	{
		if(frameOverride != null)
			for(Frame overrideFrame : frameOverride)
			{
				boolean overrideFoundInMaster = false;
				for(Frame masterFrame : cellImages)
					if(masterFrame != null && overrideFrame != null)
						if(masterFrame.imageStripName.equals(overrideFrame.imageStripName))
						{
							overrideFoundInMaster = true;
							break;
						}
				if(!overrideFoundInMaster)
					newFrames.add(overrideFrame);
			}			
	}
	
	/**
	 * Walks the master frames in order and decides each one's replacement; frameOverride must be
	 * non-null because it is iterated without a check. Every override with the same strip name is
	 * applied in turn, so a later match overwrites an earlier one, and a master with no matching
	 * override is kept unchanged.
	 */
	public static void checkOldFramesAgainstNewFrames(Frame[] cellImages, Frame[] frameOverride, TableState tableState, TableItem table, ArrayList<Frame> newFrames )
	{
		if(cellImages != null)
			for(Frame masterFrame : cellImages)
			{
				Frame override = null;
				boolean useOriginal = true;
				for(Frame overrideFrame : frameOverride)
				{
					if(overrideFrame != null && masterFrame != null)
					{
						if(masterFrame.imageStripName.equals(overrideFrame.imageStripName))
						{
							// A clear drops the master frame unless a later rule in this loop
							// supplies a replacement.
							if(overrideFrame.frameClear )
							{
								useOriginal = false;
								override = null;
							}
							
							// frameSelect copies the same strip's frame from the first selected
							// cell; if there is no selection or that cell lacks the strip, the
							// decision so far stands, which keeps the master when nothing else
							// applied.
							if(overrideFrame.frameSelect && !tableState.getSelections().isEmpty())
							{
								CellIdentity contextCell  = tableState.getSelections().get(0);
								Cell cell = table.getCell( contextCell.getRow(),  contextCell.getColumn());
								if(cell != null && cell.cellImages != null)
								{
									for (Frame aFrame : cell.cellImages)
										if (aFrame.imageStripName.equals(masterFrame.imageStripName)) {
											override = aFrame;
											useOriginal = false;
										}
								}
							}

							// A plain override replaces the master frame with the override itself.
							if(!overrideFrame.frameClear && !overrideFrame.frameSelect ) {
								override = overrideFrame;
								useOriginal = false;
							}
						}
					}
				}
				
				// useOriginal false with a null override means the frame is left out of the
				// result.
				if(useOriginal)
					newFrames.add(masterFrame);
				else
					if(override != null)
						newFrames.add(override);
			}		
	}

	/**
	 * Returns the frames to draw for the cell at (row, col): null when no override applies and the
	 * cell has no images, otherwise a new list.
	 */
	public static ArrayList<Frame> mergeFrames(Context context, AppState contact, TableItem table, Cell cell, int row, int col)
	{
		TableState tableState = contact.getTableCache().getTableState(table.name);
		Frame[] cellImages = cell.cellImages;
		ArrayList<Frame> newFrames = new ArrayList<Frame>();
		TableItem.Frame[] frameOverride = null;
	
		// The cell's own override is changeSelected while it is selected under a select action, or
		// changePlaced while it is placed under a place action.
		Action cellAction = cell.findAction();
		if(cellAction != null)
		{
		    if(cellAction.parameter instanceof TableItem.SelectActionParam)
		    {
		    	if(tableState.isSelected(row, col))
		    		frameOverride = ((SelectActionParam)cellAction.parameter).changeSelected;
		    }
		    else
		    	if(cellAction.parameter instanceof TableItem.PlaceActionParam)		    		
		    		if(tableState.isPlaced(row, col))
		    			frameOverride = ((PlaceActionParam)cellAction.parameter).changePlaced;
		}
		
		// A placement whose selected-cell basis is this cell contributes the placed cell's
		// changeSelected frames, so a selected source cell changes its look once something is
		// placed from it.
		ArrayList<CellIdentity> placements = tableState.getPlacements();
		for(CellIdentity placedCi : placements)
		{
			
			CellIdentity ci1 = placedCi.getSelectedCellBasis();
			if(ci1.match(row, col))
			{
				Cell remoteCell = table.getCell(placedCi.getRow(), placedCi.getColumn());
				if(remoteCell != null)
				{
					Action remoteCellAction = remoteCell.findAction();

				    if(remoteCellAction.parameter instanceof TableItem.PlaceActionParam)
				    {				    	
				    	Frame[] frameOverrideFromPlacement = ((PlaceActionParam)remoteCellAction.parameter).changeSelected;  		
				    	if(frameOverride == null)
				    		frameOverride = frameOverrideFromPlacement;
				    	else
				    	{	
				    		// Merge starts from the placement frames and appends each existing
				    		// override frame unless a frame already listed has the same layer;
				    		// frames with unknown layer (-1) are always kept. Example: placement
				    		// layers [2] and override layers [2, 3] give [placement frame at 2,
				    		// override frame at 3]. Appended frames join the comparison, so two
				    		// override frames sharing a layer keep only the first.
				    		ArrayList<Frame> tempList = new ArrayList<Frame>();
				    		for(Frame f : frameOverrideFromPlacement)
				    			tempList.add(f);
				    		
				    		for(Frame f : frameOverride)
				    		{
				    			Frame result = f;
				    			
				    			ImageStripItem newImgStrip = ImageStripManager.getImageStrip(context, contact.getAddress(), f.imageStripName, false);
				    			int newLayer = -1;
				    			if(newImgStrip != null)
				    				newLayer = newImgStrip.layer;
				    			
				    			for(Frame f1 : tempList)
				    			{
				    				ImageStripItem oldImgStrip = ImageStripManager.getImageStrip(context, contact.getAddress(), f1.imageStripName, false);
				    				int oldLayer = -1;
				    				if(oldImgStrip != null)
				    					oldLayer = oldImgStrip.layer;


				    				if(oldLayer >= 0 && newLayer >= 0)
								    	if(oldLayer == newLayer)
								    		result = null;						    	
				    			}
				    			
				    			if(result != null)
				    				tempList.add(result);
				    		}
				    		
				    		frameOverride = new Frame[tempList.size()];
				    		int m = 0;
				    		for(Frame f : tempList)
				    			frameOverride[m++] = f; 
				    		
				    	}
				    }
				}
			}
		}
		
		// With no override, the cell's own frames are copied unchanged and unsorted.
		if(frameOverride == null)
		{
			if(cell.cellImages == null)
				newFrames = null;
			else	
			{
				for(Frame f : cell.cellImages)
					newFrames.add(f);
			}	
		}
		else
		{
			// Nulls are removed first so the merge helpers only see real frames.
			int size = 0;
	    	for(Frame f : frameOverride)
	    		if(f != null)
	    			size++;
	    	
			Frame[] refinedFrameOverride = new Frame[size];
			int m = 0;
	    	for(Frame f : frameOverride)
	    		if(f != null)
	    			refinedFrameOverride[m++] = f;
	    	
			// Order matters: masters (kept, replaced or dropped) come first in master order, then
			// frames for new strips are appended, then the whole list is sorted by layer.
			checkOldFramesAgainstNewFrames(cellImages, refinedFrameOverride, tableState, table, newFrames);
			checkAllNewFramesExist(cellImages == null ? new Frame[0] : cellImages, refinedFrameOverride, newFrames);
			sortFrameList(context, contact.getAddress(), newFrames);
		}
		
		return newFrames;
	}
		
	/**
	 * Applies a click to the table's TableState according to the action code of the clicked cell;
	 * TableCache creates the state on first use.
	 */
	public static void onCellClicked(AppControl contextActivity, TableItem table, Cell cell, int row, int col, TableCache tableCache)
	{
		if(table != null)
		{
			Action action = table.getAction(row, col);
			if(action != null)
				switch(action.action)
				{
					case 1: // select
					{				
						TableState tableState = tableCache.getTableState(table.name);		
						CellIdentity ci = new CellIdentity();
						ci.setRow(row);
						ci.setColumn(col);
						boolean alreadySelected = false;
						for(CellIdentity ci1 : tableState.getSelections())
							if( ci1.match(ci))
								alreadySelected = true;
						
						SelectActionParam pm = (TableItem.SelectActionParam)action.parameter;
						if(!alreadySelected)
						{
							// Selecting a new cell while placements exist discards all placements
							// and all selections, so the new selection starts a fresh round.
							if(!tableState.getPlacements().isEmpty())
							{
								while(!tableState.getPlacements().isEmpty())
									undoPlacement(tableState, 0);	
								while(!tableState.getSelections().isEmpty())
									undoSelection(tableState, 0);
							}
							
							// This check always passes here, since any placements were just
							// removed.
							if(tableState.getPlacements().size() == 0)
							{
								// At the limit the oldest selection is dropped first, so
								// selections act as a queue: with limit 2, [A, B] plus a click on
								// C gives [B, C].
								if(tableState.getSelections().size() == pm.selectionLimit)
									if(pm.selectionLimit > 0)
										undoSelection(tableState, 0);
				
								if(pm.selectionLimit > 0) {
									tableState.getSelections().add(ci);
								}
								
							    // With autoSubmit, the table is submitted once the count reaches
							    // the limit; with a limit of 0 nothing is added, but 0 >= 0 still
							    // submits.
							    if(pm.autoSubmit)
							    	if(tableState.getSelections().size() >= pm.selectionLimit)
							    		contextActivity.performSubmit(table.name);
							}
						}
						else
						{
							// Clicking an already selected cell clears all placements and
							// deselects it, removing only the first matching entry.
							if(!tableState.getPlacements().isEmpty())
							{
								while(!tableState.getPlacements().isEmpty())
									undoPlacement(tableState, 0);
							}
							
							int counter = 0;
							int selectionToUndo = -1;
							for(CellIdentity ci1 : tableState.getSelections())
							{
								if( ci1.match(row, col))
								{
									selectionToUndo = counter;
									break;
								}
								counter++;
							}
							if(selectionToUndo != -1)
								undoSelection(tableState, selectionToUndo);
						}
					}
					break;
					
					case 2: // place
					{
						PlaceActionParam pm = (TableItem.PlaceActionParam)action.parameter;
						TableState tableState = tableCache.getTableState(table.name);	
						ArrayList<CellIdentity> sels = tableState.getSelections();
						boolean alreadyPlaced = false;
						for(CellIdentity ci : tableState.getPlacements())
							if(ci.match(row, col))
								alreadyPlaced = true;
						
						if(!alreadyPlaced)
						{
							// A placement is added only when a selection exists and the limit is
							// not yet reached. It is linked to the most recent selection, which
							// mergeFrames reads back through getSelectedCellBasis.
							if(!sels.isEmpty() && tableState.getPlacements().size() < pm.placeLimit)							
							{
								CellIdentity ci = sels.get(sels.size() - 1);
								CellIdentity phCi = new CellIdentity();
								phCi.setRow(row);
								phCi.setColumn(col);
								phCi.setSelectedCellBasis(ci);
								
								tableState.getPlacements().add(phCi);
							}
												
						    // autoSubmit is checked even when no placement was added; clicking an
						    // already placed cell changes nothing.
						    if(pm.autoSubmit)
						    	if(tableState.getPlacements().size() >= pm.placeLimit)
						    		contextActivity.performSubmit(table.name);
						}
					}
					break;
					
					case 3: // submit
					{
						// Submits the table named in the parameter, which can differ from the
						// clicked table.
						SubmitActionParam pm = (TableItem.SubmitActionParam)action.parameter;
						contextActivity.performSubmit(pm.tableName);				    
					}	
				}
		}
	}
	
	/**
	 * Sorts newFrames in place by ascending image strip layer using a bubble sort that swaps only
	 * on strictly greater, so frames with equal layers keep their order. Strips that cannot be
	 * found sort as layer 50; for example, layers [5, missing, 3] become [3, 5, 50].
	 */
	public static void sortFrameList(Context context, String contactAddress, ArrayList<Frame> newFrames) {
		
		if(newFrames.size() > 1)
		{
			// frameLayers is swapped in step with the list so each layer stays paired with its
			// frame.
			int[] frameLayers = new int[newFrames.size()];

			int m = 0;
			for(Frame f : newFrames)
			{
        		ImageStripItem imgStrip = ImageStripManager.getImageStrip(context, contactAddress, f.imageStripName, false);		
        		if(imgStrip == null)
        			frameLayers[m] = 50;
        		else
            		frameLayers[m] = imgStrip.layer;

        		m++;
			}	
			

			
			boolean sorted = false;
			while(!sorted)
			{
				sorted = true;
				for(int i=0; i < newFrames.size() -1 ; i++)
					if(frameLayers[i] > frameLayers[i+1])
					{
						int tempLayer = frameLayers[i];				
						frameLayers[i] = frameLayers[i+1];
						frameLayers[i+1] = tempLayer;						

						Frame tempFrame = newFrames.get(i);						
						newFrames.set(i, newFrames.get(i+1));
						newFrames.set(i+1, tempFrame);

						sorted = false;
					}				
			}
		}
	}
	
	/**
	 * Removes by index; an index outside the list throws IndexOutOfBoundsException.
	 */
	public static void undoPlacement(TableState tableState, int placementToUndo) {
		tableState.getPlacements().remove(placementToUndo);

	}

	/**
	 * Same index rule as undoPlacement, applied to the selection list.
	 */
	public static void undoSelection(TableState tableState, int selectionToUndo) {
		tableState.getSelections().remove(selectionToUndo);
	}

}
