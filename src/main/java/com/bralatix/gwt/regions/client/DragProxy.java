/*
 * Shows a popup holding a deep clone of an element during a drag. The constructor places the popup
 * over the element's bounds, recorded once as origin; position() then follows the cursor, and
 * cancel() animates the popup back to origin and hides it.
 */
package com.bralatix.gwt.regions.client;

import com.google.gwt.animation.client.Animation;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.regions.client.event.DragRegionEvent;
import com.bralatix.gwt.traction.client.util.Geometry;
import com.bralatix.gwt.traction.client.util.Rect;

public class DragProxy {

	private final PopupPanel proxy = new PopupPanel();

	/*
	 *  Original element dimensions (set once).
	 */
	private final Rect origin;

	private final class PositionAnimation extends Animation {

		private final Rect start;

		public PositionAnimation() {
			start = Geometry.getBounds(proxy.getElement());
		}

		@Override
		protected void onUpdate(double progress) {
			// Linear interpolation from where the popup sat when cancel ran toward origin; e.g.
			// start.x 300, origin.x 100, progress 0.5 gives 200.
			int newX = (int) (start.x + (origin.x - start.x) * progress);
			int newY = (int) (start.y + (origin.y - start.y) * progress);
			Rect newRect = new Rect(newX, newY, 0, 0);
			Geometry.setPosition(proxy, newRect);
		}

		@Override
		protected void onComplete() {
			super.onComplete();
			proxy.hide();
		}
	}

	public DragProxy(Element element, String styleName) {
		proxy.addStyleName(styleName);
		Element clone = (Element) element.cloneNode(true);
		SimplePanel html = new SimplePanel();
		html.getElement().appendChild(clone);
		proxy.setWidget(html);
		origin = Geometry.getBounds(element);
		Geometry.setBounds(proxy, origin);
	}

	public DragProxy(Element element, String styleName, DragRegionEvent<?> event) {
		this(element, styleName);
		position(event);
	}

	public void show() {
		proxy.show();
	}

	public void hide() {
		proxy.hide();
	}

	public void cancel() {
		// Each call builds a new animation, so its start is the popup's current position.
		new PositionAnimation().run(250);
	}

	public void position(DragRegionEvent<?> event) {
		if(event != null) {
			int[] cursorXY = event.getCursorPosition();
			if(cursorXY != null) {
				positionImpl(cursorXY);
			}
		}
	}

	private final void positionImpl(int[] cursorXY) {
		int proxyHeight = proxy.getOffsetHeight();
		int cursorX = cursorXY[0];
		int cursorY = cursorXY[1];
		// Places the popup's bottom 3px above the cursor and 20px to its left; e.g. cursor (500,
		// 400) with height 60 gives (480, 337).
		int x = cursorX - 20;
		int y = cursorY - proxyHeight - 3;
		proxy.setPopupPosition(x, y);
	}
}
