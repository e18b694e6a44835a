/*
 * Base for panels that open either on hover styling or by explicit toggle. On init, non-touch user
 * agents get the "auto" style. setOpen removes "auto", toggles "open", calls onSetOpen, and then
 * manages a native event preview. While the preview is installed, any mouse down outside the panel
 * closes it. The preview is removed on close or when the widget unloads.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.UserAgent;

abstract public class AbstractOpenOnHoverPanel extends Composite {
	
	@Override
	public final void initWidget(Widget widget) {
		super.initWidget(widget);
		
		// Only user agents flagged "ua-no-touch" get "auto". setOpen removes it on the first
		// explicit open or close, and nothing here adds it back.
		if (UserAgent.hasStyleName("ua-no-touch")) {
			addStyleName("auto");
		}
	}
	
	@Override
	protected void onUnload() {
		super.onUnload();
		// Without this the global preview handler would outlive the widget and keep reacting to
		// mouse downs.
		removeNativeEventPreview();
	}
	
	/** Called after open or closed */
	abstract protected void onSetOpen(boolean open);
	
	/** Call to open or close the panel; automatically configures listeners */
	protected final void setOpen(boolean open) {
		removeStyleName("auto");
		ElementPanel.toggleStyleName(this, "open", open);
		
		// Runs after the "open" style changes but before the preview is installed or removed.
		onSetOpen(open);

		if (open) {
			installNativeEventPreview();
		} else {
			removeNativeEventPreview();
		}
	}
	
	private HandlerRegistration nativePreviewRegistration = null;
	
	// closes the panel on a mouse down outside of it
	private final void previewNativeEvent(Event.NativePreviewEvent event) {
		final int t = event.getTypeInt();
		// Only mouse down is checked. Presses anywhere in this element's tree, including the
		// opener, leave the panel open.
		if (t == Event.ONMOUSEDOWN && !isInsideMenu(event)) {
			setOpen(false);
		}
	}
	
	private final boolean isInsideMenu(Event.NativePreviewEvent event) {
		final Event n = Event.as(event.getNativeEvent());
		final EventTarget et = n.getEventTarget();
		return this.getElement().isOrHasChild(Element.as(et));
	}
	
	private final void installNativeEventPreview() {
		// The null check stops repeated setOpen(true) calls from stacking several preview
		// handlers.
		if (null == nativePreviewRegistration) {
			nativePreviewRegistration = Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
				@Override
				public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
					previewNativeEvent(event);
				}
			});
		}
	}
	
	private final void removeNativeEventPreview() {
		if (null != nativePreviewRegistration) {
			nativePreviewRegistration.removeHandler();
			nativePreviewRegistration = null;
		}
	}
	
}
