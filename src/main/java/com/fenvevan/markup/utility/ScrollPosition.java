/*
 * Mutable pair of an index and a top value, set by the constructor.
 */
package com.fenvevan.markup.utility;

public class ScrollPosition
{
	public int index = 0;
	public int top = 0;
	
	public ScrollPosition(int index, int top)
	{
		this.index = index;
		this.top = top;
	}
}
