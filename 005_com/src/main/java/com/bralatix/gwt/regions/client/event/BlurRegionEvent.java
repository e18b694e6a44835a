/*
 * Blur event for a region, delivered to BlurRegionHandler.onBlur through the BLUR type of the
 * region's own dispatcher; it can also report where the mouse was relative to the manager's whole
 * container.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Event;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;
import com.bralatix.gwt.traction.client.util.Geometry;

public class BlurRegionEvent<T extends Region> extends RegionEvent<Event, T, BlurRegionHandler<T>>
{
  public Type<BlurRegionHandler<T>> getAssociatedType()
  {
    return region.getEvents().BLUR;
  }

  public BlurRegionEvent(Event event, T region, RegionManager manager)
  {
    super(event, region, manager);
  }

  public void dispatch(BlurRegionHandler<T> handler)
  {
    handler.onBlur(this);
  }

  public boolean isOutsidePanel()
  {
    // True when Geometry.isMouseInside finds the native event outside the container element, not
    // merely outside this region.
    return !Geometry.isMouseInside(event, manager.getContainerElement());
  }

}
