/*
 * A Region whose isTagsRegion returns itself, with one static event dispatcher shared by all
 * instances.
 */
package com.bralatix.gwt.regions.client;

import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class TagsRegion extends Region
{
  public TagsRegion(RegionData rd)
  {
    super(rd);
  }

  static public final RegionEventDispatcher<TagsRegion> events = new RegionEventDispatcher<TagsRegion>();
  public RegionEventDispatcher<TagsRegion> getEvents() { return events; }

  public TagsRegion isTagsRegion()
  {
    return this;
  }
}
