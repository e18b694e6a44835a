/*
 * Callback interface through which TouchEndRegionEvent delivers touch-end events for regions of
 * type T.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.bralatix.gwt.regions.client.Region;

public interface TouchEndRegionHandler<T extends Region> extends EventHandler {
    void onTouchEnd(TouchEndRegionEvent<T> event);
}
