/*
 * Per-cell record filled in during table layout and read back during drawing. It holds the
 * background rectangle and colour, offsets, inner and outer sizes, padding, a highlight rectangle,
 * the cell's entities, layout and frames, and images with their positions. Apart from the two
 * image lists, every field is null or 0 until its setter runs, so readers see those defaults for
 * anything layout skipped.
 */
package com.fenvevan.markup.utility;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.fenvevan.markup.core.EntityLayout;
import com.fenvevan.markup.entity.Entity;
import com.fenvevan.markup.items.TableItem;

import java.util.ArrayList;

/**
 * Encapsulates various useful pieces of information about a table cell. This
 * information is created when the cell is laid out, then re-used during
 * rendering.
 */
public class CellInformation {
	private Rect backgroundRect;
	private int backgroundRectColour;
	private int offsetX;
	private int offsetY;
	private int innerWidth;
	private int innerHeight;
	private int outerWidth;
	private int outerHeight;
	private int layoutContentHeight;
	private int layoutVerticalShift;
	private EntityLayout entityLayout;
	private ArrayList<Entity> entities;
	private ArrayList<TableItem.Frame> frames;
	/**
	 * Images and their locations are parallel lists created with the object: the bitmap at index i
	 * belongs to the point at index i.
	 */
	private final ArrayList<Bitmap> images = new ArrayList<Bitmap>();
	private final ArrayList<Point> imageLocations = new ArrayList<Point>();
	private Rect totalPadding;
	private Rect highlightRect;

	public void addImage(Bitmap image, Point p) {
		// Both lists grow together here so their indexes stay aligned. The getters return the live
		// lists, so code that adds through them directly must keep them aligned too.
		images.add(image);
		imageLocations.add(p);
	}

	public Rect getBackgroundRect() {
		return backgroundRect;
	}

	public int getBackgroundRectColour() {
		return backgroundRectColour;
	}

	public ArrayList<Entity> getEntities() {
		return entities;
	}

	public EntityLayout getEntityLayout() {
		return entityLayout;
	}

	public ArrayList<TableItem.Frame> getFrames() {
		return frames;
	}

	public ArrayList<Point> getImageLocations() {
		return imageLocations;
	}

	public ArrayList<Bitmap> getImages() {
		return images;
	}

	public int getInnerHeight() {
		return innerHeight;
	}

	public int getInnerWidth() {
		return innerWidth;
	}

	public int getLayoutContentHeight() {
		return layoutContentHeight;
	}

	public int getLayoutVerticalShift() {
		return layoutVerticalShift;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getOuterHeight() {
		return outerHeight;
	}

	public int getOuterWidth() {
		return outerWidth;
	}

	public Rect getTotalPadding() {
		return totalPadding;
	}

	public void setBackgroundRect(Rect backgroundRect) {
		this.backgroundRect = backgroundRect;
	}

	public void setBackgroundRectColour(int backgroundRectColour) {
		this.backgroundRectColour = backgroundRectColour;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show through
	 * getEntities. The same holds for frames and the Rect setters.
	 */
	public void setEntities(ArrayList<Entity> entities) {
		this.entities = entities;
	}

	public void setEntityLayout(EntityLayout entityLayout) {
		this.entityLayout = entityLayout;
	}

	public void setFrames(ArrayList<TableItem.Frame> frames) {
		this.frames = frames;
	}

	public void setInnerHeight(int innerHeight) {
		this.innerHeight = innerHeight;
	}

	public void setInnerWidth(int innerWidth) {
		this.innerWidth = innerWidth;
	}

	public void setLayoutContentHeight(int layoutContentHeight) {
		this.layoutContentHeight = layoutContentHeight;
	}

	public void setLayoutVerticalShift(int layoutVerticalShift) {
		this.layoutVerticalShift = layoutVerticalShift;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public void setOuterHeight(int outerHeight) {
		this.outerHeight = outerHeight;
	}

	public void setOuterWidth(int outerWidth) {
		this.outerWidth = outerWidth;
	}

	public void setTotalPadding(Rect totalPadding) {
		this.totalPadding = totalPadding;
	}

	public void setHighlightRect(Rect highlightBox) {
		highlightRect = highlightBox;
	}

	public Rect getHighlightRect() {
		return highlightRect;
	}

}
