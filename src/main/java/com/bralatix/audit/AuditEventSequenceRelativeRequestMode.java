package com.bralatix.audit;

import com.bralatix.sdk.props.GetProperty;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * Whether to retrieve a previous event or a next event.
 */
public enum AuditEventSequenceRelativeRequestMode {

  /**
   * The first argument is the default sort order handed to Traction; only the boolean says which
   * side of the current event the subsequence lies on.
   */
  PREVIOUS(13,false),
  NEXT(12,true);

  private final int defaultSortOrder;
  private final boolean subSequenceIsAfterCurrent;

  AuditEventSequenceRelativeRequestMode(int defaultSortOrder, boolean subSequenceIsAfterCurrent) {
    this.defaultSortOrder = defaultSortOrder;
    this.subSequenceIsAfterCurrent = subSequenceIsAfterCurrent;
  }

  /**
   * Property key read by get(); its value must match an enum constant name, else get() returns
   * null.
   */
  public final static String PROP_NAME_MODE = "mode";

  /**
   * @return based on a property value, one of the values of this Enum, or null
   *          if the property was not specified or its value was ill-formed
   */
  public final static AuditEventSequenceRelativeRequestMode get(GetProperty config) {
    return ObjectsUtil.enumFromString(AuditEventSequenceRelativeRequestMode.class,
              config.getProperty(PROP_NAME_MODE), null);
  }

  /**
   * @return the default sort order in Traction to use
   */
  public final int getDefaultSortOrder() {
    return defaultSortOrder;
  }

  /**
   * @return true for NEXT, false for PREVIOUS (each relative to one event)
   */
  public final boolean subSequenceIsAfterCurrent() {
    return subSequenceIsAfterCurrent;
  }

}
