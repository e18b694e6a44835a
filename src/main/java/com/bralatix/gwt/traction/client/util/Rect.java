package com.bralatix.gwt.traction.client.util;

/**
 * A rectangle in page pixels: left {@code x}, top {@code y}, width {@code w} and height {@code h}.
 * The fields are open so that callers and {@link Geometry} can move a rectangle in place.
 */
public class Rect {

	public int x;
	public int y;
	public int w;
	public int h;

	public Rect(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public int top() {
		return y;
	}

	/** The first row below the rectangle. */
	public int bottom() {
		return y + h;
	}

	public int getCenterY() {
		return y + h / 2;
	}

	public boolean contains(int px, int py) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/**
	 * Moves this rectangle so that as much of it as fits lies inside the other one; where it is
	 * larger, its left/top edge stays inside.
	 */
	public void moveInside(Rect outer) {
		if (x + w > outer.x + outer.w) x = outer.x + outer.w - w;
		if (y + h > outer.y + outer.h) y = outer.y + outer.h - h;
		if (x < outer.x) x = outer.x;
		if (y < outer.y) y = outer.y;
	}

	@Override
	public String toString() {
		return "Rect[" + x + "," + y + " " + w + "x" + h + "]";
	}
}
