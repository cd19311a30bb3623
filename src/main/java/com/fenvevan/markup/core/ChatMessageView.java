package com.fenvevan.markup.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenvevan.markup.entity.Entity;
import com.fenvevan.markup.items.MarkupItem;
import com.fenvevan.markup.items.MarkupItems;
import com.fenvevan.markup.utility.AppControl;
import com.fenvevan.markup.utility.ColorStack;
import com.fenvevan.util.HapticUtils;

import java.util.ArrayList;

/**
 * TextView that builds and draws its own layout of markup entities. It moves a highlight between
 * interactive regions by focus, D-pad and touch.
 */
public class ChatMessageView extends TextView
{

	private static final boolean DEBUG = false;

	public static final int TASK_ANIMATE = 1;
	public static final int TASK_LASTFRAME = 2;
	public static final int TASK_RANDOMFRAME = 3;
	public static final int TASK_CREATE_TIMERS = 4;

	private ArrayList<MarkupItem> items;
	private ArrayList<Entity> entities;
	private EntityLayout entityLayout;
	private ColorStack colorStack;
	private InteractRegion highlightedInteractRegion;
	private InteractRegion prevHighlightedInteractRegion;
	private boolean cacheIsValid;
	private int cachedMeasuredWidth;
	private int cachedMeasuredHeight;
	private int cachedRequestedWidth;

	private boolean prevGainFocus;
	private AppControl appControl;

	public ChatMessageView(Context context)
	{
		super(context);
		items = null;
		entities = null;
		highlightedInteractRegion = null;
		cacheIsValid = false;
		cachedMeasuredWidth = 0;
		cachedMeasuredHeight = 0;
		prevGainFocus = false;
		appControl = null;
	}

	/**
	 * These constructors leave the fields at their Java defaults, which match the values set by
	 * the one-argument constructor.
	 */
	public ChatMessageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ChatMessageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private void changeHighlightLink(InteractRegion interactRegion)
	{
		if (highlightedInteractRegion != interactRegion)
		{
			highlightedInteractRegion = interactRegion;
			invalidate();
		}
	}

	private void debugShowInteractRegions(Canvas canvas)
	{
		int h = 0;
		for (InteractRegion interactRegion : entityLayout.getInteractRegions())
		{

			// render the interact regions, filled and outlined
			Paint paint = new Paint();
			// The fill hue steps 12 degrees per region and is half transparent. The outline steps
			// 18 degrees and is opaque. For example, region 3 is filled at hue 36 and outlined at
			// hue 54.
			paint.setColor(Color.HSVToColor(127, new float[] {h * 12 % 360, 1.0f, 0.5f }));
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			for (Rect r : interactRegion.getRegions())
			{
				canvas.drawRect(r, paint);
			}
			paint.setColor(Color.HSVToColor(255, new float[] {h * 18, 1.0f, 0.5f }));
			paint.setStyle(Paint.Style.STROKE);
			for (Rect r : interactRegion.getRegions())
			{
				canvas.drawRect(r, paint);
			}
			h++;
		}
	}

	/**
	 * Sets the list of items to display. The list is rebuilt into a list of entities on the next measure pass.
	 * @param markupItems
	 *        the items to display
	 * @param appControl
	 *        the app control used for building and laying out the entities
	 * @return true if the items are different from the last set, false if they are the same
	 */
	public boolean feed(MarkupItems markupItems, AppControl appControl)
	{
		boolean newMarkup = false;
		if (markupItems != null)
		{
			// This must run before the items are replaced, because isNewItems compares against the
			// old list.
			newMarkup = isNewItems(markupItems.items);
			this.appControl = appControl;
			// Marks the entities stale so the next measure rebuilds them with the new items and
			// appControl.
			cacheIsValid = false;
			items = markupItems.items;
			colorStack = appControl.getColorStack();
			setClickable(true);
			refresh();
		}
		return newMarkup;
	}

	private boolean isNewItems(ArrayList<MarkupItem> items1)
	{
		// A missing previous list or a size change counts as new. A pair with a null item or null
		// text is skipped, so it never marks a change.
		if (items == null || (items.size() != items1.size()))
		{
			return true;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i) == null || items.get(i).getText() == null || items1.get(i) == null
					|| items1.get(i).getText() == null)
			{
				continue;
			}
			String currentTag = items.get(i).getText();
			String newTag = items1.get(i).getText();
			if (!currentTag.equals(newTag))
			{
				return true;
			}
		}
		return false;
	}

	private void handleLinkSelect(InteractRegion interactRegion)
	{
		if (interactRegion != null)
		{
			Runnable action = interactRegion.getClickAction();
			if (action != null)
			{
				action.run();
				// After the action of a type 8 item, the entities are rebuilt and laid out again.
				if (interactRegion.getAssociatedMarkupItem().getType() == 8)
				{
					refresh();
				}
				// Haptic feedback fires only when a click action actually ran.
				HapticUtils.performHapticFeedback(this);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (entityLayout != null)
		{
			entityLayout.doRender(canvas, highlightedInteractRegion);
		}
	}

	/**
	 * This is called when the focus of the view changes. It handles getting back the last focused item.
	 * @param gainFocus
	 * @param direction
	 * @param previouslyFocusedRect
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		boolean didGainFocus = false;
		// Only a false-to-true transition counts as gaining focus. Any other call, including a
		// repeated gain, saves and clears the highlight.
		if (gainFocus && !prevGainFocus)
		{
			// Gained focus
			didGainFocus = true;
		}
		prevGainFocus = gainFocus;
		if (didGainFocus)
		{
			highlightedInteractRegion = prevHighlightedInteractRegion;
			if (highlightedInteractRegion == null)
			{
				// Relies on onMeasure having already created entityLayout.
				ArrayList<InteractRegion> interactRegions = entityLayout.getInteractRegions();
				if (interactRegions.size() > 0)
				{
					highlightedInteractRegion = interactRegions.get(0);
					scrollToHighlightedRegion();
				}
			}
			invalidate();
		}
		else
		{
			// Lost focus
			prevHighlightedInteractRegion = highlightedInteractRegion;
			highlightedInteractRegion = null;
			invalidate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		int conversion = 0;
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
		{
			conversion = -1;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			conversion = 1;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
		{
			handleLinkSelect(highlightedInteractRegion);
		}
		if (conversion != 0)
		{
			ArrayList<InteractRegion> interactRegions = entityLayout.getInteractRegions();
			int currentIndex = -1;
			if (highlightedInteractRegion != null)
			{
				for (int i = 0; i < interactRegions.size(); i++)
				{
					// Matches by markup item identity, so a region from an earlier layout still
					// finds its position.
					if (interactRegions.get(i).getAssociatedMarkupItem() == highlightedInteractRegion
							.getAssociatedMarkupItem())
					{
						currentIndex = i;
						break;
					}
				}
			}
			// With nothing highlighted the base is -1, so DOWN selects index 0 and UP returns
			// unhandled.
			int nextIndex = currentIndex;
			nextIndex += conversion;
			// Only handle the key while the next index is within the interact regions
			if (conversion == -1 && nextIndex < 0)
			{
				handled = false;
			}
			else if (conversion == 1 && nextIndex > interactRegions.size() - 1)
			{
				handled = false;
			}
			else
			{
				handled = true;
			}
			if (handled)
			{
				highlightedInteractRegion = interactRegions.get(nextIndex);
				scrollToHighlightedRegion();
			}
		}
		return handled;
	}

	/**
	 * This is called by the layout system. The view uses this call to calculate the size of the view. Care is taken
	 * not to rebuild lists unnecessarily. cacheIsValid is set to false when the source items change.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Entities are rebuilt only when stale or the width changed, and appControl is set.
		// Otherwise the cached size is reused, which is 0x0 before the first feed.
		if ((!cacheIsValid || MeasureSpec.getSize(widthMeasureSpec) != cachedRequestedWidth) && appControl != null)
		{
			int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
			cachedRequestedWidth = requestedWidth;
			entities = EntityFactory.createEntities(items, colorStack, requestedWidth, appControl, this);
			entityLayout = new EntityLayout(entities, requestedWidth, requestedWidth, 0, appControl, this, false);
			int requiredHeight = 0;
			// A null entity list from the factory measures the view as 0x0.
			if (entities != null)
			{
				requiredHeight = entityLayout.doLayout(appControl, getGutterSize(), colorStack);
				cachedMeasuredWidth = requestedWidth;
				cachedMeasuredHeight = requiredHeight;
			}
			else
			{
				cachedMeasuredWidth = 0;
				cachedMeasuredHeight = 0;
			}
			cacheIsValid = true;
		}
		// The height spec is ignored. The width is the spec size whatever its mode.
		setMeasuredDimension(cachedMeasuredWidth, cachedMeasuredHeight);
	}

	private int getGutterSize()
	{
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Touches outside any interactive region are not consumed, and super is never called.
		InteractRegion interactRegion = entityLayout.getInteractRegion(x, y);
		boolean eventConsumed = false;
		if (interactRegion != null)
		{
			int action = event.getAction();
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					changeHighlightLink(interactRegion);
					break;
				case MotionEvent.ACTION_CANCEL:
					changeHighlightLink(null);
					break;
				// The click action runs on release, then the highlight is cleared.
				case MotionEvent.ACTION_UP:
					handleLinkSelect(interactRegion);
					changeHighlightLink(null);
					break;
			}
			eventConsumed = true;
		}
		return eventConsumed;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		// Every trackball event is consumed.
		return true;
	}

	/**
	 * requestLayout is needed as well as invalidate, because entities are rebuilt only in
	 * onMeasure.
	 */
	public void refresh()
	{
		cacheIsValid = false;
		invalidate();
		requestLayout();
	}

	private void scrollToHighlightedRegion()
	{
		if (highlightedInteractRegion != null)
		{
			ArrayList<Rect> rects = highlightedInteractRegion.getRegions();
			if (rects != null && rects.size() > 0)
			{
				// Copies are made so the offsets leave the region's own rects unchanged.
				Rect firstRect = new Rect(rects.get(0));
				Rect lastRect = new Rect(rects.get(rects.size() - 1));
				int[] location = new int[2];
				this.getLocationInWindow(location);
				firstRect.offset(location[0], location[1]);
				lastRect.offset(location[0], location[1]);
				((View) this.getParent()).requestRectangleOnScreen(firstRect, true);
				((View) this.getParent()).requestRectangleOnScreen(lastRect, true);
			}
		}
		invalidate();
	}

	/**
	 * Only marks the entities stale and redraws. No layout is requested, so the rebuild waits for
	 * the next measure pass.
	 */
	public void setCacheValid(boolean b)
	{
		cacheIsValid = false;
		invalidate();
	}
}
