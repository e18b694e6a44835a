package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

/**
 * A tag which surfaces the label names in the removed collection of the
 * current entry's reclassification summary (if present).
 */
public class EntryReclassificationRemoved extends EntryReclassificationLabelNames {

   /**
    * {@inheritDoc}
    */
   @Override
   protected final Collection<? extends LabelName> getLabelNames(Scope scope, ReclassificationSummary summary) {
      // May return whatever the summary holds, including null; the caller decides how to treat it.
      return summary.getRemoved();
   }
   
   
}
