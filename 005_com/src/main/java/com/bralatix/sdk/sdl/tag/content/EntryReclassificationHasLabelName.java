package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.log.Debug;

/**
 * Base tag that evaluates to {@code true} if the current entry's reclassification
 * summary includes the specified label name in any of the added or changedTo 
 * label names on the current entry's reclassification summary (if present).
 */
public abstract class EntryReclassificationHasLabelName extends BooleanTag {
   
   /**
    * Helper method which returns {@code true} if any of the label names in 
    * the collection match the entry's associated {@link Project} and an
    * expected short name.
    * @param entryProject The project associated with the current entry.
    * @param labelNames
    * @param nameToMatch
    * @return
    */
   private static final boolean hasLabelName(Project entryProject,
         Iterable<? extends LabelName> labelNames, String nameToMatch) {
      // The collection is iterated directly, so a null added or changedTo list from the summary
      // would throw here.
      for (LabelName ln : labelNames) {
         // The project must match too, so a "done" label from another project does not count.
         if (ln.getProject().equals(entryProject) && ln.isSameShortName(nameToMatch)) {
            return true;
         }
      }

      return false;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isTrue(Scope scope) {
      Entry entry = scope.getCurrentEntry();
      if (entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         return false;
      }
      
      ReclassificationSummary summary = entry.getReclassificationSummary();
      if (summary == null) {
         Debug.sdl.println("No ReclassificationSummary available for " + entry);
         return false;
      }

      // The project comes from the entry's TractionId, not from the label names being tested.
      if (hasLabelName(scope, entry.getTractionId().getProject(), summary)) {
         return true;
      }
      
      return false;
   }


   private final boolean hasLabelName(Scope scope, Project entryProject, 
         ReclassificationSummary summary) {
      String nameToMatch = getNameToMatch(scope);
      // Added is checked before changedTo; removed and changedFrom are never consulted.
      if (hasLabelName(entryProject, summary.getAdded(), nameToMatch) ||
            hasLabelName(entryProject, summary.getChangedTo(), nameToMatch)) {
         return true;
      }
      return false;
   }
   
   
   /**
    * An abstract method that subclasses must implement to return
    * the name of the label name to find, usually by matching on its short name
    * only.
    * @param scope
    * @return
    */
   protected abstract String getNameToMatch(Scope scope);
   
}
