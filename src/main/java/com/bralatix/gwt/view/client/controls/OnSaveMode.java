/*
 * Maps the short codes stored under the "onsave" property of regions or property maps to a save
 * behavior. Lookups scan the constants in order and fall back to UNKNOWN.
 */
package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionData;

import java.util.HashMap;

public enum OnSaveMode
{

  REDIRECT_TO_NEW_ENTRY_URL("302"),
  REFRESH_VIEW("rv"),
  REFRESH_COMMENT("rc"),
  REFRESH_LABELS("rl"),
  REFRESH_TASKS("rt"),
  REFRESH_EVENTS("rV"),
  REFRESH_CALENDAR_VIEW("rcv"),
  REFRESH_SECTION_TABLE("rst"),
  UNREADABLE_ENTRY_CONFIRMATION_MESSAGE("?"),
  NONE("-"),
  UNKNOWN("!"),
  ;
  
  public final String value;
  
  /**
   * Matches are case-sensitive, so "rv" gives REFRESH_VIEW and "rV" gives REFRESH_EVENTS. Null or
   * unmatched input returns UNKNOWN, because equals(null) is false.
   */
  public static final OnSaveMode fromString(String str)
  {
    for(OnSaveMode os : OnSaveMode.values())
    {
      if(os.value.equals(str)) return os;
    }
    return UNKNOWN;
  }
  
  public static final OnSaveMode fromProperties(HashMap<String, String> properties)
  {
    return fromString(properties.get("onsave"));
  }
  
  public static final OnSaveMode fromRegion(Region region)
  {
    return fromString(region.getProperty("onsave"));
  }
  
  public static final OnSaveMode fromRegion(RegionData regionData)
  {
    return fromString(regionData.getProperty("onsave"));
  }
  
  OnSaveMode(String value)
  {
    this.value = value;
  }
  
}
