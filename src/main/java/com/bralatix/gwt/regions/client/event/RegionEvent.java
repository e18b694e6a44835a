/*
 * Base of every region event. It holds the native event, its region and the RegionManager, fixed
 * at construction, and subclasses supply the type string and dispatch. Two flags record handled
 * and stopped state for code that inspects the event.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;

public abstract class RegionEvent<E extends NativeEvent, T extends Region, X extends EventHandler> extends GwtEvent<X> {
	protected final T region;
	protected final E  event;
	protected final RegionManager manager;
	/**
	 * These flags start false, are set only by the methods below and are never cleared. Setting
	 * them has no effect on the native event.
	 */
	private boolean stopped = false;
	private boolean handled = false;
	
	public RegionEvent(E event, T region, RegionManager manager) {
		this.event = event;
		this.region = region;
		this.manager = manager;
	}

	public abstract String getType();
	
	/**
	 * Casts the target without an Element.is check, so the native target is expected to be an
	 * element.
	 */
	public final Element getTarget() {
		return (Element)event.getEventTarget().cast();
	}

	public final E getEvent() {
		return event;
	}

	public final T getRegion() {
		return region;
	}
	
	public final void markHandled() {
		handled = true;
	}

	public final boolean isHandled() {
		return handled;
	}

	public final void stopPropagation() {
		stopped = true;
	}

	public final boolean isStopped() {
		return stopped;
	}
	
	public final void markHandledAndStopPropagation() {
		markHandled();
		stopPropagation();
	}
	
	public final RegionManager getRegionManager() {
		return manager;
	}
}
