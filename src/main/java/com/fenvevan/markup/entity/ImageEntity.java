/*
 * Draws an image from a bitmap, a drawable, or both, raised by the baseline offset and overlaid
 * with the highlight paint when its item is the highlighted one. Emoticon drawables arrive later
 * through onEmoticonLoaded, which hooks them to the owning view and asks that view to refresh.
 * Image items with a non-empty reply message are linkable, and their command sends that message.
 */
package com.fenvevan.markup.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fenvevan.markup.core.ChatMessageView;
import com.fenvevan.markup.core.EntityLayout;
import com.fenvevan.markup.core.InteractRegion;
import com.fenvevan.markup.items.EmoticonItem;
import com.fenvevan.markup.items.ImageItem;
import com.fenvevan.markup.items.MarkupItem;
import com.fenvevan.markup.utility.AppControl;
import com.fenvevan.markup.utility.AppState;

public class ImageEntity extends Entity implements EmoticonItem.OnEmoticonLoadedListener {

  private Bitmap bitmap = null;
  private Drawable drawable = null;
  /**
   * Needed by onEmoticonLoaded; set it through the constructor or setOwner before an emoticon can
   * load.
   */
  private ChatMessageView owner = null;

  public ImageEntity() { }

  public ImageEntity(ChatMessageView owner) {
    this.owner = owner;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  @Override
  public String getType() {
    return TYPE_IMAGE;
  }

  @Override
  public int getBoundingBoxWidth() {
    return getWidth();
  }

  @Override
  public void render(EntityLayout layout, Canvas canvas, int bottomLeftX, int bottomLeftY, InteractRegion highlightedInteractRegion) {
    if (bitmap != null) {
      int xofs = bottomLeftX;
      // Puts the image's bottom edge baselineOffset above bottomLeftY: with bottomLeftY 100, a
      // height of 20 and an offset of 4, the top is at 76.
      int yofs = bottomLeftY - bitmap.getHeight() - getBaselineOffset();
      canvas.drawBitmap(bitmap, xofs, yofs, null);
    }
    if (drawable != null) {
      int xofs = bottomLeftX;
      int yofs = bottomLeftY - drawable.getIntrinsicHeight() - getBaselineOffset();
      // A Drawable draws at its own bounds, so the canvas is shifted to the target point and
      // shifted back afterwards to leave later entities unaffected.
      canvas.translate(xofs, yofs);
      drawable.draw(canvas);
      canvas.translate(-xofs, -yofs);
    }

    // The highlight is tied to the markup item, not to this entity, so every entity of the same
    // item lights up together.
    boolean isThisImageHighlighted = (highlightedInteractRegion != null && getItem() == highlightedInteractRegion.getAssociatedMarkupItem());

    if (isThisImageHighlighted) {
      if (null != highlightedInteractRegion) {
        canvas.drawRect(getHighlightRect(), highlightedInteractRegion.getHighlightBackgroundPaint());
      }
    }
  }

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public void setDrawable(Drawable drawable) {
    this.drawable = drawable;
  }

  public void setOwner(ChatMessageView owner) {
    this.owner = owner;
  }

  @Override
  public void onEmoticonLoaded(EmoticonItem emoticonItem, Drawable drawable) {
    this.drawable = drawable;
    drawable.setCallback(owner);
    owner.refresh();
  }

  @Override
  public boolean isLinkable() {
    boolean isLinkable = false;

    MarkupItem markupItem = getItem();
    // Type 4 is an image item
    if (markupItem.getType() == 4) {
      String replymsg = ((ImageItem)markupItem).replymsg;
      if (replymsg != null && !TextUtils.isEmpty(replymsg)) {
        isLinkable = true;
      }
    }

    return isLinkable;
  }

  /**
   * Returns null in exactly the cases where isLinkable is false. The runnable sends replymsg to
   * the address from the current app state, shows progress and marks the state to stay in recents.
   */
  @Override
  public Runnable getCommandRunnable(final AppControl appControl) {
    Runnable commandRunnable = null;
    MarkupItem markupItem = getItem();
    if (markupItem.getType() == 4) {
      final String replymsg = ((ImageItem) markupItem).replymsg;
      if (replymsg != null && !TextUtils.isEmpty(replymsg)) {
        commandRunnable = new Runnable() {
          @Override
          public void run() {
              AppState appState = appControl.getAppState();
              appControl.sendMessage(appControl.getAppState().getAddress(), replymsg, 1000, 0L);
              appControl.showProgress(true);
              appState.setKeepInRecents();
            }
        };
      }
    }

    return commandRunnable;
  }
}
