package com.fenvevan.markup.core;

/**
 * A floated object's edge: from y1 to y2 (both inclusive) text keeps to the right of x (a left
 * gutter) or to the left of x (a right gutter).
 */
class GutterRegion {

	private final int x;
	private final int y1;
	private final int y2;
	private final boolean left;

	GutterRegion(int x, int y1, int y2, boolean isLeft) {
		this.x = x;
		this.y1 = y1;
		this.y2 = y2;
		this.left = isLeft;
	}

	int getX() {
		return x;
	}

	int getY1() {
		return y1;
	}

	int getY2() {
		return y2;
	}

	boolean isLeft() {
		return left;
	}
}
