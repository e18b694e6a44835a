/*
 * Click event for a region, passed to ClickRegionHandler.onClick. Its type is the CLICK entry of
 * the region's own dispatcher, so handlers for one region class don't receive clicks on another
 * class's regions.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Event;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;

public class ClickRegionEvent<T extends Region> extends RegionEvent<Event, T, ClickRegionHandler<T>>
{
  public Type<ClickRegionHandler<T>> getAssociatedType()
  {
    return region.getEvents().CLICK;
  }

  public ClickRegionEvent(Event event, T region, RegionManager manager)
  {
    super(event, region, manager);
  }

  public void dispatch(ClickRegionHandler<T> handler)
  {
    handler.onClick(this);
  }
}
