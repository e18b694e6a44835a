/*
 * Drag event for a region that carries a drag state alongside the native event. Handlers get it
 * through the DRAG type of the region's dispatcher and read getDragState to tell start, over and
 * drop apart.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;

public class DragRegionEvent<T extends Region> extends RegionEvent<NativeEvent, T, DragRegionHandler<T>>
{
  public static final class State
  {
    /**
     * Drag phases stored as plain ints; the constructor doesn't check that the value it gets is
     * one of these.
     */
    public static final int DragStart = 0;
    public static final int DragOver  = 1;
    public static final int Drop      = 2;
  }

  public static final class Operation
  {
    /**
     * Bit flags: Move is 1 and Copy is 2, so Both is 1 | 2 = 3, and a test such as (op & Move) !=
     * 0 holds for both Move and Both.
     */
    public static final int None = 0;
    public static final int Move = 1;
    public static final int Copy = 2;
    public static final int Both = Move | Copy;
  }

  private int dragState;

  public Type<DragRegionHandler<T>> getAssociatedType()
  {
    return region.getEvents().DRAG;
  }

  public DragRegionEvent(NativeEvent event, int dragState, T region, RegionManager manager)
  {
    super(event, region, manager);
    this.dragState = dragState;
  }

  protected void dispatch(DragRegionHandler<T> handler)
  {
    handler.onDrag(this);
  }

  public int getDragState()
  {
    return dragState;
  }

}
