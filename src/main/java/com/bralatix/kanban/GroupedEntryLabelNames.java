/*
 * Groups label names by system type (such as goal, milestone, kanban_board, kanban_column and
 * kanban_swimlane) and answers, per type, whether any exist, which label names and TractionIds
 * they are, and which entries they load. The map built by SdkServiceUtil is the single source.
 * TractionId sets are derived from it lazily into a cached second map on first use, and entries
 * are loaded through the journal of the request's context using those ids. PM entries are the goal
 * and milestone types taken together, and getCombined builds a new instance rather than changing
 * either input.
 */
package com.bralatix.kanban;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.SdkServiceUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides access to sets of {@code LabelName}s grouped by their system types. 
 */
@Beta
public final class GroupedEntryLabelNames {
  
  
  //----------------------------------------------------------------------------
  // Static factory methods
  //----------------------------------------------------------------------------
  
  public static final GroupedEntryLabelNames createInstance(final Entry entry) {
    // Both factories delegate the grouping to SdkServiceUtil: this one from the tags on an entry,
    // the next from a given collection of label names.
    return new GroupedEntryLabelNames(SdkServiceUtil.getEntryTagNamesBySystemType(entry));
  }
  
  public static final GroupedEntryLabelNames createInstance(final Collection<? extends LabelName> tagNames) {
    return new GroupedEntryLabelNames(SdkServiceUtil.getEntryTagNamesBySystemType(tagNames));
  }
  
  
  //----------------------------------------------------------------------------
  // Fields
  //----------------------------------------------------------------------------

  private final Map<String,Set<LabelName>> labelNamesByType;
  
  /**
   * Filled by entryIdsByType() on the first id lookup and null until then, so read it only through
   * that method.
   */
  private Map<String,Set<TractionId>> entryIdsByType;
  
  
  //----------------------------------------------------------------------------
  // Public instance methods
  //----------------------------------------------------------------------------
  
  private GroupedEntryLabelNames(final Map<String,Set<LabelName>> labelNamesByType) {
    this.labelNamesByType = labelNamesByType;
  }

  /**
   * Produces a new {@code GroupedEntryLabelNames} that is the union, per system type, of this
   * {@code GroupedEntryLabelNames} and the passed in {@code GroupedEntryLabelNames}.
   */
  public final GroupedEntryLabelNames getCombined(final GroupedEntryLabelNames removed) {
    // The copied map is shallow, so untouched sets are shared and neither source map is modified.
    // Where a type appears in both, merge replaces its set with a Guava Sets.union view; for
    // example goal {a} and goal {b} combine to a view of {a, b} that is unmodifiable and follows
    // later changes to either source set.
    final Map<String,Set<LabelName>> combinedLabelNamesByType = new HashMap<>(this.labelNamesByType);
    
    for (final Map.Entry<String,Set<LabelName>> e : removed.labelNamesByType.entrySet()) {
      combinedLabelNamesByType.merge(e.getKey(), e.getValue(), Sets::union);
    }
    
    return new GroupedEntryLabelNames(combinedLabelNamesByType);
  }
  
  
  //----------------------------------------------------------------------------
  // Accessors: Existence
  //----------------------------------------------------------------------------
  
  public final boolean hasGoals() { 
    if (this.hasSystemType("goal"))
      return true;
    else
      return false;
  }
  
  public final boolean hasMilestones() { 
    if (this.hasSystemType("milestone"))
      return true;
    else
      return false;
  }
  
  public final boolean hasBoards() {
    if (this.hasSystemType("kanban_board"))
      return true;
    else
      return false;
  }
  
  public final boolean hasColumns() {
    if (this.hasSystemType("kanban_column"))
      return true;
    else
      return false;
  }
  
  public final boolean hasSwimlanes() {
    if (this.hasSystemType("kanban_swimlane"))
      return true;
    else
      return false;
  }
  
  /**
   * Having either goals or milestones is enough to count as having PM entries.
   */
  public final boolean hasPMEntries() {
    if (this.hasGoals() || this.hasMilestones())
      return true;
    else
      return false;
  }
  

  //----------------------------------------------------------------------------
  // Accessors: TagNames
  //----------------------------------------------------------------------------

  public final Set<LabelName> getGoalLabelNames() { 
    return this.getLabelNames("goal");
  }
  
  public final Set<LabelName> getMilestoneLabelNames() { 
    return this.getLabelNames("milestone");
  }
  
  public final Set<LabelName> getBoardLabelNames() {
    return this.getLabelNames("kanban_board");
  }
  
  public final Set<LabelName> getColumnLabelNames() {
    return this.getLabelNames("kanban_column");
  }
  
  public final Set<LabelName> getSwimlaneLabelNames() {
    return this.getLabelNames("kanban_swimlane");
  }
  
  /**
   * Provides access to all PM entry {@link LabelName}s.
   */
  public final Set<LabelName> getPMEntryLabelNames() {
    // Reads the raw map so a missing type is told apart: with neither type it returns an empty
    // immutable set, with one it returns that type's own set, and with both an unmodifiable union
    // view, e.g. goal {g1} and milestone {m1} give {g1, m1}.
    final Set<LabelName> goalEntryLabelNames = this.labelNamesByType.get("goal");
    final Set<LabelName> milestoneEntryLabelNames = this.labelNamesByType.get("milestone");

    final Set<LabelName> ret;

    if (goalEntryLabelNames == null)
      if (milestoneEntryLabelNames == null)
        ret = ImmutableSet.of();
      else
        ret = milestoneEntryLabelNames;
    else
      if (milestoneEntryLabelNames == null)
        ret = goalEntryLabelNames;
      else 
        ret = Sets.union(goalEntryLabelNames, milestoneEntryLabelNames);

    return ret;
  }

  /**
   * Provides access to the {@code LabelName}s of the same type as the Board's owning entry.
   * 
   * Returns an empty set if the Board is unowned, i.e. {@code board.getOwningEntry() == null}
   */
  public final Set<LabelName> getEntryLabelNamesForOwningType(final Board board) {
    // The owning entry's own system type picks the group, so a board owned by a milestone entry
    // returns the milestone label names; an unowned board gives an empty set.
    final Entry owningEntry = board.getOwningEntry();
    
    final Set<LabelName> ret;
    
    if (owningEntry == null)
      ret = ImmutableSet.of();
    else 
      ret = this.getLabelNames(owningEntry.getLabelName().getSystemType());

    return ret;
  }

  
  //----------------------------------------------------------------------------
  // Accessors: TractionIds
  //----------------------------------------------------------------------------
  
  public final Set<TractionId> getGoalEntryIds() {
    return this.getEntryIds("goal");
  }
  
  public final Set<TractionId> getMilestoneEntryIds() {
    return this.getEntryIds("milestone");
  }
  
  public final Set<TractionId> getBoardEntryIds() {
    return this.getEntryIds("kanban_board");
  }
  
  public final Set<TractionId> getColumnEntryIds() {
    return this.getEntryIds("kanban_column");
  }
  
  public final Set<TractionId> getSwimlaneEntryIds() {
    return this.getEntryIds("kanban_swimlane");
  }
  
  /**
   * Mirrors getPMEntryLabelNames on TractionIds, checking key presence first so the union view is
   * built only when both types are present.
   */
  public final Set<TractionId> getPMEntryIds() {
    final Set<TractionId> ret;
    
    if (this.hasSystemType("goal")) {
      if (this.hasSystemType("milestone"))
        ret = Sets.union(this.getGoalEntryIds(), this.getMilestoneEntryIds());
      else
        ret = this.getGoalEntryIds();
    }
    else if (this.hasSystemType("milestone"))
      ret = this.getMilestoneEntryIds();
    else
      ret = ImmutableSet.of();
    
    return ret;
  }
  
  //----------------------------------------------------------------------------
  // Accessors: Entries
  //----------------------------------------------------------------------------
  
  public final EntryIterator getGoalEntries(final CJournalRequest jrequest) {
    return this.getEntries(jrequest, "goal");
  }
  
  public final EntryIterator getMilestoneEntries(final CJournalRequest jrequest) {
    return this.getEntries(jrequest, "milestone");
  }
  
  public final EntryIterator getBoardEntries(final CJournalRequest jrequest) {
    return this.getEntries(jrequest, "kanban_board");
  }
  
  public final EntryIterator getColumnEntries(final CJournalRequest jrequest) {
    return this.getEntries(jrequest, "kanban_column");
  }
  
  public final EntryIterator getSwimlaneEntries(final CJournalRequest jrequest) {
    return this.getEntries(jrequest, "kanban_swimlane");
  }
  
  public final EntryIterator getPMEntries(final CJournalRequest jrequest) {
    // Checks for any PM type first so the journal is not queried when there are no goals or
    // milestones; otherwise all their ids go into one getEntries call.
    if (this.hasPMEntries())
      return this.getEntries(jrequest, this.getPMEntryIds());
    else
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
  }
  
  
  //----------------------------------------------------------------------------
  // Helper methods
  //----------------------------------------------------------------------------
  
  private final Set<LabelName> getLabelNames(final String systemType) {
    // A missing type maps to an empty immutable set so callers never get null; a present set is
    // returned as it is, not copied.
    final Set<LabelName> ret = this.labelNamesByType.get(systemType);
    
    if (ret == null) 
      return ImmutableSet.of();
    else 
      return ret;
  }
  
  private final Set<TractionId> getEntryIds(final String systemType) {
    final Set<TractionId> ret = this.entryIdsByType().get(systemType);
    
    if (ret == null) {
      return ImmutableSet.of();
    }
    else
      return ret;
  }
  
  private final Map<String,Set<TractionId>> entryIdsByType() {
    // Built once from labelNamesByType, in that map's iteration order; each set of LabelNames
    // becomes a set of their TractionIds, so label names sharing an id collapse into one element.
    if (this.entryIdsByType == null) {
      this.entryIdsByType = new LinkedHashMap<>();

      this.labelNamesByType.forEach((systemType, entryLabelNames) -> {
        this.entryIdsByType.put(
            systemType,
            entryLabelNames.stream().map(LabelName::getTractionId).collect(Collectors.toSet()));
      });
    }

    return this.entryIdsByType;
  }
  
  /**
   * Presence of the key alone decides, so a type mapped to an empty set still counts as present.
   */
  private final boolean hasSystemType(final String systemType) {
    if (this.labelNamesByType.containsKey(systemType)) 
      return true;
    else
      return false;
  }
  
  private final EntryIterator getEntries(final CJournalRequest jrequest, final String systemType) {
    // An absent type returns the shared empty iterator without touching the journal.
    if (this.hasSystemType(systemType)) 
      return this.getEntries(jrequest, this.getEntryIds(systemType));
    else
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
  }
  
  private final EntryIterator getEntries(final CJournalRequest jrequest, final Set<TractionId> entryIds) {
    // Entries are loaded through the journal of the request's own context, with the same request
    // passed along.
    return jrequest.getContext().getJournal().getEntries(entryIds, jrequest);
  }
  
}
