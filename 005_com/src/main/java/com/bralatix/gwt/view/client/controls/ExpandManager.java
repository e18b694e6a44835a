/*
 * Toggles expandable regions when an ExpandRegion is clicked; each instance registers itself for
 * these clicks on Global.events when it is constructed. A click fires ViewEngine.fireDOMChange and
 * takes the first expandable region among the region manager's current regions. A feed region is
 * handed to the feed manager, while any other region has its expanded state flipped. The browser's
 * default action is cancelled only when something was toggled, so plain links inside feeds still
 * work.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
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

public class ExpandManager implements ClickRegionHandler<ExpandRegion>
{

  public ExpandManager()
  {
    super();
    Global.events.addHandler(ExpandRegion.events.CLICK, this);
  }

  @Override
  public void onClick(final ClickRegionEvent<ExpandRegion> event)
  {
    toggleRegion(event);
  }

  private final static Region findExpandableRegion(final ExpandRegion region,
      final RegionManager manager)
  {
    // Returns the first region whose isExpandable is true, or null when the manager has no current
    // regions or none of them is expandable.
    ArrayList<Region> regions = manager.getCurrentRegions();
    if (regions != null)
    {
      for (Region r : regions)
      {
        if (r.isExpandable())
        {
          return r;
        }

      }
    }
    return null;
  }

  private final static void toggleRegion(
      final ClickRegionEvent<ExpandRegion> event)
  {
    boolean didToggle = false;
    ExpandRegion expand = event.getRegion();
    RegionManager manager = event.getRegionManager();
    ViewEngine.fireDOMChange();
    Region r = findExpandableRegion(expand, manager);
    if (r == null)
    {
      // With no expandable region the click is reported as an error, and its default action is
      // left alone.
      ErrorHandler.handleError(new UnsupportedOperationException(),
          "Failed to find an expandable region.");
    }
    else
    {
      FeedRegion feed = r.isFeedRegion();
      if (feed != null)
      {
        if (shouldHandleFeedExpandClick(event.getEvent()))
        {
          ViewEngine.components.getFeedManager().toggleRegion(feed, expand);
          didToggle = true;
        }
      }
      else
      {
        r.setExpanded(!r.isExpanded());
        didToggle = true;
      }

      if (didToggle)
      {
        event.getEvent().preventDefault();
      }
    }
  }

  /**
   * Clicks on anchors within a feed are not handled, unless the anchor is
   * itself an expand region.
   */
  public static boolean shouldHandleFeedExpandClick(Event event)
  {
    Element target = DOM.eventGetTarget(event);
    // Example: a click on a div returns true, a click on a plain link returns false, and a click
    // on a link whose rg starts with x# returns true.
    return !isAnchorTag(target) || isExpandRegion(target);
  }

  public final static boolean isAnchorTag(Element target)
  {
    return target != null && "a".equalsIgnoreCase(target.getTagName());
  }

  private final static boolean isExpandRegion(
      Element target)
  {
    String rg = target.getAttribute("rg");
    return rg != null && rg.startsWith("x#");
  }

}
