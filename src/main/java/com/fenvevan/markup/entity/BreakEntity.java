/*
 * Marks a line break in laid-out markup; it draws nothing, carries no link or command, and its
 * bounding box is just its own width.
 */
package com.fenvevan.markup.entity;

import android.graphics.Canvas;

import com.fenvevan.markup.core.EntityLayout;
import com.fenvevan.markup.core.InteractRegion;
import com.fenvevan.markup.utility.AppControl;

public class BreakEntity extends Entity {

  @Override
  public String getType() {
    return TYPE_BREAK;
  }

  @Override
  public int getBoundingBoxWidth() {
    return getWidth();
  }

  /**
   * Draws nothing; a break contributes only its size to the layout.
   */
  @Override
  public void render(EntityLayout layout, Canvas canvas, int bottomLeftX, int bottomLeftY, InteractRegion highlightedInteractRegion) {

  }

  @Override
  public boolean isLinkable() {
    return false;
  }

  @Override
  public Runnable getCommandRunnable(AppControl appControl) {
    return null;
  }
}
