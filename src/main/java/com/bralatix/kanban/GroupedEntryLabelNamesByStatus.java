/*
 * Holds three GroupedEntryLabelNames for an entry: the label names currently on it, those added
 * and those removed, and answers membership questions across them. The has methods test one
 * TractionId against one group's ids for one system type. The getAdded and getRemoved id methods
 * find which changed column or swimlane belongs to a given board, and the hasAny methods combine
 * groups with Guava set views before asking the board whether it holds any of the ids.
 */
package com.bralatix.kanban;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;

import java.util.Collection;

/**
 * Models a collection of {@code LabelName} grouped by their system types on three dimensions:
 * 
 * <ul>
 *   <li>current: the current {@code LabelName}s on an entry</li>
 *   <li>added: the added {@code LabelName}s</li>
 *   <li>removed: the removed {@code LabelName}s</li>
 * </ul>
 */
@Beta
public final class GroupedEntryLabelNamesByStatus {
  
  private final GroupedEntryLabelNames current;
  
  private final GroupedEntryLabelNames added;
  
  private final GroupedEntryLabelNames removed;
  
  
  //----------------------------------------------------------------------------
  // Static factory methods
  //----------------------------------------------------------------------------

  public static final GroupedEntryLabelNamesByStatus createInstance(
      final Entry currentEntry,
      final Collection<? extends LabelName> addedTagNames,
      final Collection<? extends LabelName> removedTagNames) {
 
    // current is grouped from the entry's own tags while added and removed come from the given
    // collections; the testing factory below takes all three as collections, so no Entry is
    // needed.
    return new GroupedEntryLabelNamesByStatus(
        GroupedEntryLabelNames.createInstance(currentEntry),
        GroupedEntryLabelNames.createInstance(addedTagNames),
        GroupedEntryLabelNames.createInstance(removedTagNames));
  }
  
  public static final GroupedEntryLabelNamesByStatus createInstanceForTesting(
      final Collection<? extends LabelName> currentTagNames,
      final Collection<? extends LabelName> addedTagNames,
      final Collection<? extends LabelName> removedTagNames) {
    
    return new GroupedEntryLabelNamesByStatus(
        GroupedEntryLabelNames.createInstance(currentTagNames),
        GroupedEntryLabelNames.createInstance(addedTagNames),
        GroupedEntryLabelNames.createInstance(removedTagNames));
  }

  
  //----------------------------------------------------------------------------
  // Instance methods
  //----------------------------------------------------------------------------

  private GroupedEntryLabelNamesByStatus(
      final GroupedEntryLabelNames current,
      final GroupedEntryLabelNames added,
      final GroupedEntryLabelNames removed) {

    this.current = current;
    this.added = added;
    this.removed = removed;
  }

  public final GroupedEntryLabelNames getCurrent() {
    return this.current;
  }

  public final GroupedEntryLabelNames getAdded() {
    return this.added;
  }

  public final GroupedEntryLabelNames getRemoved() {
    return this.removed;
  }
  
  public final boolean hasCurrentBoard(final TractionId boardEntryId) {
    return this.current.getBoardEntryIds().contains(boardEntryId);
  }

  public final boolean hasCurrentColumn(final TractionId columnEntryId) {
    return this.current.getColumnEntryIds().contains(columnEntryId);
  }

  public final boolean hasCurrentSwimlane(final TractionId swimlaneEntryId) {
    return this.current.getSwimlaneEntryIds().contains(swimlaneEntryId);
  }

  public final boolean hasCurrentPMEntry(final TractionId pmEntryId) {
    // PM entries cover goals and milestones, so either a goal id or a milestone id counts here.
    return this.current.getPMEntryIds().contains(pmEntryId);
  }

  public final boolean hasAddedBoard(final TractionId boardEntryId) {
    return this.added.getBoardEntryIds().contains(boardEntryId);
  }

  public final boolean hasAddedColumn(final TractionId columnEntryId) {
    return this.added.getColumnEntryIds().contains(columnEntryId);
  }

  public final boolean hasAddedSwimlane(final TractionId swimlaneEntryId) {
    return this.added.getSwimlaneEntryIds().contains(swimlaneEntryId);
  }

  public final boolean hasAddedPMEntry(final TractionId pmEntryId) {
    return this.added.getPMEntryIds().contains(pmEntryId);
  }

  public final boolean hasRemovedBoard(final TractionId boardEntryId) {
    return this.removed.getBoardEntryIds().contains(boardEntryId);
  }

  public final boolean hasRemovedColumn(final TractionId columnEntryId) {
    return this.removed.getColumnEntryIds().contains(columnEntryId);
  }

  public final boolean hasRemovedSwimlane(final TractionId swimlaneEntryId) {
    return this.removed.getSwimlaneEntryIds().contains(swimlaneEntryId);
  }

  public final boolean hasRemovedPMEntry(final TractionId pmEntryId) {
    return this.removed.getPMEntryIds().contains(pmEntryId);
  }
  
  /**
   * Returns the first added column id found among the board's columns, or null when none is. The
   * ids come from a set built with Collectors.toSet, which has no defined order, so if several
   * added columns belong to the board the one returned is not fixed.
   */
  public final TractionId getAddedColumnId(final Board board) {
    TractionId ret = null;

    for (final TractionId addedColumnId : this.added.getColumnEntryIds()) {
      if (board.getColumns().has(addedColumnId)) {
        ret = addedColumnId;
        
        break;
      }
    }

    return ret;
  }

  /**
   * Same search over the added swimlane ids, with the same null result and ordering rules.
   */
  public final TractionId getAddedSwimlaneId(final Board board) {
    TractionId ret = null;

    for (final TractionId addedSwimlaneId : this.added.getSwimlaneEntryIds()) {
      if (board.getSwimlanes().has(addedSwimlaneId)) {
        ret = addedSwimlaneId;

        break;
      }
    }

    return ret;
  }

  /**
   * Same search as getAddedColumnId but over the removed group.
   */
  public final TractionId getRemovedColumnId(final Board board) {
    TractionId ret = null;

    for (final TractionId addedColumnId : this.removed.getColumnEntryIds()) {
      if (board.getColumns().has(addedColumnId)) {
        ret = addedColumnId;

        break;
      }
    }

    return ret;
  }

  /**
   * Example: current {A, B}, added {B}, removed {C} gives {A} union {C}, so the board is asked
   * about A and C only; the union and difference are unmodifiable views, not copies.
   */
  public final boolean hasAnySwimlaneKeptOrRemoved(final Board board) {
    // Kept swimlanes are the current ones that were not just added.
    return board.getSwimlanes().hasAny(Sets.union(
        Sets.difference(this.current.getSwimlaneEntryIds(), this.added.getSwimlaneEntryIds()),
        this.removed.getSwimlaneEntryIds()));
  }

  public final boolean hasAnySwimlaneCurrentOrRemoved(final Board board) {
    return board.getSwimlanes().hasAny(Sets.union(this.current.getSwimlaneEntryIds(), this.removed.getSwimlaneEntryIds()));
  }

  /**
   * Only the one given id is taken out of current, so other swimlanes added in the same change
   * still count; e.g. current {A, B} with justAddedSwimlaneId A checks B together with the removed
   * ids.
   */
  public final boolean hasAnySwimlaneCurrentOrRemovedExceptJustAdded(final Board board, final TractionId justAddedSwimlaneId) {
    return board.getSwimlanes().hasAny(Sets.union(
        Sets.difference(this.current.getSwimlaneEntryIds(), ImmutableSet.of(justAddedSwimlaneId)),
        this.removed.getSwimlaneEntryIds()));
  }

  /**
   * Asks the board's columns about every current or removed column id, with no exclusion.
   */
  public final boolean hasAnyColumnCurrentOrRemoved(final Board board) {
    return board.getColumns().hasAny(Sets.union(this.current.getColumnEntryIds(), this.removed.getColumnEntryIds()));
  }

  /**
   * The given id is dropped from the current column ids before the union, so a column matching it
   * is ignored unless it also appears among the removed ids.
   */
  public final boolean hasAnyColumnCurrentOrRemovedExceptJustAdded(final Board board, final TractionId justAddedSwimlaneId) {
    return board.getColumns().hasAny(Sets.union(
        Sets.difference(this.current.getColumnEntryIds(), ImmutableSet.of(justAddedSwimlaneId)),
        this.removed.getColumnEntryIds()));
  }
  
  
}
