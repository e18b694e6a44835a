/*
 * Region event for a touch end, carrying the GWT Event, the region and its manager. It delivers
 * itself to TouchEndRegionHandler.onTouchEnd and reports "touchend" as its type name.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Event;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;

public class TouchEndRegionEvent<T extends Region> extends RegionEvent<Event, T, TouchEndRegionHandler<T>> {



    public TouchEndRegionEvent(Event DOMEvent, T region, RegionManager regionManager) {
        super(DOMEvent, region, regionManager);
    }



    @Override
    public GwtEvent.Type<TouchEndRegionHandler<T>> getAssociatedType() {
        // The type key is read from the region's own events object, so the event reaches only
        // handlers registered there.
        return region.getEvents().TOUCHEND;
    }

    @Override
    protected void dispatch(TouchEndRegionHandler<T> handler) {
        handler.onTouchEnd(this);
    }

    @Override
    public String getType() {
        return "touchend";
    }


}
