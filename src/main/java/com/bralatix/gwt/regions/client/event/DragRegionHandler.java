/*
 * Callback interface for handlers that receive a DragRegionEvent for regions of type T.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.bralatix.gwt.regions.client.Region;

public interface DragRegionHandler<T extends Region> extends EventHandler
{
  public void onDrag(DragRegionEvent<T> event);
}
