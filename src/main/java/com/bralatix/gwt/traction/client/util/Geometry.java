package com.bralatix.gwt.traction.client.util;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.UIObject;

/**
 * Measures and places elements in page coordinates (pixels from the top left corner of the
 * document, scrolling included).
 */
public final class Geometry {

	private Geometry() {
	}

	public static int getX(Element e) {
		return e.getAbsoluteLeft();
	}

	public static int getY(Element e) {
		return e.getAbsoluteTop();
	}

	public static int getW(Element e) {
		return e.getOffsetWidth();
	}

	public static int getH(Element e) {
		return e.getOffsetHeight();
	}

	public static int getX(UIObject o) {
		return getX(o.getElement());
	}

	public static int getY(UIObject o) {
		return getY(o.getElement());
	}

	public static int getW(UIObject o) {
		return getW(o.getElement());
	}

	public static int getH(UIObject o) {
		return getH(o.getElement());
	}

	public static Rect getBounds(Element e) {
		return new Rect(getX(e), getY(e), getW(e), getH(e));
	}

	public static Rect getBounds(UIObject o) {
		return getBounds(o.getElement());
	}

	/**
	 * Bounds of an element that is not displayed: it is laid out invisibly for the measurement
	 * and then put back as it was.
	 */
	public static Rect getBoundsOfHidden(Element e) {
		final Style style = e.getStyle();
		final String display = style.getDisplay();
		final String visibility = style.getVisibility();
		style.setProperty("visibility", "hidden");
		style.setProperty("display", "block");
		try {
			return getBounds(e);
		} finally {
			style.setProperty("display", display);
			style.setProperty("visibility", visibility);
		}
	}

	/** The visible part of the page. */
	public static Rect getViewportBounds() {
		return new Rect(Window.getScrollLeft(), Window.getScrollTop(), Window.getClientWidth(), Window.getClientHeight());
	}

	public static int getEventX(NativeEvent event) {
		return event.getClientX() + Window.getScrollLeft();
	}

	public static int getEventY(NativeEvent event) {
		return event.getClientY() + Window.getScrollTop();
	}

	public static boolean isMouseInside(NativeEvent event, Element e) {
		return getBounds(e).contains(getEventX(event), getEventY(event));
	}

	public static void setPosition(Element e, Rect r) {
		final Style style = e.getStyle();
		style.setLeft(r.x, Unit.PX);
		style.setTop(r.y, Unit.PX);
	}

	public static void setPosition(UIObject o, Rect r) {
		if (o instanceof PopupPanel) {
			((PopupPanel) o).setPopupPosition(r.x, r.y);
		} else {
			setPosition(o.getElement(), r);
		}
	}

	public static void setBounds(Element e, Rect r) {
		setPosition(e, r);
		e.getStyle().setWidth(r.w, Unit.PX);
		e.getStyle().setHeight(r.h, Unit.PX);
	}

	public static void setBounds(UIObject o, Rect r) {
		setPosition(o, r);
		o.getElement().getStyle().setWidth(r.w, Unit.PX);
		o.getElement().getStyle().setHeight(r.h, Unit.PX);
	}

	/**
	 * Moves the rectangle so that as much of it as fits lies inside the viewport; where it is
	 * larger than the viewport its left/top edge stays visible.
	 */
	public static void ensureRectInViewport(Rect r) {
		r.moveInside(getViewportBounds());
	}
}
