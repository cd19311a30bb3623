package com.fenvevan.markup.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.fenvevan.R;
import com.fenvevan.markup.entity.BreakEntity;
import com.fenvevan.markup.entity.Entity;
import com.fenvevan.markup.entity.TableEntity;
import com.fenvevan.markup.entity.TextEntity;
import com.fenvevan.markup.items.MarkupItem;
import com.fenvevan.markup.items.TableItem;
import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.AppConfig;
import com.fenvevan.markup.utility.AppControl;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.markup.utility.CellInformation;
import com.fenvevan.markup.utility.ColorStack;
import com.fenvevan.markup.utility.SelectionAndPlacementHandler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A class representing the layout of entities within a layoutWidth. Decides where entities are placed.
 */
public class EntityLayout {

    /**
     * Indexes into the ascentDescent array passed between the line measuring methods.
     */
    private static final int FONTINFO_ASCENT  = 0;
    private static final int FONTINFO_DESCENT = 1;

    public static final int DIRECTION_LEFT   = 0;
    /**
     * TOP and BOTTOM share values with LEFT and RIGHT, so the same constants serve vertical
     * alignment.
     */
    public static final int DIRECTION_TOP    = DIRECTION_LEFT;
    public static final int DIRECTION_CENTRE = 1;
    public static final int DIRECTION_RIGHT  = 2;
    public static final int DIRECTION_BOTTOM = DIRECTION_RIGHT;

    private int lineNumber;
    private int highlightForeground;
    private int highlightBackground;

    private final Paint paintOfDefaultText = new Paint();
    private final AppState appState;
    private final ChatMessageView ownerView;
    private final ArrayList<ArrayList<EntityLayoutItem>> lineMap = new ArrayList<ArrayList<EntityLayoutItem>>();

    private final int layoutWidth;
    private final ArrayList<Entity> entities;
    private final ArrayList<EntityLayoutItem> entityLayoutItems;
    private final int direction;

    private Gutter gutter;
    private ArrayList<InteractRegion> interactRegions;

    private final int screenWidth;
    private final boolean easyTapEnabled;

    /**
     * Constructor. EasyTap is always enabled.
     * @param layoutWidth width of content to be laid out
     * @param entities the entities to be laid out
     * @param screenWidth the total width of the screen. layoutWidth could be a fraction of the screenWidth
     * @param direction triggers row alignment. Can be either {@link #DIRECTION_LEFT}, {@link #DIRECTION_CENTRE} or {@link #DIRECTION_RIGHT}.
     * @param appControl application control
     */
    public EntityLayout(ArrayList<Entity> entities, int screenWidth, int layoutWidth, int direction, AppControl appControl, ChatMessageView ownerView, boolean inTable) {
        this.layoutWidth = layoutWidth;
        this.entities = entities;
        this.entityLayoutItems = new ArrayList<EntityLayoutItem>();
        this.interactRegions = new ArrayList<InteractRegion>();
        this.direction = direction;
        // The colours are read through appControl directly, so this does not depend on appState
        // being set yet.
        getLinkColours(appControl);
        this.appState = appControl.getAppState();
        this.screenWidth = screenWidth;
        this.ownerView = ownerView;
        this.easyTapEnabled = true;
    }

    /**
     * Adds a single entity to the list of entity layout items that
     * get rendered
     *
     * @param entity  item to be laid out
     * @param boundingBox  bounding box for the laid out entity
     */
    public void addLayoutItem(Entity entity, Rect boundingBox, AppControl listener) {
        EntityLayoutItem eli = new EntityLayoutItem();
        eli.setBoundingBox(boundingBox);
        eli.setEntity(entity);
        eli.setLineNumber(lineNumber);

        // A table's cells hold their own nested layouts. They are moved into this layout's
        // coordinates before any cell regions are built.
        if (entity.getType() == "TableEntity") {
            int currentRow = 0; // This is to get the row position of the current row which is being laid out
            TableEntity tableEntity = (TableEntity) entity;
            final TableItem tableItem = (TableItem) tableEntity.getItem();
            CellInformation[][] cellInformationArray2D = tableEntity.getCellInformation();
            for (final CellInformation[] cellInformationArray1D : cellInformationArray2D) {
                int currentColumn = 0; // This is to get the column position of the current row
                for (final CellInformation cellInformation : cellInformationArray1D) {
                    // Fetch the cell and apply a transform to its layout
                    final TableItem.Cell cell = tableItem.getCell(currentRow, currentColumn);
                    boolean hasAction = false;
                    TableItem.Action cellAction = null;
                    // Make sure the cell is not empty
                    if (cell != null) {
                        EntityLayout entityLayout = cellInformation.getEntityLayout();

                        int offsetX = cellInformation.getOffsetX() + boundingBox.left;
                        int offsetY = cellInformation.getOffsetY() + boundingBox.top;

                        // Offset the boundingBox of any contained entities
                        entityLayout.applyOffset(offsetX, offsetY);

                        cellAction = cell.findAction();

                        if(cellAction != null)
                        {
                            hasAction = true;
                        }
                    }

                    if(hasAction)
                    {
                        // Create new InteractRegion for single cell
                        InteractRegion interactRegion = new InteractRegion();
                        Rect rect = new Rect();
                        int strokeWidth = 0;
                        int halfStrokeWidth = 0;
                        rect.left = cellInformation.getOffsetX() + boundingBox.left;
                        rect.top = cellInformation.getOffsetY() + boundingBox.top;
                        // The Rect starts at zero, so these additions set right to left plus the
                        // outer width and bottom to top plus the outer height.
                        rect.right += rect.left + cellInformation.getOuterWidth();
                        rect.bottom += rect.top + cellInformation.getOuterHeight();

                        interactRegion.addRegion(rect);
                        interactRegion.setAssociatedMarkupItem(tableItem);

                        if ((cellAction != null))
                        {
                            Paint highlightBackgroundPaint = new Paint();

                            // Mode 2 fills the whole cell background, otherwise an outline is drawn
                            if (tableItem.selectionRectMode == 2)
                            {
                                highlightBackgroundPaint.setStyle(Paint.Style.FILL);
                            }
                            else
                            {
                                // A 2 pixel stroke is drawn centred on the rect edge. Insetting by
                                // 1 keeps it inside the cell. For example, an outer width of 50
                                // gives a highlight from 1 to 49, and the stroke covers 0 to 50.
                                strokeWidth = 2;
                                halfStrokeWidth = (int) strokeWidth / 2;

                                highlightBackgroundPaint.setStyle(Paint.Style.STROKE);
                                highlightBackgroundPaint.setStrokeWidth(strokeWidth);
                            }

                            highlightBackgroundPaint.setColor(highlightBackground);
                            interactRegion.setHighlightBackgroundPaint(highlightBackgroundPaint);

                            Rect highlightRect = new Rect();
                            // The highlight rect is relative to the cell, not to the layout.
                            highlightRect.left = halfStrokeWidth;
                            highlightRect.top = halfStrokeWidth;
                            highlightRect.right += highlightRect.left + cellInformation.getOuterWidth() - strokeWidth;
                            highlightRect.bottom += highlightRect.top + cellInformation.getOuterHeight() - strokeWidth;
                            cellInformation.setHighlightRect(highlightRect);
                            // The indexes are passed column first, then row.
                            interactRegion.setAssociatedCellIndexes(currentColumn, currentRow);
                        }

                        // Copies of the loop counters for the click Runnable, since the counters
                        // keep changing.
                        final int finalRow = currentRow;
                        final int finalCol = currentColumn;

                        interactRegion.setClickAction(new Runnable() {
                            @Override
                            public void run() {
                                SelectionAndPlacementHandler.onCellClicked(listener, tableItem, cell, finalRow, finalCol, appState.getTableCache());

                                ownerView.refresh();
                            }
                        });

                        // Add newly created InteractRegion to interact region array
                        interactRegions.add(interactRegion);
                    }

                    currentColumn++;
                }

                currentRow++;
            }
        }

        // Add each entity to a list of entities, in the order they will be rendered to
        entityLayoutItems.add(eli);

        // Add each entity to an entity mapping of line number to the entities on that line
        while (lineMap.size() <= lineNumber) {
            lineMap.add(new ArrayList<EntityLayoutItem>());
        }
        ArrayList<EntityLayoutItem> lineMapLine = lineMap.get(lineNumber);
        lineMapLine.add(eli);

        //
        // Creates the interact regions. If the entity does not have an interact region assigned then one
        // is assigned to it.
        //
        if (entity.isLinkable()) {
            MarkupItem markupItem = entity.getItem();
            InteractRegion interactRegion = getInteractRegion(markupItem);

            // The highlight keeps the full bounding-box width. The box is then trimmed to the
            // entity's own width before it becomes the tap region. The trimmed Rect is the same
            // object passed to the layout item.
            Rect highlightRect = new Rect(boundingBox);
            boundingBox.right = boundingBox.left + entity.getWidth();

            interactRegion.addRegion(boundingBox);

            //
            // If no clickAction is set for this region, then set it to the click action of this entity and
            // setup the default highlight paint
            //
            if (interactRegion.getClickAction() == null) {
                interactRegion.setClickAction(entity.getCommandRunnable(listener));

                //
                // Create the foreground/background paints.
                //
                {
                    Paint paint = new Paint();
                    paint.setColor(highlightBackground);
                    interactRegion.setHighlightBackgroundPaint(paint);

                    if (entity.getType() == "TextEntity") {
                        // A copy of the text paint, so changing its colour does not affect normal
                        // drawing.
                        paint = new Paint(((TextEntity) entity).getPaint());
                        paint.setColor(highlightForeground);

                        interactRegion.setHighlightForegroundPaint(paint);
                    }
                }
            }
            entity.setHighlightRect(highlightRect);
        }
    }

    /**
     * Moves all the entityLayoutItem bounding boxes by the specified amount.
     *
     * @param currentX
     *            X displacement.
     * @param currentY
     *            Y displacement.
     */
    public void applyOffset(int currentX, int currentY) {
        // The boxes are moved in place. Each call adds to the previous offset.
        for (EntityLayoutItem eli : entityLayoutItems) {
            Rect box = eli.getBoundingBox();
            box.left += currentX;
            box.top += currentY;
            box.right += currentX;
            box.bottom += currentY;
        }
    }


    /**
     * Returns the maximum number of items that can be put on a line.
     *
     * @param cursorY
     *            Y coordinate of the cursor.
     * @param startingEntityIndex
     *            Index to which the calculation starts.
     * @param ascentDescent
     *            For getting the line font info.
     * @return The maximum number of Item's that can be put on a line.
     */

    private int countMaxItemsForLine(int cursorY, int startingEntityIndex,
                                     int[] ascentDescent) {

        int maxWidth = gutter.getRightAt(cursorY) - gutter.getLeftAt(cursorY);

        int retNumItems = 0;
        int nEntityCount = entities.size();

        int maxLineAscent = ascentDescent[FONTINFO_ASCENT];
        int maxLineDescent = ascentDescent[FONTINFO_DESCENT];

        int mWidth = maxWidth;

        Resources r = ownerView.getContext().getResources();
        r.getDimensionPixelSize(R.dimen.app_link_padding_vert);

        // The loop ends once the remaining width drops to zero or below. Entities that did not fit
        // still subtract their width, so they can end the scan.
        for (int index = startingEntityIndex; maxWidth > 0
                && index < nEntityCount; index++) {
            Entity entity = entities.get(index);

            //
            // If this is the first Item and it needs to be placed on its own line then we simply return 1;
            //
            if (retNumItems == 0 && entity.isOnOwnLine()) {
                retNumItems = 1;
                break;
            }

            int width = entity.getWidth();

            //
            // If the width of the item exceeds the maximum width and it is laid out inline then perform a split,
            // otherwise we'll continue trying to fit it on a row.
            //
            if (width > maxWidth && entity.getLayout() == 0) {
                //
                // Entity cannot fit into the current line. Perform a split and then make sure its the first thing on a line
                //
                // Only text wider than the whole line is split; a word that merely runs past the
                // line's end is left whole and starts the next line.
                if (entity.getType() == "TextEntity" && width > mWidth) {
                    TextEntity textEntity = (TextEntity) entity;


                    // This block handles the case that if an entity is linkable and too long to fit into
                    // the current line then it is split against a full line and a break entity is issued as well. This is due
                    // to the fact that it's not possible for multiple linkable entities to exist on a single line.

                    if(entity.isLinkable())
                        maxWidth = mWidth;
                    splitLongTextEntity(maxWidth, index, textEntity);

                    width = entity.getWidth();

                    if(textEntity.isLinkable())
                    {
                        BreakEntity breakEntity = new BreakEntity();
                        breakEntity.setAssociatedMarkupItem(textEntity.getItem());
                        breakEntity.setLayout(0);
                        breakEntity.setSize(0, (int) textEntity.getPaint().getFontSpacing());
                        // The break is inserted before the linkable piece, at its current index.
                        // This ends the row early, so the link starts on a fresh line with the
                        // full width it was split against.
                        entities.add(index, breakEntity);
                        break;
                    }
                } else if ((entity.getType() == "ImageEntity") || (entity.getType() == "TableEntity")) {
                    maxWidth = gutter.getLayoutWidth();
                } else if (entity.getType() == "BreakEntity") {
                    //
                    // Just place a break at the appropriate position
                    //
                }
            }

            //
            // If the current remaining width can accommodate the entity and the entity shares the row,
            // is not a break and is not laid out on a side
            //
            if (maxWidth >= width && ((entity.isOnOwnLine() == false) &&
                    (entity.getType() != "BreakEntity") &&
                    (entity.getLayout() != 1) &&
                    (entity.getLayout() != 2))) {

                maxWidth -= width;

                if (entity.getType() == "TextEntity") {
                    TextEntity textEntity = (TextEntity) entity;
                    int paddingTop = (int) Math.abs(textEntity.getPaint().ascent());
                    int paddingBottom = (int) Math.abs(textEntity.getPaint().descent());
                    // Linkable text counts its tap padding in the line's ascent and descent, so
                    // the row is tall enough for the enlarged tap area.
                    if(easyTapEnabled && entity.isLinkable())
                    {
                        paddingTop += entity.getPaddingTop();
                        paddingBottom += entity.getPaddingBottom();
                    }
                    maxLineAscent = Math.max(maxLineAscent, paddingTop);
                    maxLineDescent = Math.max(maxLineDescent, paddingBottom);
                }
                retNumItems++;
            } else {
                //
                // Since the entity cannot fit into a row place it on its own row
                //
                maxWidth -= width;
            }

            //
            // If this entity may not share a row or if it is a break entity then break from the loop
            //
            if (entity.isOnOwnLine() || entity.getType() == "BreakEntity") {
                break;
            }
        }

        // ascentDescent is both input and output. It returns the largest ascent and descent over
        // the counted text entities, seeded with the values passed in.
        ascentDescent[FONTINFO_ASCENT] = maxLineAscent;
        ascentDescent[FONTINFO_DESCENT] = maxLineDescent;

        return retNumItems;
    }

    /**
     * Takes the MarkupItem list and performs the layout
     * @param appControl the application control objects
     */
    public int doLayout(AppControl appControl, int defaultGutterWidth, ColorStack colorStack) {
        if (entities == null) {
            return 0;
        }

        if (entities.size() == 0) {
            return 0;
        }

        lineNumber = 0;

        //
        // Create a default Paint
        //
        {
            TextStyle ts = new TextStyle();
            PaintApplicator.applyFontSpecifications(paintOfDefaultText, ts, colorStack, false, appControl.getContext());
        }

        //
        // Create the default gutters
        //
        gutter = new Gutter(layoutWidth, defaultGutterWidth);

        entityLayoutItems.clear();

        // Point representing the position of the left bottom corner of the rectangle currently hollding the entities.
        Point cursor = new Point(gutter.getLeftAt(0), 0);

        int nIndex = 0;
        boolean done = false;

        int[] ascentDescent = new int[3];
        while (!done) {
            ascentDescent[FONTINFO_ASCENT] = 0;
            ascentDescent[FONTINFO_DESCENT] = 0;
            ascentDescent[2] = 0;

            int height;
            Entity entity;

            //
            // Determine the height of the current row. Then advance the cursor
            //
            height = getLineHeight(cursor.y, nIndex, ascentDescent);

            //
            // Fetch the current entity.
            // If the current entity is a flow, then the height is zero (flows sit ontop a row)
            //
            if (nIndex < entities.size()) {
                entity = entities.get(nIndex);
            } else {
                entity = null;
            }
            if (entity != null && entity.isFlow()) {
                height = 0;
            }

            cursor.y += height;

            //
            // Find the maximum width available for the current row
            // This needs to scan from the bottom of the row to the top and find the minimum width available on the current row.
            //
            int nRightLimit = Integer.MAX_VALUE;
            for (int position = cursor.y - height; position <= cursor.y; position++) {
                int available = gutter.getRightAt(position) - gutter.getLeftAt(position);
                if (available < nRightLimit) {
                    nRightLimit = Math.min(available, nRightLimit);
                }
            }

            //
            // Move the X co-ordinate to the left of the gutter
            //

            cursor.x = Math.max(gutter.getLeftAt(cursor.y), gutter.getLeftAt(cursor.y - height));
            int maxWidth = nRightLimit;
            while (true) {
                if (nIndex >= entities.size()) {
                    done = true;
                    break;
                }
                entity = entities.get(nIndex);

                //
                // If the entity needs to be rendered entirely on its own row, then advance the cursor Y co-ordinate
                //
                if (entity.isOnOwnLine()) {
                    // An own-line entity is pushed below every side image placed so far.
                    cursor.y = Math.max(gutter.getLowestNonDefaultGutterEnding() + 1, cursor.y);
                }

                //
                // Checks to see if we are at the left boundary
                //
                boolean leftBoundary = (cursor.x == gutter.getLeftAt(cursor.y)) ? true : false;

                boolean isImageOrTable =  entity.getType() == "ImageEntity" || entity.getType() == "TableEntity";
                //
                // If we are an image and it overflows the layout - then re-layout the image to fit
                //
                if (isImageOrTable && !entity.isFlow() && entity.getWidth() > nRightLimit) {
                    entity.setSize(gutter.getLayoutWidth(), entity.getHeight());

                    cursor.x = 0;
                    maxWidth = gutter.getLayoutWidth();
                }

                if (entity.isOnOwnLine()) {
                    // An own-line entity is placed only at the left gutter. Otherwise the row ends
                    // without consuming it, and it is retried at the start of the next row.
                    if (leftBoundary) {
                        //
                        // Determine the bounding box for the current placement
                        //
                        Rect boundingBox = getBoundingBoxForEntityAtCursor(cursor, entity);

                        int gutterBottom = gutter.getLowestNonDefaultGutterEnding();
                        boundingBox.top = Math.max(boundingBox.top, gutterBottom);
                        boundingBox.bottom = boundingBox.top + entity.getHeight();

                        // Layout 3 keeps the cursor position, 4 centres between the gutters at
                        // cursor.y, and 5 aligns to the right gutter.
                        if (entity.getLayout() != 3) {
                            if (entity.getLayout() == 4) {
                                boundingBox.right = ((gutter.getLeftAt(cursor.y) + gutter.getRightAt(cursor.y)) / 2) + (entity.getWidth() / 2);
                                boundingBox.left = boundingBox.right - entity.getWidth();
                            } else if (entity.getLayout() == 5) {
                                boundingBox.right = gutter.getRightAt(cursor.y);
                                boundingBox.left = boundingBox.right - entity.getWidth();
                            }
                        }

                        {
                            addLayoutItem(entity, boundingBox, appControl);
                        }

                        nIndex++;

                        if (entity.isOnOwnLine()) {
                            cursor.y = boundingBox.bottom;
                        }
                    }
                    break;
                } else {
                    //
                    // If the item wants to be laid out on the side, then do it!
                    //
                    if (isImageOrTable) {
                        if (entity.getLayout() == 1) {
                            int top = leftBoundary ? cursor.y - height : cursor.y;
                            int bottom = top + entity.getHeight();
                            int left = gutter.getLeftAt(top);
                            int right = left + entity.getWidth();

                            //
                            // Adjusts the gutter
                            //
                            gutter.changeGutter(right, top, bottom, true);

                            Rect boundingBox = new Rect(left, top, right, bottom);

                            //
                            // Add the layout item
                            //
                            addLayoutItem(entity, boundingBox, appControl);

                            //
                            // Add an artificial height to continue looping and not create a break
                            //
                            height = 0;
                            nIndex++;
                        } else if (entity.getLayout() == 2) {
                            int top = leftBoundary ? cursor.y - height : cursor.y;
                            int bottom = top + entity.getHeight();
                            int right = gutter.getRightAt(top);
                            int left = right - entity.getWidth();
                            //
                            // Adjusts the gutter
                            //
                            gutter.changeGutter(left, top, bottom, false);

                            Rect boundingBox = new Rect(left, top, right, bottom);

                            //
                            // Add the layout item
                            //
                            addLayoutItem(entity, boundingBox, appControl);

                            //
                            // Add an artificial height to continue looping and not create a break
                            //
                            height = 0;
                            nIndex++;
                        }
                    }

                    //
                    // A break entity ends the current row. If the width of the entity would exceed the current row
                    // then advance the Y cursor
                    //
                    if (entity.getType() == "BreakEntity") {
                        nIndex++;
                        break;
                    } else if (maxWidth - entity.getWidth() < 0 || entity.isFlow()) {
                        break;
                    } else {
                        Rect boundingBox = getBoundingBoxForEntityAtCursor(cursor, entity);

                        {
                            addLayoutItem(entity, boundingBox, appControl);
                        }

                        nIndex++;
                        cursor.x += entity.getWidth();
                        maxWidth -= entity.getWidth();

                        if (entity.isLinkable()) {
                            MarkupItem markupItem = entity.getItem();
                            InteractRegion interactRegion = getInteractRegion(markupItem);

                            if (interactRegion.getClickAction() == null) {
                                interactRegion.setClickAction(entity.getCommandRunnable(appControl));
                            }
                            entity.setHighlightRect(boundingBox);
                            interactRegion.addRegion(boundingBox);
                        }
                    }
                }
            }

            /*
             * Increment the lineNumber.
             */
            lineNumber++;
        }

        // Move the cursor down a line.
        cursor.y++;

        // The returned height includes side images that reach below the last row.
        int gutterBottom = gutter.getLowestNonDefaultGutterEnding();
        cursor.y = Math.max(cursor.y, gutterBottom);

        mergeTableInteractRegions();

        handleDirection();

        return cursor.y;
    }


    public void doRender(Canvas canvas, InteractRegion highlightInteractRegion) {
        getInteractRegions();

        for (EntityLayoutItem entityLayoutItem : entityLayoutItems) {
            Rect boundingBox = entityLayoutItem.getBoundingBox();
            Entity entity = entityLayoutItem.getEntity();

            // Entities are drawn from the bottom-left of their box.
            entity.render(this, canvas, boundingBox.left, boundingBox.bottom, highlightInteractRegion);
        }
    }


    /**
     * Returns a bounding box for the MarkupItem at the current cursor position.
     *
     * @param cursor the cursor's current location
     * @param entity
     *            corresponding to the MarkupItem to get the bounding box of.
     * @return A Rect representing the bounding box.
     */

    public Rect getBoundingBoxForEntityAtCursor(Point cursor, Entity entity) {
        Rect rect = new Rect();

        // Set the rect to the coordinates and the width and height of the current item
        rect.left = cursor.x;
        rect.right = cursor.x + entity.getBoundingBoxWidth();
        rect.top = cursor.y - entity.getHeight();
        rect.bottom = cursor.y;

        // Return the bounding box of the current item
        return rect;
    }

    /**
     * Gets an ArrayList of the entityLayoutItems.
     *
     * @return An ArrayList containing the entityLayoutItems.
     */
    public ArrayList<EntityLayoutItem> getEntityLayoutItems() {
        return entityLayoutItems;
    }

    /**
     * Gets the Gutter.
     *
     * @return The Gutter.
     */
    public Gutter getGutter() {
        return gutter;
    }

    /**
     * Finds the interact region containing the touched point.
     *
     * @return The interact region, or null if none contains the point
     */
    public InteractRegion getInteractRegion(int touchedX, int touchedY) {
        for (InteractRegion interactRegion : interactRegions) {
            for (Rect interactRect : interactRegion.getRegions()) {
                if (interactRect.contains(touchedX, touchedY)) {
                    return interactRegion;
                }
            }
        }
        return null;
    }

    /**
     * Loops through the interactRegions and returns the interactRegion that has the matching setAssociatedMarkupItem.
     * If none matches, a new one is created and added.
     *
     * @param markupItem
     *            object.
     * @return An interact Region.
     */
    public InteractRegion getInteractRegion(MarkupItem markupItem) {
        InteractRegion interact;
        for (Iterator<InteractRegion> it = interactRegions.iterator(); it.hasNext();) {
            interact = (InteractRegion) it.next();
            // Matching is by identity, so every piece of a split link resolves to the same region.
            if (interact.getAssociatedMarkupItem() == markupItem) {
                return interact;
            }
        }

        interact = new InteractRegion();
        interact.setAssociatedMarkupItem(markupItem);
        interactRegions.add(interact);
        return interact;
    }

    /**
     * Accessor for the interact regions.
     *
     * @return The interact regions
     */
    public ArrayList<InteractRegion> getInteractRegions() {
        return interactRegions;
    }

    /**
     * Returns the height of the line.
     *
     * @param cursorY
     *            Y coordinate of the cursor.
     * @param startingEntityIndex
     *            Index of the starting entity.
     * @param ascentDescent
     *            Font info of the line.
     * @return Height of Line.
     */

    public int getLineHeight(int cursorY, int startingEntityIndex,
                             int[] ascentDescent) {
        int lineHeight = 0;
        int count = countMaxItemsForLine(cursorY, startingEntityIndex, ascentDescent);
        // No countable item while entities remain, for example when the next one is a break or a
        // side image. The row then gets the default text height so the cursor still advances.
        if (count == 0 && startingEntityIndex < entities.size()) {
            lineHeight = (int) paintOfDefaultText.getFontSpacing();
        }
        else {
            int descent = ascentDescent[FONTINFO_DESCENT];
            for (int index = 0; index < count; index++) {
                Entity entity = entities.get(startingEntityIndex + index);

                if (entity.getHeight() > lineHeight && !entity.isFlow()) {
                    lineHeight = entity.getHeight();
                }
                //
                // Call setBaseLineOffset for all the texts that will be drawn such that all of them will share the same baseline.
                //
                if (entity.getType() == "TextEntity") {
                    // Every text entity on the row gets the row's largest descent, so all of them
                    // share one baseline.
                    entity.setBaselineOffset(descent);
                }
            }

            //
            // Vertically centre tables and images that are shorter than the line
            //
            for (int index = 0; index < count; index++) {
                Entity entity = entities.get(startingEntityIndex + index);
                int entityHeight = entity.getHeight();
                if (entityHeight < lineHeight && !entity.isFlow() ) {
                    if (entity.getType() == "TableEntity" || entity.getType() == "ImageEntity")
                        entity.setBaselineOffset((lineHeight - entityHeight) / 2);
                }
            }
        }
        return lineHeight;
    }

    /**
     * Takes the colour of the link highlighting from the settings
     */
    public void getLinkColours(AppControl appControl) {
        AppConfig appConfig = appControl.getAppState().getConfig();
        // 0x7F << 24 puts 127 in the alpha byte, so the link background is about half transparent.
        // The configured colour is ORed into the lower bytes.
        highlightBackground = 0x7F << (3 * 8);
        highlightBackground |= appConfig.getColor(AppConfig.COLOR_ID_SELECTED_LINK_BACKGROUND);

        // 0xFF in the alpha byte makes the highlighted text opaque.
        highlightForeground = 0xFF << (3 * 8);
        highlightForeground |= appConfig.getColor(AppConfig.COLOR_ID_SELECTED_LINK_FOREGROUND);
    }

    private void handleDirection() {
        // Only inline items (layout 0) are shifted. Own-line and side items keep their positions.
        if (direction != DIRECTION_LEFT) {
            int lineCount = lineMap.size();
            for (int currentLine = 0; currentLine < lineCount; currentLine++) {
                ArrayList<EntityLayoutItem> line = lineMap.get(currentLine);
                int minx = Integer.MAX_VALUE;
                int maxx = Integer.MIN_VALUE;
                int miny = Integer.MAX_VALUE;
                int maxy = Integer.MIN_VALUE;
                int shift = 0;
                // A line with no inline items leaves the extremes untouched, but nothing on it is
                // shifted anyway.
                for (EntityLayoutItem eli : line) {
                    if(eli.getEntity().getLayout() == 0) {
                        minx = Math.min(minx, eli.getBoundingBox().left);
                        maxx = Math.max(maxx, eli.getBoundingBox().right);
                        miny = Math.min(miny, eli.getBoundingBox().top);
                        maxy = Math.max(maxy, eli.getBoundingBox().bottom);
                    }
                }
                if (direction == DIRECTION_CENTRE)
                    shift = ((layoutWidth / 2) - ((maxx - minx) / 2)) - (gutter.getDefaultGutterWidth() / 2);

                else if (direction == DIRECTION_RIGHT) {
                    int leftest = 0;
                    int rightest = 0;
                    // The right shift moves the line's right edge to the largest right gutter
                    // found over the line's height.
                    for(int y = miny; y <= maxy; y++) {
                        leftest = Math.max(gutter.getLeftAt(y),leftest);
                        rightest = Math.max(gutter.getRightAt(y),rightest);
                    }
                    shift = rightest-maxx;
                }
                for (EntityLayoutItem eli : line) {
                    if(eli.getEntity().getLayout() == 0) {
                        eli.getBoundingBox().left += shift;
                        eli.getBoundingBox().right += shift;
                    }
                }
            }
        }
    }

    private void mergeTableInteractRegions() {
        for(Entity entity : entities) {
            if(entity.getType() == "TableEntity") {
                TableEntity tableEntity = (TableEntity) entity;
                TableItem tableItem = (TableItem) entity.getItem();
                Rect tableTotalPadding;
                if(tableItem.tableStyle != null) {
                    tableTotalPadding = tableItem.tableStyle.computeTotalPadding(screenWidth);
                }
                else {
                    tableTotalPadding = new Rect();
                }
                CellInformation[][] cellInformationDblArray = tableEntity.getCellInformation();
                for(CellInformation[] cellInformationArray : cellInformationDblArray) {
                    for(CellInformation cellInformation : cellInformationArray) {
                        EntityLayout entityLayout = cellInformation.getEntityLayout();
                        if(entityLayout != null) {
                            if(!entityLayout.getInteractRegions().isEmpty()) {
                                // Cell regions are moved by the table padding plus the cell's own
                                // padding. A table without a style adds zero.
                                entityLayout.offsetInteractRegions(tableTotalPadding.left + cellInformation.getTotalPadding().left, tableTotalPadding.top + cellInformation.getTotalPadding().top);
                                this.interactRegions.addAll(entityLayout.getInteractRegions());
                                // The cell's list is cleared after its regions are moved here, so
                                // a later merge does not add them twice.
                                entityLayout.getInteractRegions().clear();
                            }
                        }
                    }
                }

            }
        }
    }

    /** Offset all the interact regions owned by this layout */
    public void offsetInteractRegions(int offsetX, int offsetY) {
        for(InteractRegion interactRegion : interactRegions) {
            for(int rectNumber = 0; rectNumber < interactRegion.getRegions().size(); rectNumber++) {
                Rect rect = interactRegion.getRegions().get(rectNumber);
                // Each rect is replaced rather than changed in place, so a Rect object also used
                // elsewhere does not move.
                Rect newRect = new Rect(rect.left + offsetX, rect.top + offsetY, rect.right + offsetX, rect.bottom + offsetY);
                interactRegion.getRegions().set(rectNumber, newRect);
            }
        }
    }

    public void setInteractRegions(ArrayList<InteractRegion> interactRegions) {
        this.interactRegions = interactRegions;
    }

    /**
     * Breaks a textEntity that is too long into two textEntities.
     *
     * @param maxWidth
     *            the width available for the text
     * @param index
     *            the index of the TextEntity
     * @param entity
     *            entity to split up
     */
    public void splitLongTextEntity(int maxWidth, int index, TextEntity entity) {
        Paint useMe = entity.getPaint();
        int paddingHoriz;
        int paddingVert;

        Resources r = ownerView.getResources();

        //
        // Compute a target width and locate the nearest break point in the string
        //
        boolean isLink = entity.isLinkable();
        paddingVert = (easyTapEnabled & isLink) ? r.getDimensionPixelSize(R.dimen.app_link_padding_vert):0;
        paddingHoriz = (easyTapEnabled & isLink) ? r.getDimensionPixelOffset(R.dimen.app_link_padding_horiz) : 0;

        String original = entity.getText();

        // breakText is given the width minus one pixel and minus the horizontal padding on both
        // sides. For example, with maxWidth 200 and padding 8, it measures against 183.
        int j = useMe.breakText(original, true, maxWidth - 1 - (paddingHoriz * 2), null);

        //
        // Dont allow j to drop to zero, it will cause an infinite loop.
        //
        while (j == 0 && paddingHoriz > 0) {
            paddingHoriz /= 2;
            j = useMe.breakText(original, true, maxWidth - 1 - paddingHoriz * 2, null);
        }
        String str1 = original.substring(0, j);
        {
            // The split moves back to the last space so words stay whole. The space itself is
            // dropped, because str2 starts at nWhitespace + 1. For example, "hello world foo" with
            // j = 8 gives "hello" and "world foo". A space at index 0 is ignored so str1 never
            // becomes empty this way.
            int nWhitespace = str1.lastIndexOf(' ');
            if (nWhitespace > 0) {
                str1 = original.substring(0, nWhitespace);
                j = nWhitespace + 1;
            }
        }

        String str2 = original.substring(j, original.length());

        //
        // Insert another entity containing the rest of the text
        //
        TextEntity next = new TextEntity();
        next.setAssociatedMarkupItem(entity.getItem());
        next.setLayout(entity.getLayout());
        next.setPaint(entity.getPaint());
        next.setSize((int) useMe.measureText(str2) + paddingHoriz * 2, (int) useMe.getTextSize() + paddingVert * 2);
        next.setText(str2);
        next.setPaddingTop(paddingVert);
        next.setPaddingBottom(paddingVert);
        next.setBoundingBoxWidth(next.getWidth());

        entity.setText(str1);
        // The first piece keeps only its top padding in its height and has no bottom padding. The
        // remainder gets both, so together the pieces carry the padding once on each side.
        entity.setSize((int) useMe.measureText(str1) + paddingHoriz * 2,  (int) useMe.getTextSize() + paddingVert);
        entity.setPaddingTop(paddingVert);
        entity.setPaddingBottom(0);
        entity.setBoundingBoxWidth(entity.getWidth());

        // The remainder is inserted right after the original, so the caller's loop reaches it as
        // the next entity.
        entities.add(index + 1, next);
    }

    public Context getContext() {
        return ownerView.getContext();
    }
}
