package com.bralatix.gwt.regions.client;

import com.google.gwt.dom.client.Element;

import java.util.ArrayList;

/**
 * The RegionManager manages the regions of a container element.
 * Its purpose is to
 * <li>manage all the current regions, in order
 * <li>manage the current, selected region (the one which responds to keyboard events)
 */
public interface RegionManager
{
  Region getSelectedRegion();
  void setSelectedRegion(Region region);

  /**
   * Ordered list of the regions currently in the container; order is what the manager keeps.
   */
  ArrayList<Region> getCurrentRegions();

  Region getDraggingRegion();

  Element getContainerElement();
}
