/*
 * Holds one set of event types for a region class and builds and fires the matching RegionEvent
 * for each kind. Every fire method goes through fireEvent, which posts the event on the given bus
 * and returns false when a handler called stopPropagation. Because each region class keeps its own
 * static dispatcher, its types differ from those of other classes, so handlers registered on one
 * class's type only hear that class's events.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Event;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;

public class RegionEventDispatcher<T extends Region>
{
  /**
   * These are instance fields, not static ones, so each dispatcher gets fresh Type objects; events
   * look them up through region.getEvents() to choose where they are delivered.
   */
  public GwtEvent.Type<FocusRegionHandler<T>> FOCUS = new GwtEvent.Type<FocusRegionHandler<T>>();
  public GwtEvent.Type<BlurRegionHandler<T>> BLUR = new GwtEvent.Type<BlurRegionHandler<T>>();
  public GwtEvent.Type<ClickRegionHandler<T>> CLICK = new GwtEvent.Type<ClickRegionHandler<T>>();
  public GwtEvent.Type<KeyPressRegionHandler<T>> KEYPRESS = new GwtEvent.Type<KeyPressRegionHandler<T>>();
  public GwtEvent.Type<ContextMenuRegionHandler<T>> CONTEXTMENU = new GwtEvent.Type<ContextMenuRegionHandler<T>>();
  public GwtEvent.Type<DragRegionHandler<T>> DRAG = new GwtEvent.Type<DragRegionHandler<T>>();

  public boolean fireFocusEvent(EventBus eventBus, Event event, T region, RegionManager manager)
  {
    return fireEvent(eventBus, new FocusRegionEvent<T>(event, region, manager));
  }

  public boolean fireBlurEvent(EventBus eventBus, Event event, T region, RegionManager manager)
  {
    return fireEvent(eventBus, new BlurRegionEvent<T>(event, region, manager));
  }

  public boolean fireClickEvent(EventBus eventBus, Event event, T region, RegionManager manager)
  {
    return fireEvent(eventBus, new ClickRegionEvent<T>(event, region, manager));
  }

  public boolean fireKeyPressEvent(EventBus eventBus, NativeEvent event, T region, RegionManager manager)
  {
    return fireEvent(eventBus, new KeyPressRegionEvent<T>(event, region, manager));
  }

  public boolean fireContextMenuEvent(EventBus eventBus, Event event, T region, RegionManager manager)
  {
    return fireEvent(eventBus, new ContextMenuRegionEvent<T>(event, region, manager));
  }

  /**
   * dragState is passed through unchecked; DragRegionEvent.State lists the values handlers expect.
   */
  public boolean fireDragRegionEvent(EventBus eventBus, NativeEvent event, int dragState, T region, RegionManager manager)
  {
    return fireEvent(eventBus, new DragRegionEvent<T>(event, dragState, region, manager));
  }

  /**
   * With a null bus nothing is fired and the result is true, because no handler could have stopped
   * the event. Otherwise the flag is read after the bus call returns, so the result reflects any
   * handler that ran during it.
   */
  public boolean fireEvent(EventBus eventBus, RegionEvent<?, ?, ?> event)
  {
    if(eventBus != null) eventBus.fireEvent(event);
    return !event.isStopped();
  }
}
