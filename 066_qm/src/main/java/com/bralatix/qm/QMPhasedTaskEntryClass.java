/*
 * Extends the task entry class with named phases and a computed "next action due" date. Phase
 * names are read from the "phases" configuration property in setConfiguration and kept in a
 * volatile immutable set. The next-action date type reads its value from QMUtil.getNextAction and
 * rejects every write. Assigned users add next-action assignees to the superclass set, and
 * subscribed users add past and future action assignees.
 */
package com.bralatix.qm;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import java.util.Set;

public final class QMPhasedTaskEntryClass extends QMTaskEntryClass {
  /**
   * Configuration key holding the set of phase names.
   */
  private static final String PROP_NAME_PHASES = "phases";

  public static final String DATE_TYPE_NAME_NEXT_ACTION_DUE =
    "qm_next_action_due";

  /**
   * Computed DateType that represents the due date of the next action to be
   * performed on this Entry. May be null if there is no next action.
   */
  public static final DateType DATE_TYPE_NEXT_ACTION_DUE = new DateType() {
    @Override
    public final String getName() { return DATE_TYPE_NAME_NEXT_ACTION_DUE; }

    // This date is computed, so together with the throwing apply methods it can only be read.
    public final boolean canBeAuthored() { return false; }

    @Override
    public final UTCDisplayDate getDateFromEntry(Entry entry) {
      final QMUtil.TaskParameters nextAction =
        QMUtil.getNextAction(entry);
      // An entry with no next action yields a null date.
      return nextAction != null ?
        nextAction.getDue() : null;
    }

    // A new entry or raw properties have no stored actions to derive a date from, so these return
    // null.
    public final UTCDisplayDate getDateFromNewEntry(NewEntry newEntry) {
      return null;
    }

    public final UTCDisplayDate getDateFromProperties(
      EntryClass entryClass,
      GetProperty props) {
      return null;
    }

    public final void applyToEntry(NewEntry newEntry, UTCDisplayDate date) {
      throw new UnsupportedOperationException();
    }

    public final void applyToProperties(
      EntryClass entryClass,
      GetPutProperty props,
      UTCDisplayDate date) {
      throw new UnsupportedOperationException();
    }
  };

  /**
   * Per-phase date type names are namespaced by the phase name through
   * SimplePropertyNameMapper.ns, with suffix "due" here and "completed" below.
   */
  public static final String getPhaseDueDateTypeName(String phaseName) {
    return SimplePropertyNameMapper.ns(phaseName, "due");
  }

  public static final String getPhaseCompletedDateTypeName(
    String phaseName) {
    return SimplePropertyNameMapper.ns(phaseName, "completed");
  }

  public static final DateType getPhaseCompletedDateType(
    Entry entry,
    String phaseName) {
    // Resolves through the entry's own class, so the result depends on which custom date types
    // that class knows.
    return entry.getEntryClass().getCustomDateType(
      getPhaseCompletedDateTypeName(phaseName));
  }

  public static final DateType getPhaseDueDateType(
    Entry entry,
    String phaseName) {
    return entry.getEntryClass().getCustomDateType(
      getPhaseDueDateTypeName(phaseName));
  }

  /**
   * Volatile so a set replaced in setConfiguration is seen by other threads; it is null until
   * configuration runs.
   */
  private volatile ImmutableSet<String> phaseNames;

  @Override
  public final void setConfiguration(Configuration config) {
    super.setConfiguration(config);
    this.phaseNames = ImmutableSet.copyOf(
      SimpleProperties.loadSet(config, PROP_NAME_PHASES));
  }

  @Override
  public final DateType getCustomDateType(String dateTypeName) {
    // Checked before delegating, so this name takes precedence over any superclass date type with
    // the same name.
    if (DATE_TYPE_NAME_NEXT_ACTION_DUE.equals(dateTypeName))
      return DATE_TYPE_NEXT_ACTION_DUE;
    else
      return super.getCustomDateType(dateTypeName);
  }

  @Override
  public final Set<User> getUsersAssigned(Entry entry) {
    // Sets.union gives an unmodifiable view, and a user in both sets appears once.
    return Sets.union(
      super.getUsersAssigned(entry),
      ImmutableSet.copyOf(
        QMUtil.getNextActionAssignees(entry).getAll(UserSet.SortOrder.NONE)));
  }

  @Override
  public final Set<User> getUsersSubscribed(Entry entry) {
    return Sets.union(
      super.getUsersSubscribed(entry),
      Sets.union(
        ImmutableSet.copyOf(
          QMUtil.getPastActionAssignees(entry).getAll(UserSet.SortOrder.NONE)),
        ImmutableSet.copyOf(
          QMUtil.getFutureActionAssignees(entry).getAll(
            UserSet.SortOrder.NONE))));
  }

  @Override
  protected final UTCDisplayDate getCustomStandardDate(
    Entry entry,
    DateType dateType) {
    // Matched by name rather than by instance, so any DateType with this name uses the computed
    // date.
    if (DATE_TYPE_NAME_NEXT_ACTION_DUE.equals(dateType.getName()))
      return DATE_TYPE_NEXT_ACTION_DUE.getDateFromEntry(entry);
    else
      return super.getCustomStandardDate(entry, dateType);
  }

  public final Set<String> getPhaseNames() {
    // Returns null if setConfiguration has not yet been called.
    return phaseNames;
  }
}
