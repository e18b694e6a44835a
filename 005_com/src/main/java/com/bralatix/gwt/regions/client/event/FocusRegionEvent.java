/*
 * Focus event for a region, passed to FocusRegionHandler.onFocus. Its type is the FOCUS entry of
 * the region's own dispatcher, so handlers for one region class don't receive focus events from
 * another class.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Event;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;

public class FocusRegionEvent<T extends Region> extends RegionEvent<Event, T, FocusRegionHandler<T>>
{
  public Type<FocusRegionHandler<T>> getAssociatedType()
  {
    return region.getEvents().FOCUS;
  }

  public FocusRegionEvent(Event event, T region, RegionManager manager)
  {
    super(event, region, manager);
  }

  public void dispatch(FocusRegionHandler<T> handler)
  {
    handler.onFocus(this);
  }

}
