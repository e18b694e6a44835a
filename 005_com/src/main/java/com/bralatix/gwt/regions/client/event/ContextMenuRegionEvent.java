/*
 * Context menu event for a region, passed to ContextMenuRegionHandler.onContextMenu. Its type is
 * the CONTEXTMENU entry of the region's own dispatcher, so only handlers registered for that
 * region class receive it.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Event;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;

public class ContextMenuRegionEvent<T extends Region> extends RegionEvent<Event, T, ContextMenuRegionHandler<T>>
{
  public Type<ContextMenuRegionHandler<T>> getAssociatedType()
  {
    return region.getEvents().CONTEXTMENU;
  }

  public ContextMenuRegionEvent(Event event, T region, RegionManager manager)
  {
    super(event, region, manager);
  }

  public void dispatch(ContextMenuRegionHandler<T> handler)
  {
    handler.onContextMenu(this);
  }
}
