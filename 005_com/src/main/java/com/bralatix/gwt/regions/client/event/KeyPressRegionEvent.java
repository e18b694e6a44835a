/*
 * Key press event for a region that holds the raw native event and is routed to
 * KeyPressRegionHandler through the KEYPRESS type of the region's dispatcher.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;

public class KeyPressRegionEvent<T extends Region> extends RegionEvent<NativeEvent, T, KeyPressRegionHandler<T>>
{
  /**
   * Fixed codes for the four arrow keys, consecutive from up to right; nothing in this class reads
   * them, and they serve as constants for handlers to compare against.
   */
  public static final int ARROW_UP    = 63232;
  public static final int ARROW_DOWN  = 63233;
  public static final int ARROW_LEFT  = 63234;
  public static final int ARROW_RIGHT = 63235;

  public Type<KeyPressRegionHandler<T>> getAssociatedType()
  {
    return region.getEvents().KEYPRESS;
  }

  public KeyPressRegionEvent(NativeEvent event, T region, RegionManager manager)
  {
    super(event, region, manager);
  }

  public void dispatch(KeyPressRegionHandler<T> handler)
  {
    handler.onKeyPress(this);
  }
}
