package com.fenvevan.markup.core;

import android.graphics.Rect;

import com.fenvevan.markup.entity.Entity;

/** The EntityLayout container is a single element of an entity layout.  
 *  It remembers the line number and the rectangle that represents its 
 *  bounding box.
 */
public class EntityLayoutItem {
	
	/** The bounding box within which the entity should be rendered. */
	private Rect boundingBox;
	
	/** The entity itself. */
	private Entity entity;
	
	/** The line number that this entity resides on. */
	private int lineNumber;
	
	/** 
	 * Return the rectangle that encloses this entity.
	 * @return Rectangle instance.
	 */
	public Rect getBoundingBox() {
		return boundingBox;
	}
	
	/** 
	 * Return the entity itself.
	 * @return Entity instance.
	 */
	public Entity getEntity() {
		return entity;
	}
	
	/**
	 * Retrieve the line number to which this entity belongs.
	 * @return The line number.
	 */
	public int getLineNumber() {
		return lineNumber;
	}
	
	/**
	 * Set the bounding box specific for this entity.
	 * @param rect The Rect instance.
	 */
	public void setBoundingBox(Rect rect) {
		// The rect is stored as given, not copied, so later changes made by the caller to it show
		// through here.
		boundingBox = rect;
	}
	
	/**
	 * Set the entity instance.
	 * @param entity The Entity instance for this item.
	 */
	public void setEntity(Entity entity) {
		this.entity = entity;
	}
	
	/**
	 * Set the line number for this entity.
	 * @param lineNumber The line number.
	 */
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}
}
