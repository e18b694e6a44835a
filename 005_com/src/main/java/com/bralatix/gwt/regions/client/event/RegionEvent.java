/*
 * Common base for region events. It holds the native event, the region the event concerns and the
 * manager, plus a stopped flag that RegionEventDispatcher.fireEvent reports back to its caller as
 * false.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Element;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;

public abstract class RegionEvent<E extends NativeEvent, T extends Region, X extends EventHandler> extends GwtEvent<X>
{
  protected final T region;
  protected final E event;
  protected final RegionManager manager;

  /**
   * Only ever set to true. Setting it doesn't keep later handlers on the bus from running; it only
   * changes what fireEvent returns after the bus call.
   */
  protected boolean stopped = false;

  public RegionEvent(E event, T region, RegionManager manager)
  {
    this.event = event;
    this.region = region;
    this.manager = manager;
  }

  public final Element getTarget()
  {
    // The element the native event reports as its target, which can be a child of the region
    // rather than the region's own element.
    return (Element)event.getEventTarget().cast();
  }

  public final E getEvent()
  {
    return event;
  }

  public final T getRegion()
  {
    return region;
  }

  public final void stopPropagation()
  {
    stopped = true;
  }

  public final boolean isStopped()
  {
    return stopped;
  }

  public final RegionManager getRegionManager()
  {
    return manager;
  }


}
