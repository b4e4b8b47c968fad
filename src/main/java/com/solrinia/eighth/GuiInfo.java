package com.solrinia.eighth;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Per-widget state. Canvas, path and paint start as null and are assigned later, so check them
 * before use.
 */
public class GuiInfo {
	// What we have
	public Path path;
	public int gui; // menu/canvas/etc ID
	public Object obj; // General object for whatever.
	public boolean dirty; // the dirty flag

	public Canvas canvas;
	public int parent; // May not have one

	public Paint paint; // Normal paint for the menu
	public String kind; // What kind of thing we are

	/**
	 * The position starts at the origin.
	 */
	float x, y;

	// Simple constructor
	GuiInfo(String kind, int gui, int parent, Object obj) {
		this.gui = gui;
		this.parent = parent;
		this.kind = kind;
		this.obj = obj;

		canvas = null; // Set when we need it
		this.path = null;

		this.paint = null;

		x = y = 0;
	}
}
