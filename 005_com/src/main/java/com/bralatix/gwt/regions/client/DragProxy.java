/*
 * Shows a drag image: a popup holding a deep clone of the dragged element, first laid over that
 * element's bounds, which are kept as origin. position moves the popup near the cursor, and cancel
 * slides it back to origin over 250 ms and then hides it. The constructors do not show the popup;
 * show must be called.
 */
package com.bralatix.gwt.regions.client;

import com.google.gwt.animation.client.Animation;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.regions.client.event.DragRegionEvent;
import com.bralatix.gwt.traction.client.util.Geometry;
import com.bralatix.gwt.traction.client.util.Rect;

public class DragProxy {

	private PopupPanel proxy = new PopupPanel();
	/**
	 * Bounds of the source element at construction, used as the end point of the cancel animation.
	 */
	private Rect origin;
	
	public DragProxy(final Element element, final String styleName) {
		
		proxy.addStyleName(styleName);
		
		final Element clone = (Element)element.cloneNode(true);
		final SimplePanel html = new SimplePanel();
		html.getElement().appendChild(clone);
		
		proxy.setWidget(html);

		//
		// keep original bounds and position proxy at same place
		//
		
		origin = Geometry.getBounds(element);
		Geometry.setBounds(proxy, origin);
		
	}

	public DragProxy(final Element element, final String styleName, final DragRegionEvent event) {
		
		this(element, styleName);
		
		//
		// position proxy at cursor
		//

		position(event);
		
	}
	
	public void show() {
		proxy.show();
	}
	
	public void hide() {
		proxy.hide();
	}

	/**
	 * animate back to original position
	 */

	public void cancel() {
		final PositionAnimation animation = new PositionAnimation();
		animation.run(250);
	}
	
	public void position(final DragRegionEvent event) {

		if (event == null || event.getEvent() == null) return;
		
		final NativeEvent ne = event.getEvent();
		
		if (ne != null) {
			
			final int proxyHeight = proxy.getOffsetHeight();
			
			final int cursorX = Geometry.getEventX(ne);
			final int cursorY = Geometry.getEventY(ne);
	
			final int x = cursorX - 20;
			// Puts the proxy above and left of the pointer: cursor at (100, 200) with a 30 px tall
			// popup gives position (80, 167).
			final int y = cursorY - proxyHeight - 3;
					
			proxy.setPopupPosition(x, y);
			
		}
		
	}

	
	private final class PositionAnimation extends Animation {

		private Rect start;
		
		public PositionAnimation() {
			// Bounds are taken when the animation is built, so the slide starts from wherever the
			// last position call left the proxy.
			start = Geometry.getBounds(proxy.getElement());
		}
		
	    protected void onUpdate(final double progress) {

	    	// Linear step: start.x 80, origin.x 10 and progress 0.5 give 80 + (10 - 80) * 0.5 =
	    	// 45.
	    	final int newX = (int) (start.x + ((origin.x - start.x) * progress));
	    	final int newY = (int) (start.y + ((origin.y - start.y) * progress));

	    	final Rect newRect = new Rect(newX, newY, 0, 0);
	    	Geometry.setPosition(proxy, newRect);
	    	
	    }

	    @Override
	    protected void onComplete() {
	    	super.onComplete();
	    	// Hiding here means cancel ends with the proxy gone without a separate hide call.
	    	proxy.hide();
	    }

	}

	
	
}
