package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.LabelNameCollectionTag;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collection;

/**
 * Abstract tag which introspects the current entry's reclassification
 * summary (if available) and returns access to either the <code>added</code>,
 * <code>removed</code>, <code>changedFrom</code>, or <code>changedTo</code>
 * collection, depending on the specific tag constructed. The decision of which
 * of these four to expose is the responsibility of subclasses, which must
 * implement {@link #getLabelNames(Scope, ReclassificationSummary)}.
 */
public abstract class EntryReclassificationLabelNames extends LabelNameCollectionTag {

   
   /**
    * {@inheritDoc}
    */
   @Override
   protected final Collection<? extends LabelName> getLabelNames(Scope scope) {
      // Null is returned, not an empty collection, when there is no entry or summary; the
      // collection tag must handle null.
      Entry entry = scope.getCurrentEntry();
      if (entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         return null;
      }
      
      ReclassificationSummary summary = entry.getReclassificationSummary();
      if (summary == null) {
         Debug.sdl.println("No ReclassificationSummary available for " + entry);
         return null;
      }

      // give them whatever the subclass wants
      return getLabelNames(scope, summary);
   }

   
   /**
    * Abstract method that provides access to a non-null 
    * {@link ReclassificationSummary}, which subclasses can inspect and then
    * return whatever label name collection is appropriate (if any).
    * @param scope
    * @param summary
    * @return
    */
   protected abstract Collection<? extends LabelName> getLabelNames(Scope scope, 
         ReclassificationSummary summary);
   
}
