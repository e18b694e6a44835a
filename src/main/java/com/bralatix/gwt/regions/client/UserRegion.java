/*
 * A Region whose user id is the key of its RegionData. isUserRegion returns itself, and all
 * instances share one static event dispatcher.
 */
package com.bralatix.gwt.regions.client;

import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;

public class UserRegion extends Region
{
  public UserRegion(RegionData rd)
  {
    super(rd);
  }

  public final String getUserId()
  {
    return data.getKey();
  }

  static public final RegionEventDispatcher<UserRegion> events = new RegionEventDispatcher<UserRegion>();
  public final RegionEventDispatcher<UserRegion> getEvents() { return events; }

  public UserRegion isUserRegion()
  {
    return this;
  }
}
