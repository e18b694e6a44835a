/*
 * Callback interface for handlers that receive a FocusRegionEvent for regions of type T.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.bralatix.gwt.regions.client.Region;

public interface FocusRegionHandler<T extends Region> extends EventHandler
{
  public void onFocus(FocusRegionEvent<T> event);
}
