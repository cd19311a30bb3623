package com.fenvevan.markup.utility;

import android.content.Context;
import android.graphics.Rect;

import com.fenvevan.markup.entity.Entity;
import com.fenvevan.markup.items.ImageStripItem;
import com.fenvevan.markup.items.TableItem;

import java.util.ArrayList;

/**
 * Width hints for a run of entities, plus static helpers that size table columns.
 */
public class LayoutSizeSuggestion
{

    private final int minimumWidth;
    private final int recommendWidth;

    /**
     * A client-length column gets -1, so its measured minimum wins in getColumnWidths. Other
     * lengths are resolved against layoutWidth. columnWidths must not be longer than columnCount,
     * and any entries past its length stay 0, as all do for a table without colp (no columnWidths).
     */
    private static int[] computeSpecifiedColumnWidths(TableItem tableItem, int layoutWidth)
    {
        int[] columnLengths = new int[tableItem.columnCount];

        for (int col = 0; tableItem.columnWidths != null && col < tableItem.columnWidths.length; col++)
        {
            TableItem.Length columnLengthInfo = tableItem.columnWidths[col];
            if (columnLengthInfo.isClientLength())
            {
                columnLengths[col] = -1;
            }
            else
            {
                columnLengths[col] = (int) columnLengthInfo.translateLength(layoutWidth);
            }
        }
        return columnLengths;
    }

    /**
     * Moves width one pixel at a time from the column with the most spare width to the column
     * furthest below its absolute minimum. It repeats until no column is short or no shift can
     * help. finalWidths is changed in place.
     */
    public static void constrainColumnWidthsToMinimum(Context context, CellInformation[][] cellInformationArray, TableItem tableItem, int screenWidth,String mxitID, int columns, int[] finalWidths)
    {
        int[] absoluteMinimumWidths = new int[columns];
        for (int column = 0; column < columns; column++)
        {
            // The absolute minimum is the widest single entity plus padding, not a row's total.
            absoluteMinimumWidths[column] = getMinimumColumnWidth(context, column, cellInformationArray, tableItem, screenWidth, mxitID, true);
        }

        int[] differences = new int[columns];

        boolean widthsConstrained = false;

        while(!widthsConstrained)
        {
            widthsConstrained = true;

            int biggestDifferenceValue = Integer.MIN_VALUE;
            int biggestDifferenceIndex = -1;
            int smallestDifferenceValue = Integer.MAX_VALUE;
            int smallestDifferenceIndex = -1;
            int differenceSum = 0;

            for (int column = 0; column < columns; column++)
            {
                differences[column] = finalWidths[column] - absoluteMinimumWidths[column];

                if (differences[column] > biggestDifferenceValue)
                {
                    biggestDifferenceValue = differences[column];
                    biggestDifferenceIndex = column;
                }

                if (differences[column] < smallestDifferenceValue)
                {
                    smallestDifferenceValue = differences[column];
                    smallestDifferenceIndex = column;
                }

                if (differences[column] < 0)
                {
                    widthsConstrained = false;
                }

                differenceSum += differences[column];
            }

            // Stops when one column is both donor and receiver, the donor has no width, or the
            // total spare width is negative, because then not every column can reach its minimum.
            // Without this check the loop would never end. Example: widths {10, 50} with minimums
            // {20, 30} end as {20, 40} after ten shifts.
            if (biggestDifferenceIndex == -1 || smallestDifferenceIndex == -1 ||
                    biggestDifferenceIndex == smallestDifferenceIndex ||
                    finalWidths[biggestDifferenceIndex] <= 0 ||
                    differenceSum < 0)
            {
                widthsConstrained = true;
            }

            if(!widthsConstrained)
            {
                // Each step moves one pixel, so the total width never changes.
                finalWidths[smallestDifferenceIndex]++;
                finalWidths[biggestDifferenceIndex]--;
            }
        }
    }

    private static boolean[] determineLockedColumns(TableItem tableItem)
    {
        // Work out if column is locked or not
        boolean[] lockedColumns = new boolean[tableItem.columnCount];

        for (int col = 0; col < tableItem.columnCount; col++)
        {
            // Columns past the end of columnWidths are not locked.
            lockedColumns[col] = tableItem.columnWidths != null && col < tableItem.columnWidths.length && tableItem.columnWidths[col].locked;
        }
        return lockedColumns;
    }

    private static boolean[] determineFillColumns(TableItem tableItem)
    {
        // Work out if column wants to fill or not
        boolean[] fillColumns = new boolean[tableItem.columnCount];

        for (int col = 0; col < tableItem.columnCount; col++)
        {
            TableItem.Length len = (tableItem.columnWidths == null || col >= tableItem.columnWidths.length) ? null : tableItem.columnWidths[col];
            // A locked column never fills, even if it has a client length.
            fillColumns[col] = len != null && !len.locked && len.isClientLength();
        }
        return fillColumns;
    }

    /**
     * Fits the given columns into a given space
     * @param columnWidths Collection of the current widths of the columns
     * @param locked Collection of whether a column is locked or not
     * @param fill Collection of whether a column wants to fill or not
     * @param availableSpace Width of the space that is available to contain all the columns
     * @return Collection of the sizes the columns should be in order to fill the space
     */
    public static int[] fitColumns(int[] columnWidths, boolean[] locked, boolean[] fill, int availableSpace)
    {
        // All three arrays must be the same length. Locked takes priority over fill.
        int columns = columnWidths.length;

        // Fit
        final int[] adjustedWidths = new int[columns];

        // Calculate values for resizing
        int sum = 0;
        int lockedSum = 0;
        int fillColumnCount = 0;
        int fixedSum = 0;
        int flexSum = 0;

        for (int column = 0; column < columns; column++)
        {
            // If the current column is locked then don't take it in the width
            // adjustments
            if (locked[column])
            {
                lockedSum += columnWidths[column];
                // Locked widths count as fixed, so fill columns share only what remains.
                fixedSum += columnWidths[column];
            }
            else
            {
                // If fill then don't include in fixed but include in flex
                if (fill[column])
                {
                    fillColumnCount++;
                    flexSum += columnWidths[column];
                }
                else
                {
                    // Include in fixed sum
                    fixedSum += columnWidths[column];
                }

                sum += columnWidths[column];
            }
        }

        // Fill columns split the space left after fixed columns in proportion to their widths.
        // Every other column keeps its width.
        if (fillColumnCount > 0)
        {
            int flexSpaceLeft = availableSpace - fixedSum;
            int flexSpaceUsed = 0;

            for (int column = 0; column < columns; column++)
            {
                if (fill[column])
                {
                    if (column == columns - 1)
                    {
                        // Only a fill column in the last position takes the remainder and absorbs
                        // the rounding loss. Example: 100 left, fill widths 1 and 2 give 33 and
                        // 67. If the last column is not a fill column, the rounding remainder goes
                        // unused.
                        adjustedWidths[column] = flexSpaceLeft - flexSpaceUsed;
                    }
                    else
                    {
                        adjustedWidths[column] = (int) (((float) columnWidths[column]) / flexSum * flexSpaceLeft);
                        flexSpaceUsed += adjustedWidths[column];
                    }
                }
                else
                {
                    adjustedWidths[column] = columnWidths[column];
                }
            }
        }
        else
        {
            // Calculate the new column widths
            for (int column = 0; column < columns; column++)
            {
                // Do not change the locked columns, set the width to the original
                if (!locked[column])
                {
                    // Each unlocked column keeps its share of the space left after locked columns.
                    // Example: space 100, locked 20, unlocked 30 and 10 give 60 and 20.
                    if (sum > 0)
                    {
                        float proportion = ((float) columnWidths[column]) / sum;

                        adjustedWidths[column] = (int) ((availableSpace - lockedSum) * proportion);   // The proposed alteration
                    }
                    else
                    {
                        // If all unlocked widths are zero, each unlocked column gets an equal
                        // share of the whole space, with locked widths not subtracted.
                        adjustedWidths[column] = availableSpace / columns;
                    }
                }
                else
                {
                    adjustedWidths[column] = columnWidths[column];
                }
            }
        }

        return adjustedWidths;
    }

    /**
     * Steps in order: remove table padding, cap the requested width, take the larger of the
     * specified and measured width per column, fit to the table width, then raise columns to their
     * absolute minimum. Fitting can shrink a column, so the minimum check must come last.
     */
    public static int[] getColumnWidths(Context context, CellInformation[][] cellInformationArray, TableItem tableItem, int screenWidth, int availableSpace,String mxitID)
    {
        int columns = tableItem.columnCount;

        // Work out the available space the entire table is consuming (padding is included here)
        Rect tableTotalPadding;

        if (tableItem.tableStyle != null)
        {
            tableTotalPadding = tableItem.tableStyle.computeTotalPadding(screenWidth);
        }
        else
        {
            tableTotalPadding = new Rect();
        }
        
        // Only horizontal padding matters for column widths.
        availableSpace -= (tableTotalPadding.left + tableTotalPadding.right);
        
        // Get the requested table width
        int tableWidth = (int) tableItem.width.translateLength(screenWidth);

        // If table width is greater than available space then set to available space
        if (tableWidth > availableSpace)
        {
            tableWidth = availableSpace;
        }
        
        // Store the final column widths
        int[] finalWidths = new int[columns];

        // Compute specified lengths, fixed length and client length that may be
        // specified as a percentage (If the table stated length was computed
        // then they return this);
        int[] specifiedColumnWidths = computeSpecifiedColumnWidths(tableItem, screenWidth);

        
        int sum = 0;
        
        boolean [] locked = determineLockedColumns(tableItem);
        boolean [] fill = determineFillColumns(tableItem);
        
        for (int column = 0; column < columns; column++)
        {
            // Get the pixel values for the column
            int minimumColumnWidth = getMinimumColumnWidth(context, column, cellInformationArray, tableItem, screenWidth, mxitID, false);
            // A -1 from a client-length column means the measured width is used.
            finalWidths[column] = Math.max(specifiedColumnWidths[column], minimumColumnWidth);
            
            sum += finalWidths[column];
        }
        
        // If table width is zero then compute it
        if (tableWidth == 0)
        {
            // A requested width of zero means the table is sized to its content.
            tableWidth = sum;
        }
        
        // If table width is greater than available space then set to available space
        if (tableWidth > availableSpace)
        {
            // Checked again because the content total may exceed the available space.
            tableWidth = availableSpace;
        }
        
        // Resize the columns to fit in the width
        finalWidths = fitColumns(finalWidths, locked, fill, tableWidth);
        
        // Ensure columns aren't smaller than the minimum width
        constrainColumnWidthsToMinimum(context, cellInformationArray, tableItem, screenWidth, mxitID, columns, finalWidths);
        
        return finalWidths;
    }

    /**
     * A null or empty grid gives 0. Otherwise the result is the largest value over all rows:
     * either a row's total entity width plus padding and any frame width plus padding, or with
     * getAbsoluteMinimum, the widest single entity plus padding. Frames count only toward the
     * first form. Every row needs more than column cells.
     */
    public static int getMinimumColumnWidth(Context context, int column, CellInformation[][] cellInformationArray, TableItem tableItem,
            int screenWidth, String contactAddress ,boolean getAbsoluteMinimum)
    {
        int tmpWidth;
        
        // Get the pixel values for the column
        if (cellInformationArray == null)
        {
            tmpWidth = 0;
        }
        else if (cellInformationArray.length == 0)
        {
            tmpWidth = 0;
        }
        else if (cellInformationArray[0].length == 0)
        {
            tmpWidth = 0;
        }
        else
        {
            int rows = cellInformationArray.length;
            int tmpSum = 0;
            int tmpMax = 0;

            for (int row = 0; row < rows; row++)
            {
                CellInformation cellInformation = cellInformationArray[row][column];
                ArrayList<Entity> cellEntities = cellInformation.getEntities();
                ArrayList<TableItem.Frame> cellFrames = cellInformation.getFrames();
                Rect cellTotalPadding = cellInformation.getTotalPadding();
                
                int horizontalPaddingTotal = cellTotalPadding.left + cellTotalPadding.right;
                
                if (cellEntities != null)
                {
                    int cumulativeSum = 0;

                    for(Entity entity : cellEntities)
                    {
                        cumulativeSum += entity.getWidth();

                        // Track the max width of each entity
                        tmpMax = Math.max(entity.getWidth() + horizontalPaddingTotal, tmpMax);
                    }

                    tmpSum = Math.max(cumulativeSum + horizontalPaddingTotal, tmpSum);
                }
                
                if (cellFrames != null)
                {
                    for (TableItem.Frame frame : cellFrames)
                    {
                        // Strips that are not cached yet, or still pending, add nothing to the
                        // width.
                        ImageStripItem imageStripItem = ImageStripManager.getImageStrip(context, contactAddress, frame.imageStripName, false);
                        
                        // If we have the image strip then get the frame width
                        if (imageStripItem != null)
                        {
                            tmpSum = Math.max(imageStripItem.fw + horizontalPaddingTotal, tmpSum);
                        }
                    }
                }
            }
            
            tmpWidth = (!getAbsoluteMinimum) ? tmpSum : tmpMax;
        }
        
        return tmpWidth;
    }

    /**
     * A null or empty list gives 0 for both values. minimumWidth is the widest entity and
     * recommendWidth adds the widths. Example: widths 10 and 20 give 20 and 30.
     */
    public static LayoutSizeSuggestion suggestFor(ArrayList<Entity> entities)
    {
        int minimumWidth = 0;
        int recommendWidth = 0;

        if (entities != null && !entities.isEmpty())
        {
            for(Entity entity : entities)
            {
                minimumWidth = Math.max(minimumWidth, entity.getWidth());
                recommendWidth += entity.getWidth();

                if (entity.getType() == "BreakEntity")
                    recommendWidth = 0;
            }
        }
        return new LayoutSizeSuggestion(minimumWidth, recommendWidth);
    }

    public LayoutSizeSuggestion(int minimumWidth, int recommendWidth)
    {
        this.minimumWidth = minimumWidth;
        this.recommendWidth = recommendWidth;
    }

    public int getMinimumWidth()
    {
        return minimumWidth;
    }

    public int getRecommendWidth()
    {
        return recommendWidth;
    }
}
