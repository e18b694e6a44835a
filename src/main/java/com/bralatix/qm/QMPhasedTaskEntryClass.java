/*
 * Extends the QM task entry class for entries whose work is split into named phases, with the
 * phase names read once from the "phases" configuration set. It adds a read-only "next action due"
 * date type, resolved both by name lookup and by the standard-date hook, and builds per-phase due
 * and completed date type names that are looked up through the entry's own class. Assigned users
 * are widened with the next action's assignees, and subscribed users with past and future action
 * assignees, all taken from QMUtil.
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
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import java.util.Set;

/**
 * QM specializations for {@link Entry}s composed of multiple phases.
 */
public final class QMPhasedTaskEntryClass extends QMTaskEntryClass {

   private static final String PROP_NAME_PHASES = "phases";
   
   public static final String DATE_TYPE_NAME_NEXT_ACTION_DUE = "qm_next_action_due";
   
   /**
    * Read-only date type resolving to the due date of the entry's next action.
    */
   public static final DateType DATE_TYPE_NEXT_ACTION_DUE = new DateType() {
      @Override public final String getName() { return DATE_TYPE_NAME_NEXT_ACTION_DUE; }
      @Override public final UTCDisplayDate getDateFromEntry (Entry entry) {
         // An entry with no next action gives a null date rather than an exception.
         QMUtil.TaskParameters nextAction = QMUtil.getNextAction(entry);
         return nextAction != null
                  ? nextAction.getDue()
                  : null;
      }
      // The date exists only on stored entries, so new entries and raw properties never yield a
      // value.
      @Override public final UTCDisplayDate getDateFromNewEntry (NewEntry newEntry) { return null; }
      @Override public final UTCDisplayDate getDateFromProperties (EntryClass resolvedExtendedEntryClass, GetProperty rootProperties) { return null; } 
      // Authoring is refused, so both apply methods below throw instead of writing a date.
      @Override public final boolean canBeAuthored() { return false; }
      @Override public final void applyToEntry (NewContentEntry newEntry, UTCDisplayDate value) { throw new UnsupportedOperationException(); }
      @Override public final void applyToProperties (EntryClass resolvedExtendedEntryClass, GetPutProperty rootProperties, UTCDisplayDate value) { throw new UnsupportedOperationException(); }
   };
   
   public static final String getPhaseDueDateTypeName (String phaseName) {
      // The phase name is namespaced with "due", so each phase gets its own date type name that
      // can be passed to getCustomDateType.
      return SimplePropertyNameMapper.ns(phaseName, "due");
   }

   public static final String getPhaseCompletedDateTypeName (String phaseName) {
      return SimplePropertyNameMapper.ns(phaseName, "completed");
   }

   public static final DateType getPhaseCompletedDateType (Entry e, String phaseName) {
      // Resolution goes through the entry's own class, so it works for whatever class the entry
      // has; a name that class does not know comes back as whatever its getCustomDateType returns.
      return e.getEntryClass().getCustomDateType(getPhaseCompletedDateTypeName(phaseName));
   }
   
   public static final DateType getPhaseDueDateType (Entry e, String phaseName) {
      return e.getEntryClass().getCustomDateType(getPhaseDueDateTypeName(phaseName));
   }
   
   private final ImmutableSet<String> phaseNames; 

   public QMPhasedTaskEntryClass(Configuration context) {
      super(context);
      // Copied into an immutable set, so getPhaseNames can hand it out directly and duplicate
      // names in the configuration collapse.
      phaseNames = ImmutableSet.copyOf(SimpleProperties.loadSet(context, PROP_NAME_PHASES));
   }
   
   /**
    * Just try to resolve all standard {@link DateType}s plus our custom types.
    */
   @Override
   public final DateType getCustomDateType(String name) {
      // Only the next-action name is handled here; every other name, including the per-phase
      // names, is left to the superclass.
      if (DATE_TYPE_NAME_NEXT_ACTION_DUE.equals(name))
         return DATE_TYPE_NEXT_ACTION_DUE;
      
      return super.getCustomDateType(name);
   }
   
   @Override
   public final Set<User> getUsersAssigned (Entry entry) {
      // Guava's union is an unmodifiable live view, so a user who is both assigned and a
      // next-action assignee appears once.
      return Sets.union(
               super.getUsersAssigned(entry), 
               ImmutableSet.copyOf(QMUtil.getNextActionAssignees(entry).getAll(UserSet.SortOrder.NONE)));
   }

   @Override
   public final Set<User> getUsersSubscribed (Entry entry) {
      // Past and future action assignees are joined first and then merged with the inherited
      // subscribers; the next action's own assignees are added by getUsersAssigned instead.
      return Sets.union(
               super.getUsersSubscribed(entry), 
               Sets.union(
                        ImmutableSet.copyOf(QMUtil.getPastActionAssignees(entry).getAll(UserSet.SortOrder.NONE)),
                        ImmutableSet.copyOf(QMUtil.getFutureActionAssignees(entry).getAll(UserSet.SortOrder.NONE))));
   }

   @Override
   protected final UTCDisplayDate getCustomStandardDate (Entry entry, DateType dateType) {
      // Matching is by name rather than identity, so any DateType instance named
      // qm_next_action_due resolves to the same next-action date.
      if (DATE_TYPE_NEXT_ACTION_DUE.getName().equals(dateType.getName()))
         return DATE_TYPE_NEXT_ACTION_DUE.getDateFromEntry(entry);
      
      return super.getCustomStandardDate(entry, dateType);
   }
   
   /*
    * Non-overriding methods.
    */

   public final Set<String>    getPhaseNames()     { return phaseNames     ; }

}
