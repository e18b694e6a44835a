/*
 * Gives the general Entries tag a fixed "multi" type and the target ids taken from the current
 * entry's reclassification summary. If there is no current entry or no summary, it logs and
 * returns null ids rather than an empty array.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.List;

/**
 * An entry set tag exposing the destination targets of a reclassification
 * action, if applicable.
 */
public class EntryReclassificationTargets extends Entries {

   /**
    * {@inheritDoc}
    */
   @Override
   protected String getType(Scope scope) {
      return "multi";
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected TractionId[] getTractionIds(Scope scope) {
      Entry entry = scope.getCurrentEntry();
      if (entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         return null;
      }
      
      ReclassificationSummary summary = entry.getReclassificationSummary();
      if (summary == null) {
         Debug.sdl.println("No ReclassificationSummary available for ", entry);
         return null;
      }
      
      // The list is copied into an array of exactly its size, so two targets give a two-slot
      // array.
      List<? extends TractionId> targets = summary.getTargetIds();
      return targets.toArray(new TractionId[targets.size()]);
   }
   
}
