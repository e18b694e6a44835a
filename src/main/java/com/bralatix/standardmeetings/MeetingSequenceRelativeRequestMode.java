package com.bralatix.standardmeetings;

import com.bralatix.sdk.props.GetProperty;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * How are we moving in the sequence of meetings: backwards or forwards?
 *
 */
public enum MeetingSequenceRelativeRequestMode {
  /**
   * The numbers are journal sort order codes passed to JournalRequest.setSortOrder; PREVIOUS and
   * NEXT use different codes so the same profile query is walked in opposite directions.
   */
  PREVIOUS(13, false), //
  NEXT(12, true);
  
  /**
   * How does a client express relative mode for the meetings in Action
   * parameters?
   *
   */
  public static final String PROP_NAME_MODE = "mode";
  
  private final int defaultSortOrder;
  /**
   * True for NEXT, so start date filtering keeps meetings after the current one; false for
   * PREVIOUS keeps earlier ones.
   */
  private final boolean subSequenceIsAfterCurrent;
  
  MeetingSequenceRelativeRequestMode(final int defaultSortOrder, final boolean subSequenceIsAfterCurrent) {
    this.defaultSortOrder = defaultSortOrder;
    this.subSequenceIsAfterCurrent = subSequenceIsAfterCurrent;
  }
  
  /**
   * Extract the mode value from the {@link GetProperty} passed in.
   * 
   * @return the associated mode or null if none matches
   */
  public static final MeetingSequenceRelativeRequestMode get(final GetProperty config) {
    // Matching goes through ObjectsUtil.enumFromString with a null default, so a missing or
    // unrecognised mode yields null rather than throwing; callers must handle null.
    return ObjectsUtil.enumFromString(MeetingSequenceRelativeRequestMode.class, config.getProperty(PROP_NAME_MODE), null);
  }
  
  /**
   * Get the sort order value for a journal request that aligns with this mode.
   * 
   * @return the sort order
   */
  public final int getDefaultSortOrder() {
    return defaultSortOrder;
  }
  
  /**
   * @return true if the meetings in this sequence come after the current one
   */
  public final boolean subSequenceIsAfterCurrent() {
    return subSequenceIsAfterCurrent;
  }
}
