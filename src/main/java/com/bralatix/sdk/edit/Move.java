package com.bralatix.sdk.edit;

import com.bralatix.sdk.JournalOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;

import java.util.Set;

/**
 * Moves entries into another project. The entries get new ids there; {@link MoveResult} tells the new id
 * of each moved entry.
 */
public interface Move extends JournalOperation<MoveResult, SubmitException> {

  /**
   * @return The project the entries are moved into.
   */
  public Project getDestination();

  /**
   * @return The ids of the entries to move.
   */
  public Set<TractionId> getEntriesToMove();
}
