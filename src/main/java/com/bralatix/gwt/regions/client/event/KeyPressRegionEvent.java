/*
 * Wraps a native key event as a key press on a region. It dispatches to
 * KeyPressRegionHandler.onKeyPress and exposes the key code and shift state.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;

public class KeyPressRegionEvent<T extends Region> extends RegionEvent<NativeEvent, T, KeyPressRegionHandler<T>> {

    public static final int  ARROW_UP  = 63232;
    public static final int  ARROW_DOWN  = 63233;
    public static final int  ARROW_LEFT  = 63234;
    public static final int  ARROW_RIGHT  = 63235;

	public KeyPressRegionEvent(NativeEvent event, T region, RegionManager manager) {
		super(event, region, manager);
	}

	@Override
	public GwtEvent.Type<KeyPressRegionHandler<T>> getAssociatedType() {
		return region.getEvents().KEYPRESS;
	}

	@Override
	public void dispatch(KeyPressRegionHandler<T> handler) {
		handler.onKeyPress(this);
	}

	@Override
	public String getType() {
		return "keypress";
	}
	
	/**
	 * Both accessors read straight from the wrapped native event on every call.
	 */
	public final int getKeyCode() {
		return event.getKeyCode();
	}
	
	public final boolean getShiftKey() {
		return event.getShiftKey();
	}
}
