/*
 * Registers itself for expand-region clicks on the global event bus when constructed, and toggles
 * the expandable region the click belongs to. A feed region is toggled through the feed manager,
 * unless the click hit an anchor that is not itself an expand region. Any other expandable region
 * has its expanded flag flipped directly. The click event is marked handled only when one of these
 * toggles happened.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.bralatix.gwt.regions.client.ExpandRegion;
import com.bralatix.gwt.regions.client.FeedRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;
import com.bralatix.gwt.regions.client.event.ClickRegionEvent;
import com.bralatix.gwt.regions.client.event.ClickRegionHandler;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.view.client.ErrorHandler;
import com.bralatix.gwt.view.client.ViewEngine;

import java.util.ArrayList;

public class ExpandManager implements ClickRegionHandler<ExpandRegion> {

    public ExpandManager() {
	Global.events.addHandler(ExpandRegion.events.CLICK,this);
    }

    public void onClick(ClickRegionEvent<ExpandRegion> event) {
	toggleRegion(event);
    }

    /**
     * Returns the first region in the manager's current regions, in list order, that reports
     * itself expandable. It returns null when that list is null or holds none.
     */
    private static final Region findExpandableRegion(ExpandRegion region, RegionManager manager) {
      ArrayList<Region> regions = manager.getCurrentRegions();
      
        if (regions != null) {
          for (Region r : regions){
            if (r.isExpandable()){
              return r;
            }
          }
        }
      return null;
    }

    private static final void toggleRegion(ClickRegionEvent<ExpandRegion> event) {

	boolean didToggle = false;
	ExpandRegion expand = event.getRegion();
	RegionManager manager = event.getRegionManager();

	// The DOM change is announced before the lookup, so it fires even when no expandable region is
	// found.
	ViewEngine.fireDOMChange();

	Region r = findExpandableRegion(expand, manager);
	if (r == null)
	{
	    // When no region is found, the error is reported and the event stays unhandled.
	    ErrorHandler.handleError(new UnsupportedOperationException(),"Failed to find an expandable region.");
	}
	else
	{
        FeedRegion feed = r.isFeedRegion();
        if (feed!=null){
          if (shouldHandleFeedExpandClick(event.getTarget())) {
        	  ViewEngine.components.getFeedManager().toggleRegion(feed, expand);
        	  didToggle = true;
          }
        }
  	    else
  	    {
  	      r.setExpanded(!r.isExpanded());
  	      didToggle = true;
  	    }
	}
  	
  if (didToggle) {
	  event.markHandled();
  }
    }
    public static boolean shouldHandleFeedExpandClick(Element target) {
	// For example, a span target gives true, an anchor with rg="x#..." gives true, and a plain
	// anchor gives false, so the feed is not toggled and the click is left unhandled.
	return !isAnchorTag(target) || isExpandRegion(target);
    }
    public static final boolean isAnchorTag(Element target) {
	return target != null && "a".equalsIgnoreCase(target.getTagName());
    }    
    private static final boolean isExpandRegion(Element target) {
	// The target is non-null here, because this is only reached after isAnchorTag returned true.
	String rg = target.getAttribute("rg");
	return rg != null && rg.startsWith("x#");
    }
}
