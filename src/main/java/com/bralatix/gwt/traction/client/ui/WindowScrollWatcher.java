/*
 * Keeps one window-wide scroll listener that calls a single Handler when the viewport's bottom
 * edge nears a trigger element. setWindowScrollHandler creates or reuses the one instance,
 * replaces its handler and element, and attaches the window listener. Each call after the first
 * bumps a serial. A returned registration removes the handler only while its serial still matches,
 * so an older registration cannot remove a newer handler.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;

public class WindowScrollWatcher {

	private static WindowScrollWatcher instance = null;

	public static interface Handler {
		void onScrollNearElement(Window.ScrollEvent event);
	}
	
	private static final class HandlerRegistrationImpl implements HandlerRegistration {
		private final Handler handler;
		private final int serial;
		private HandlerRegistrationImpl(Handler handler, int serial){
			this.handler = handler;
			this.serial = serial;
		}
		@Override
		public final void removeHandler() {
			// Passes the stored serial so only this registration's handler is removed.
			removeWindowScrollHandler(handler, serial);
		}
	}
	
	public static HandlerRegistration setWindowScrollHandler(Handler handler, Element triggerElement){
		if (instance == null){
			instance = new WindowScrollWatcher();
		}else{
			// Example: the first call keeps serial 1 and the second makes it 2, so removeHandler
			// on the first registration then matches nothing.
			instance.serial++;
		}
		instance.setHandler(handler, triggerElement);
		instance.setEnabled(true);
		return new HandlerRegistrationImpl(handler, instance.serial);
	}
	
	public static void removeWindowScrollHandler(Handler shouldMatch){
		// Serial 0 matches any registration, so this removes the handler whenever it is the
		// current one.
		removeWindowScrollHandler(shouldMatch, 0);
	}
	
	/**
	 * @param serial registration serial to match, or 0 to match any
	 */
	private static void removeWindowScrollHandler(Handler mustMatch, int serial) {
		if (instance != null && instance.matches(mustMatch, serial)){
			// Detaching the window listener stops all scroll work until the next
			// setWindowScrollHandler call.
			instance.setEnabled(false);
			instance.handler = null;
		}
	}
	
	private int serial = 1;
	
	private Handler handler;
	private Element triggerElement;
	
	private final Window.ScrollHandler realHandler = new Window.ScrollHandler() {		
		@Override
		public final void onWindowScroll(Window.ScrollEvent event) {
			WindowScrollWatcher.this.onWindowScroll(event);
		}
	};
	
	private HandlerRegistration scrollRegistration = null;
	
	private WindowScrollWatcher(){}
	
	public final void setEnabled(boolean enabled) {
		if (enabled){
			// This guard keeps repeated enabling from adding a second window listener.
			if (scrollRegistration == null){
				scrollRegistration = Window.addWindowScrollHandler(realHandler);
			}
		}else if (scrollRegistration != null){
			scrollRegistration.removeHandler();
			scrollRegistration = null;
		}
    }
	
	private final void setHandler(Handler handler, Element triggerElement){
		this.handler = handler;
		this.triggerElement = triggerElement;
	}
  
	/*
	 * Notifies the handler once the bottom of the viewport comes within 150px
	 * of the top of the trigger element.
	 */
	private final void onWindowScroll(Window.ScrollEvent event){
		int top = event.getScrollTop();
		int triggerTop = triggerElement.getAbsoluteTop();
		int clientHeight = Window.getClientHeight();
		// Example: scrollTop 1000 and client height 800 give 1800, which exceeds 1750 for a
		// trigger at 1900. The handler is called on every scroll event while this holds, not just
		// the first.
		if (top + clientHeight > triggerTop - 150 && handler != null){
			handler.onScrollNearElement(event);
		}
	}
	
	private final boolean matches(Handler handler, int serial){
		// Identity comparison of handlers; a serial of 0 skips the serial check.
		if (this.handler == handler && (serial == 0 || this.serial == serial)){
			return true;	
		}
		return false;
	}
}
