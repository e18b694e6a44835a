/*
 * Lists document status values that can be sent over GWT RPC, and parses them from text.
 */
package com.bralatix.gwt.traction.client.live;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public enum ResultSetDocumentStatusType implements IsSerializable
{
  UNMODIFIED,
  ADDED,
  MODIFIED,
  REMOVED,
  DELETED;
  
  /**
   * Matches names case-insensitively, so "added" gives ADDED; blank or unknown text yields
   * defaultValue.
   */
  public static final ResultSetDocumentStatusType fromString(String value, ResultSetDocumentStatusType defaultValue)
  {
    if (GwtUtil.isBlank(value)) { return defaultValue; }
    for (ResultSetDocumentStatusType type: ResultSetDocumentStatusType.values())
    {
      if (type.name().equalsIgnoreCase(value)) { return type; }
    }
    return defaultValue;
  }
}
