package com.bralatix.sdk.edit;

import com.bralatix.sdk.TractionId;

import java.util.Map;

/**
 * The outcome of a {@link Move}.
 */
public interface MoveResult {

  /**
   * @return The new id of each moved entry, by its old id.
   */
  public Map<TractionId, TractionId> oldEntryId2NewEntryId();
}
