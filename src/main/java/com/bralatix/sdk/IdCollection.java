package com.bralatix.sdk;

import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.TreeSet;

public interface IdCollection extends CIdCollection {

  void setTitle(String title);
  
  /**
   * Add a traction id to the collection.
   * 
   * @param id the id to add
   * @return true if added, false if this id was already in the collection
   */
  boolean addTractionId(TractionId id);

  /**
   * Add multiple Traction IDs to the collection.
   * 
   * @param ids the traction ids to add
   * @return true if any id was added, false otherwise
   */
  default boolean addTractionIds(Collection<? extends TractionId> ids) {
    // Null or empty input adds nothing and reports false, and addTractionId is never called.
    if (CollectionsUtil.isNullOrEmpty(ids)) {
      return false; 
    }
    boolean addedAny = false;
    // Every id is offered even after one has been added. The result is true if at least one call
    // returned true.
    for (TractionId id : ids) {
      boolean added = addTractionId(id);
      if (!addedAny && added) {
        addedAny = true;
      }
    }
    return addedAny;
  }

  /**
   * Remove a traction id from the collection.
   * 
   * @param id the id to remove
   * @return true if removed
   */
  boolean removeTractionId(TractionId id);

  /**
   * Remove multiple Traction IDs from the collection
   * 
   * @param ids the traction ids to remove
   * @return true if any id was removed, false otherwise
   */
  default boolean removeTractionIds(Collection<? extends TractionId> ids) {
    // Null or empty input removes nothing and reports false.
    if (CollectionsUtil.isNullOrEmpty(ids)) {
      return false; 
    }
    boolean removedAny = false;
    for (TractionId id : ids) {
      boolean added = removeTractionId(id);
      if (!removedAny && added) {
        removedAny = true;
      }
    }
    return removedAny;
  }

  void setTractionIds(Collection<? extends TractionId> ids);
  
  /**
   * Duplicates under the comparator collapse: ids that compare as 0 keep only the first one met,
   * so the collection can shrink. Null comparator throws before anything changes.
   */
  default void sort(Comparator<? super TractionId> comparator) {
    Objects.requireNonNull(comparator, "comparator");
    TreeSet<TractionId> sorted = new TreeSet<>(comparator);
    sorted.addAll(getTractionIds());
    setTractionIds(sorted);
  }

}
