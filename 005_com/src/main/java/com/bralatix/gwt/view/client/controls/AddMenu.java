/*
 * A drop-down add menu whose "more" panel opens and closes on click and closes when a mouse-down
 * lands outside the menu. While the menu is open, a global native-event preview handler watches
 * for those outside presses; closing the menu or unloading it removes that handler. The "auto"
 * style, added on no-touch user agents, is dropped at the first setOpen call.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.UserAgent;

public class AddMenu extends AbstractAddMenu {

	private HandlerRegistration nativePreviewRegistration = null;

	public AddMenu() {
		// Only user agents tagged "ua-no-touch" get the "auto" style, and setOpen removes it on
		// the first open or close.
		if (UserAgent.hasStyleName("ua-no-touch")) {
			addStyleName("auto");
		}
	}

	@Override
	protected void openClick(ClickEvent e) {
		// The panel's current visibility decides the new state, so a visible panel closes and a
		// hidden one opens.
		boolean more_visible = more.isVisible();
		setOpen(!more_visible);
	}

	private void previewNativeEvent(Event.NativePreviewEvent e) {
		// Only mouse-downs whose target lies outside the menu close it; presses inside, including
		// on the toggle, are left to openClick.
		if (e.getTypeInt() == Event.ONMOUSEDOWN && !isInsideAddMenu(e)) {
			setOpen(false);
		}
	}

	private boolean isInsideAddMenu(Event.NativePreviewEvent e) {
		Event event = Event.as(e.getNativeEvent());
		EventTarget target = event.getEventTarget();
		return getElement().isOrHasChild(Element.as(target));
	}

	private void installNativeEventPreivew() {
		// The null check keeps at most one registration, so repeated opens don't stack handlers.
		if (nativePreviewRegistration == null) {
			nativePreviewRegistration = Event
					.addNativePreviewHandler(new Event.NativePreviewHandler() {
						@Override
						public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
							previewNativeEvent(event);
						}
					});
		}
	}

	private void removeNativeEventPreview() {
		if (nativePreviewRegistration != null) {
			nativePreviewRegistration.removeHandler();
			// Resetting to null lets a later open register a new handler.
			nativePreviewRegistration = null;
		}
	}

	@Override
	protected void onUnload() {
		super.onUnload();
		// A detached menu stops previewing global events once unloaded.
		removeNativeEventPreview();
	}

	protected void setOpen(boolean open) {
		removeStyleName("auto");
		ElementPanel.toggleStyleName(this, "open", open);
		more.setVisible(open);

		if (open) {
			installNativeEventPreivew();
		} else {
			removeNativeEventPreview();
		}
	}
}
