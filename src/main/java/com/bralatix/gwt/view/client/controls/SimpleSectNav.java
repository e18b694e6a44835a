/*
 * Adds horizontal scroll arrows to the section tab strip held in primary. Arrow clicks scroll the
 * strip by a fixed step. While the widget is attached, every scroll event updates which arrows are
 * visible and copies the arrows' computed background color onto them.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.traction.client.util.GwtUtil;

/**
 * Simple #sect-nav (Section NAVigation) widget using {@link AbstractSimpleSectNav}.
 */
public final class SimpleSectNav extends AbstractSimpleSectNav {

	private final ScrollHandler primaryScrollHandler = new ScrollHandler() {
		@Override public final void onScroll(ScrollEvent event) {
			onPrimaryScroll();
		}
	};
	/**
	 * Held from onLoad to onUnload so the scroll handler is removed when the widget is detached.
	 */
	private HandlerRegistration primaryScrollHandlerReg;

	@Override protected final void refreshClick(ClickEvent e) { super.defaultRefreshClick(e); }
	@Override protected void leftArrowClick (ClickEvent e) { scrollTabs(-100); }
	@Override protected void rightArrowClick(ClickEvent e) { scrollTabs( 100); }

	@Override protected void onLoad() {
		super.onLoad();
		primaryScrollHandlerReg = primary.addHandler(primaryScrollHandler, ScrollEvent.getType());
		// Runs once on attach so the arrows match the initial scroll position before any scroll
		// event arrives.
		syncScrollArrows();
	}

	@Override protected void onUnload() {
		super.onUnload();
		if (primaryScrollHandlerReg != null) { primaryScrollHandlerReg.removeHandler(); }
	}

	private final void scrollTabs(int px) {
		GwtUtil.scroll(primary.getElement(), 0, px, "smooth");
		// Updates the arrows at once as well; later scroll events from primary keep them current
		// while the scroll moves.
		syncScrollArrows();
	}

	private final void onPrimaryScroll() { syncScrollArrows(); }

	private final void syncScrollArrows() {
		Element primaryElm = primary.getElement();
		leftArrowContainer.setVisible(primaryElm.getScrollLeft() > 0);
		// Example: content 800 px wide in a 500 px view gives a maximum of 300, so the right arrow
		// shows until scrollLeft reaches 300, and the left arrow shows whenever scrollLeft is
		// above 0.
		int maxScrollLeft = primaryElm.getScrollWidth() - primaryElm.getClientWidth();
		rightArrowContainer.setVisible(primaryElm.getScrollLeft() < maxScrollLeft);
		setScrollArrowsBackgroundColor(leftArrow.getElement(), rightArrow.getElement());
	}

	/**
	 * Computes and sets the background color of the scroll arrows, so that they stay
	 * opaque over the scrolled tabs.
	 */
	private static native void setScrollArrowsBackgroundColor(Element leftArrowElement, Element rightArrowElement)
	/*-{
	     if (typeof($wnd.getComputedStyle) === 'function') {
             var color = $wnd.getComputedStyle(rightArrowElement).backgroundColor;
             rightArrowElement.style.backgroundColor = color;
             leftArrowElement.style.backgroundColor = color;
         }
	}-*/;
}
