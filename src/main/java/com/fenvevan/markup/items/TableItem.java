/*
 * Holds one parsed table: a grid of cells with their images, actions and styles, plus selection
 * frames, column widths and layout flags. A later partial table can be merged in with update(),
 * which overwrites only the fields the update actually set. The layout helpers read the grid and
 * counts: computeImageHeightsInsideCells gives each row the height of its tallest image. The two
 * column-width steps must run in order, because step 1's leftover width is step 2's input. Only
 * the name survives parceling.
 */
package com.fenvevan.markup.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.markup.utility.ImageStripManager;

import java.util.TreeSet;

/**
 * TableItem describes the Xml formats within the `<table>`,`<row>`,`<col>`,`<box>`,`<img>`,`<a>`,`<br>`,`<img>`, `<px>`,`<pt>`,`<pc>`,`<client>` and `<style>` and its respective attributes, along with their various updating
 * methods.
 *
 *
 * Xml Format:
 * <table>
 * <a>
 * <mode>
 * <defaultselection>
 * <styles>
 * <selectionrects>
 * <selectionrectsmode>
 * <style>
 * <col>
 * <box>
 * <row>
 *
 */
public class TableItem extends MarkupItem implements Parcelable
{
    /**
     * The only field written to and read back from a Parcel.
     */
    public String name = "";
    /**
     * Null means not given, so update() keeps the current value.
     */
    public Integer mode = null;
    public Length width = null;
    /**
     * NOT_SPECIFIED by default; getLayoutAttributes treats any value other than the FLOW_
     * constants like an unset flow and returns 1.
     */
    public int flow = -1;
    /**
     * Declared grid size; getCell, the row-height loop and update() are bounded by these counts
     * rather than by the array sizes.
     */
    public int columnCount = -1;
    public int rowCount = -1;
    //These are the attributes pertaining to the selection rectangles list, which are direct children of the <table> tag.
    public TableCoordinate selectionRectangleLocation;
    public Frame[] selectionRectangleFrames;
    public int selectionRectMode = -1;
    /**
     * A TreeSet keeps the names sorted and drops duplicates.
     */
    public TreeSet<String> detectedImageStripNames = new TreeSet<String>();
    /*
	 * `<a>` tag de-parsed entry
	 */
    public Action[] actions;
    /*
     * `<styles>` `<style>`tag de-parsed entries
    */
    public Style[] styleList;
    /**
     * Its alignment bits decide the wrap and alone orientations in getLayoutAttributes.
     */
    public Style tableStyle;
    /*
    `<defaultselection>` tag de-parsed entries
     */
    public Frame[] defaultSelections;
    /*
    these are the attributes pertaining to the actual `<col>` tags, which are direct children of the `<table>` tag.
     */
    public Length[] columnWidths;
    /*
   the attributes pertaining to the actual `<box>`tags, which are nested inside the `<row>` tags, which are direct children of the `<table>` tags.
    */
    public Cell[][] cells;
    //Set when this item was created from a Parcel.
    public boolean parceled;
	/*
	Different Layout specifications according to the Xhtml.
	*/
    public static final int FLOW_INLINE = 1;
    public static final int FLOW_WRAP = 2;
    public static final int FLOW_ALONE = 3;
    public static final int MODE_COMPLETE = 1;
    public static final int MODE_MODIFIED = 2;
    public static final int SELECTION_RECT_MODE_OUTLINED = 1;
    public static final int SELECTION_RECT_MODE_FILLED = 2;
    /**
     * Marks an int field as absent; update() and Cell.update keep the existing value when they see
     * it.
     */
    public static final int NOT_SPECIFIED = -1;

    /**
     * Every field starts unset: null, -1 or empty.
     */
    public TableItem()
    {
    }
	/*
	Constructor
	*/
    public TableItem(Parcel in)
    {
        // Reads the name, the single value writeToParcel writes; all other fields keep their
        // defaults.
        this.name = in.readString();
        this.parceled = true;
    }


    @Override
    public CharSequence getCharSequence(Context context, boolean forChat, AppState appState)
    {

        return null;
    }

    /**
     * Get the text of this markupItem
     */
    @Override
    public String getText()
    {
        return null;
    }

    /**
     * @param linkColorInt determines the color of the link text
     * @return TextState holding the formatting of the getText() call
     */
    @Override
    public TextStyle getTextState(int linkColorInt)
    {
        return null;
    }

	/*
	returns the type id of this item.
	 */
    @Override
    public int getType()
    {
        return 9;
    }

    /**
     * x is passed as the row and y as the column; the cell's action index is resolved against this
     * table's actions array.
     */
    public Action getAction(int x, int y)
    {
        Cell coordinateCell = getCell(x, y);
        return coordinateCell != null ? coordinateCell.findAction() : null;
    }

    public Cell getCell(int row, int col)
    {
        // The declared counts are checked first; the default of -1 rejects every index of zero or
        // more.
        if (cells == null || this.columnCount == 0 || this.rowCount == 0 || this.rowCount <= row || this.columnCount <= col) return null;
        // The real array may be smaller or ragged compared with the counts, so each row's length
        // is checked too.
        if (cells.length <= row || cells[row].length <= col) return null;
        return cells[row][col];
    }

    /**
     * For each row, takes the maximum bitmap height over every frame in every cell of that row;
     * for example, images 20 and 32 high give 32, and a row with no loadable image gives 0.
     */
    public int[] computeImageHeightsInsideCells(Context context, String tag)
    {
        int[] result = new int[rowCount];
        for (int i = 0; i < rowCount; i++)
        {
            result[i] = 0;
            for (int j = 0; j < columnCount; j++)
            {
                Cell inner = this.getCell(i, j);
                if (inner == null || inner.cellImages == null) continue;
                for (int k = 0; k < inner.cellImages.length; k++)
                {
                    Frame imageCoord = inner.cellImages[k];
                    if (imageCoord != null)
                    {
                        Bitmap map = ImageStripManager.getFrame(context, tag, imageCoord);
                        if (map != null)
                        {
                            int height = map.getHeight();
                            if (result[i] < height) result[i] = height;
                        }
                    }
                }

            }
        }
        return result;
    }

    /**
     * Columns marked false in arrayList are fixed. Each takes possibleWidth if that is non-zero,
     * otherwise newStripWidths if that is non-zero; possibleWidth wins because it is assigned
     * second. Its width is subtracted from maxColumnWidth. Example: max 300, column 0 with strip
     * 80, column 1 with possible 100 and strip 50, column 2 dynamic gives widths 80 and 100 and
     * returns 120. Dynamic columns are left untouched. A fixed column with both inputs zero keeps
     * its old entry and subtracts nothing.
     */
    public int calculateColumnWidthsStep1(int maxColumnWidth, int[] newStripWidths, int[] possibleWidth, boolean[] arrayList, int[] columnWidths)
    {
        //Step 1 - create a list of possible widths for each column; use the width attribute, if it's available,
	    // otherwise use the widest image
        int fixedWidths = maxColumnWidth;

        for (int i = 0; i < columnCount; i++)
        {
            if (arrayList[i] == false)
            {
            //fixed length columns take up their width
                int fixedWidth = 0; 
                if (newStripWidths[i] != 0)
                {
                    fixedWidth = newStripWidths[i];
                    columnWidths[i] = newStripWidths[i];
                }
                if (possibleWidth[i] != 0)
                {
                    fixedWidth = possibleWidth[i];
                    columnWidths[i] = possibleWidth[i];
                }

                fixedWidths -= fixedWidth;
            }
        }
        return fixedWidths;
    }

    /**
     * Splits the remaining width evenly over the columns marked true, using integer division, and
     * returns what is left. Example: 120 over two columns gives 60 each and returns 0; 125 gives
     * 62 each and returns 1.
     */
    public int calculateColumnWidthsStep2(boolean[] arrayList, int[] columnWidths, int fixedLengthAmountDeductedWithStatic)
    {
        //Step 2 - share the remaining width evenly between the dynamic columns
        int numDynamicWidth_Cols = 0;
        //for each column
        for (int i = 0; i < this.columnCount; i++)
        {
            if (arrayList[i] == true)
            {
                numDynamicWidth_Cols++;
            }
        }
        // Prevents division by zero; with no dynamic columns the width passed in is returned
        // unchanged.
        if (numDynamicWidth_Cols != 0) //if we have any dynamic length columns
        {
            int averageWidth_Column = fixedLengthAmountDeductedWithStatic / numDynamicWidth_Cols;
            for (int i = 0; i < this.columnCount; i++)
            {
                if (arrayList[i] == true)
                {
                    columnWidths[i] = averageWidth_Column;
                    fixedLengthAmountDeductedWithStatic -= averageWidth_Column;
                }
            }
        }
        return fixedLengthAmountDeductedWithStatic;
    }

    /**
     * Each table-level field is overwritten only when the update sets it, that is, when it is
     * non-null or not NOT_SPECIFIED. Arrays are assigned by reference. Cells are merged slot by
     * slot.
     */
    public void update(TableItem update)
    {
        this.actions = update.actions == null ? this.actions : update.actions;
        if (update.cells != null)
        {
            if (this.cells == null)
            {
                // A missing grid is sized from the update's row count and the length of its first
                // row.
                this.cells = new Cell[update.cells.length][update.cells[0].length];
            }
            // Iterates this table's own rowCount and columnCount, so both grids must be at least
            // that large.
            for (int i = 0; i < this.rowCount; i++)
            {
                for (int j = 0; j < this.columnCount; j++)
                {
                    if (this.cells[i][j] != null)
                    {
                        if (update.cells[i][j] != null)
                        {
                            // An existing cell is merged in place; its characterCount is left as
                            // it was.
                            this.cells[i][j].update(update.cells[i][j]);
                        }
                    } else if (update.cells[i][j] != null)
                    {
                        // An empty slot takes a copy of the update's Cell, owned by this table.
                        Cell copy = new Cell();
                        copy.update(update.cells[i][j]);
                        // Cell.update does not carry characterCount, so it is copied here
                        // explicitly.
                        copy.characterCount = update.cells[i][j].characterCount;
                        this.cells[i][j] = copy;
                    }
                }
            }
        }
        this.mode = update.mode == null ? this.mode : update.mode;
        this.defaultSelections = update.defaultSelections == null ? this.defaultSelections : update.defaultSelections;
        this.styleList = update.styleList == null ? this.styleList : update.styleList;
        this.flow = update.flow == NOT_SPECIFIED ? this.flow : update.flow;
        this.selectionRectangleFrames = update.selectionRectangleFrames == null ? this.selectionRectangleFrames : update.selectionRectangleFrames;
        this.selectionRectangleLocation = update.selectionRectangleLocation == null ? this.selectionRectangleLocation : update.selectionRectangleLocation;
        this.selectionRectMode = update.selectionRectMode == NOT_SPECIFIED ? this.selectionRectMode : update.selectionRectMode;
        this.tableStyle = update.tableStyle == null ? this.tableStyle : update.tableStyle;
        this.width = update.width == null ? this.width : update.width;
    }

    /**
     * Returns null when there is no style list, the index is unset, or the index is past the end;
     * the cell itself must not be null.
     */
    public Style findStyleOfCell(Cell cell)
    {
        return (this.styleList != null && cell.styleListIndex != NOT_SPECIFIED && this.styleList.length > cell.styleListIndex) ? this.styleList[cell.styleListIndex] : null;
    }

    /**
     * Maps flow and table alignment to a code. Inline gives 0. Wrap gives 2 when aligned right,
     * otherwise 1. Alone gives 3 for left or unset, 4 for centered and 5 for right. Any other flow
     * gives 1. Left is tested first, so left plus right gives left's code. In alone mode, centered
     * plus right (0b1001) gives 4.
     */
    public int getLayoutAttributes()
    {
        int orientation = 1;
        switch (this.flow)
        {
            case FLOW_INLINE:
                orientation = 0;
                break;
            case FLOW_WRAP:
                if (this.tableStyle == null)
                {
                    orientation = 1;
                } else if ((this.tableStyle.alignment & Style.ALIGNMENT_LEFT) != 0)
                {
                    orientation = 1;
                } else if ((this.tableStyle.alignment & Style.ALIGNMENT_RIGHT) != 0)
                {
                    orientation = 2;
                } else // is center or undefined
                {
                    orientation = 1;
                }
                break;
            case FLOW_ALONE:
                if (this.tableStyle == null)
                {
                    orientation = 3;
                } else if ((this.tableStyle.alignment & Style.ALIGNMENT_LEFT) != 0)
                {
                    orientation = 3;
                } else if ((this.tableStyle.alignment & Style.ALIGNMENT_HORIZONTALLY_CENTERED) != 0)
                {
                    orientation = 4;
                } else if ((this.tableStyle.alignment & Style.ALIGNMENT_RIGHT) != 0)
                {
                    orientation = 5;
                } else // is undefined
                {
                    orientation = 3;
                }
                break;
        }
        return orientation;
    }
    /**
     *  Describes the kinds of special objects contained in this Parcelable's
     * marshaled representation
     * @return int describing contents.
     */
    @Override
    public int describeContents()
    {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }
    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Must match the read order in the Parcel constructor; only the name is written.
        dest.writeString(this.name);
    }


    /**
     * Parcel rebuilds instances through this, delegating to the Parcel constructor.
     */
    public static final Creator<TableItem> CREATOR = new Creator<TableItem>()
    {
        @Override
        public TableItem createFromParcel(Parcel in)
        {
            return new TableItem(in);
        }

        @Override
        public TableItem[] newArray(int size)
        {
            return new TableItem[size];
        }
    };

    /**
     * action holds one of the ACTION_ constants; parameter holds the matching ActionParam
     * subclass.
     */
    public class Action
    {
        public static final int ACTION_SELECT = 1;
        public static final int ACTION_PLACE = 2;
        public static final int ACTION_SUBMIT = 3;
        public int action;
        public ActionParam parameter;
    }

	/*
	Subclasses for each action type. eg. <select> </place>
	 */
    public abstract class ActionParam
    {

    }

    public class SelectActionParam extends ActionParam
    {
        public boolean autoSubmit;
        public int selectionLimit;
        public Frame[] changeSelected;
    }

    public class PlaceActionParam extends ActionParam
    {
        public boolean autoSubmit;
        public int placeLimit;
        public Frame[] changeSelected = null;
        public Frame[] changePlaced = null;
    }

    public class SubmitActionParam extends ActionParam
    {
        public String tableName = "";
    }
    /**
     * The alignment constants are single bits, ORed together into alignment and tested with
     * bitwise AND.
     */
    public class Style
    {
        public static final int ALIGNMENT_LEFT = 0b000000100;
        public static final int ALIGNMENT_HORIZONTALLY_CENTERED = 0b000000001;
        public static final int ALIGNMENT_RIGHT = 0b000001000;
        public static final int ALIGNMENT_TOP = 0b000010000;
        public static final int ALIGNMENT_VERTICALLY_CENTERED = 0b000000010;
        public static final int ALIGNMENT_BOTTOM = 0b000100000;
        public String textColor = "";
        public String backgroundColor = "";
        public String borderColor = "";
        public int alignment;
        public StyleBox margin, padding, border;

        /**
         * Resolves each border side against value through translateLength; a missing box or side
         * gives 0.
         */
        public Rect computeBorder(int value)
        {
            Rect result = new Rect();
            if (this.border != null)
            {
                result.left = (int) (this.border.left == null ? 0 : this.border.left.translateLength(value));
                result.top = (int) (this.border.top == null ? 0 : this.border.top.translateLength(value));
                result.bottom = (int) (this.border.bottom == null ? 0 : this.border.bottom.translateLength(value));
                result.right = (int) (this.border.right == null ? 0 : this.border.right.translateLength(value));
            }
            return result;
        }

        public Rect computeMargin(int value)
        {
            Rect result = new Rect();
            if (this.margin != null)
            {
                result.left = (int) (this.margin.left == null ? 0 : this.margin.left.translateLength(value));
                result.top = (int) (this.margin.top == null ? 0 : this.margin.top.translateLength(value));
                result.bottom = (int) (this.margin.bottom == null ? 0 : this.margin.bottom.translateLength(value));
                result.right = (int) (this.margin.right == null ? 0 : this.margin.right.translateLength(value));
            }
            return result;
        }

        public Rect computePadding(int value)
        {
            Rect result = new Rect();
            if (this.padding != null)
            {
                result.left = (int) (this.padding.left == null ? 0 : this.padding.left.translateLength(value));
                result.top = (int) (this.padding.top == null ? 0 : this.padding.top.translateLength(value));
                result.bottom = (int) (this.padding.bottom == null ? 0 : this.padding.bottom.translateLength(value));
                result.right = (int) (this.padding.right == null ? 0 : this.padding.right.translateLength(value));
            }
            return result;
        }

        /**
         * Adds border, margin and padding per side; for example, a left of 2 plus 4 plus 3 gives
         * 9.
         */
        public Rect computeTotalPadding(int value)
        {
            Rect bord = computeBorder(value);
            Rect marg = computeMargin(value);
            Rect pad = computePadding(value);
            Rect total = new Rect(
                    bord.left + marg.left + pad.left,
                    bord.top + marg.top + pad.top,
                    bord.right + marg.right + pad.right,
                    bord.bottom + marg.bottom + pad.bottom);
            return total;
        }

        /**
         * Returns 0 for left, 1 for centered and 2 for right, testing in that order; with no
         * horizontal bit set it returns 0.
         */
        public int getDirection()
        {
            if ((this.alignment & ALIGNMENT_LEFT) != 0)
            {
                return 0;
            } else if ((this.alignment & ALIGNMENT_HORIZONTALLY_CENTERED) != 0)
            {
                return 1;
            } else if ((this.alignment & ALIGNMENT_RIGHT) != 0)
            {
                return 2;
            }
            return 0;
        }
    }

    public class TableCoordinate
    {
        public int column;
        public int row;
    }

    public class Length
    {
        public static final int UNIT_PIXELS = 0;
        public static final int UNIT_PERCENTAGE = 1;
        public static final int UNIT_POINTS = 2;
        public static final int UNIT_CLIENT = 3;
        public int value;
        public int unit;
        public boolean locked = false;

        /**
         * True exactly when the unit is pixels and the value is 0.
         */
        public boolean isClientLength()
        {
            return this.unit == UNIT_PIXELS && this.value == 0;
        }

        /**
         * Pixels return the value itself. A percentage scales the width: 25 of 400 gives 100.
         * Points scale the width by value/10000 times 4/3: a width of 900 and a value of 750 give
         * 900 × 0.075 × 1.333 = 90. The client unit and any unknown unit give 0. The result is
         * rounded to a whole number.
         */
        public float translateLength(int width)
        {
            double unit = 0.0;
            switch (this.unit)
            {
                case UNIT_CLIENT:
                    unit = (0);
                    break;
                case UNIT_PIXELS:
                    unit = this.value != 0 ? this.value : (0);
                    break;
                case UNIT_PERCENTAGE:
                    unit = width * (this.value / (100.0));
                    break;
                case UNIT_POINTS:
                    // 16:9 screen aspect relative to 4:3
                    float factor = 16f / 9f / (4f / 3f);
                    unit = width * (this.value / (10000.0)) * factor;
                    break;
            }
            return Math.round(unit);
        }
    }

    public class StyleBox
    {
        public Length top, left, right, bottom;
    }

    /**
     * Not a static class, so findAction and getStyle read the enclosing table's actions and
     * styleList; a Cell must be created through a TableItem instance.
     */
    public class Cell
    {
        public int actionListIndex = NOT_SPECIFIED;
        public int styleListIndex = NOT_SPECIFIED;
        public Frame[] cellImages = null;
        public MarkupItems markupItems = null;
        //Holds the xhtml value of the <pc> tag.
        public float characterCount = 0;

        /**
         * Returns null unless the index is set and falls within the enclosing table's actions
         * array.
         */
        public Action findAction()
        {
            return actionListIndex != NOT_SPECIFIED && actions != null && actionListIndex >= 0 && actionListIndex < actions.length ? actions[actionListIndex] : null;
        }

        public Style getStyle()
        {
            // Bounds-checks on both ends, so negative indexes, including NOT_SPECIFIED, return
            // null.
            return styleList != null && styleListIndex >= 0 && styleListIndex <= styleList.length - 1 ? styleList[styleListIndex] : null;
        }

        /**
         * Keeps each current value where the update holds NOT_SPECIFIED or null; characterCount is
         * not merged here.
         */
        public void update(Cell update)
        {
            this.actionListIndex = update.actionListIndex == NOT_SPECIFIED ? this.actionListIndex : update.actionListIndex;
            this.styleListIndex = update.styleListIndex == NOT_SPECIFIED ? this.styleListIndex : update.styleListIndex;
            this.cellImages = update.cellImages == null ? this.cellImages : update.cellImages;
            this.markupItems = update.markupItems == null ? this.markupItems : update.markupItems;
        }
    }

    /**
     * Names an image strip and a frame in it; computeImageHeightsInsideCells passes it to
     * ImageStripManager.getFrame to load the bitmap.
     */
    public class Frame
    {
        public static final int FRAME_CLEAR = -1;
        public static final int FRAME_SELECTED = -2;
        public String imageStripName = "";
        public int frameNumber;
        public boolean frameClear = false;
        public boolean frameSelect = false;
    }
}
