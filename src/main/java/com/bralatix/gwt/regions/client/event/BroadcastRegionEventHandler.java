/*
 * Receiver for BroadcastRegionEvent, dispatched under that class's static TYPE.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface BroadcastRegionEventHandler extends EventHandler {
	public void onBroadcastRegionEvent(BroadcastRegionEvent event);
}
