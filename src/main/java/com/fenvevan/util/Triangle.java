package com.fenvevan.util;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

/**
 * Utility for creating and working with Triangles.
 */
public class Triangle {
	
	/**
	 * Create a triangle ShapeDrawable
	 * 
	 * @return a triangle ShapeDrawable
	 */
	static public ShapeDrawable createDrawable(int width, int height, int color, Corner corner){

		// Create the polygon that makes the triangle
	 	Path path = new Path();
		// Starts at the origin, so the right angle sits at the top-left before rotation.
		path.lineTo(width, 0);
		path.lineTo(0, height);
		path.lineTo(0,0);

		// setup the mirroring matrix
		Matrix mx= new Matrix();
		// Mirrors about the centre to move the right angle into the requested corner.
		mx.setScale(corner == Corner.TOP_RIGHT || corner == Corner.BOTTOM_RIGHT ? -1f : 1f,
				corner == Corner.BOTTOM_LEFT || corner == Corner.BOTTOM_RIGHT ? -1f : 1f,
				width/2f, height/2f);
		path.transform(mx);
		
		// close the path
		path.close();

		// create a drawable from the polygon
		ShapeDrawable triangle = new ShapeDrawable(new PathShape(path, width, height));
		
		Paint paint = triangle.getPaint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		
		triangle.setIntrinsicWidth(width);
		triangle.setIntrinsicHeight(height);
		
		return triangle;
	}
	
	public enum Corner {
		
		/**
		 * Clockwise degrees from the top-left position.
		 */
		TOP_LEFT(0),
		TOP_RIGHT(90),
		BOTTOM_RIGHT(180),
		BOTTOM_LEFT(270);
		
		private int rotation;
		
		private Corner(int rotation) {
			this.rotation = rotation;
		}
		
		int getRotation() {
			return rotation;
		}
	}
	
	static public Point getCentroid(int width, int height, Corner corner) {
		
		// Centroid is the mean of the three vertices. For 90x60: TOP_LEFT gives (30,20) and
		// BOTTOM_RIGHT gives (60,40).
		float x = width / 3f;
		float y = height / 3f;
		
		if (corner == Corner.TOP_RIGHT || corner == Corner.BOTTOM_RIGHT) {
			x = 2f * x;
		}
		if (corner == Corner.BOTTOM_LEFT || corner == Corner.BOTTOM_RIGHT) {
			y = 2f * y;
		}
		return new Point(Math.round(x), Math.round(y));
	}
}
