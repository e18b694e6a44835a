package com.bralatix.sdk;

import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelNameIterator;

/** Gives summary of total usage of a label name over a given context's
 * data.
 */
public interface GlobalLabelUsage {
   
   Context getContext();

   String getNormalizedLabelName();
   
   /** Label names co-occurring with this label name in entries. */
   LabelNameIterator getLabelNames();
   
   /** Entries having this label name assigned. */
   EntryIterator getEntries();
   
   int getEntryCount();
   
   /**
    * No implementation of the relative count is present here, so its scale is not defined by this
    * interface.
    */
   int getRelativeEntryCount();

   /**
    * Builds a category URL for the label across every project; for the label "foo" the category
    * becomes "::*:foo" with type "cat".
    */
   default String getUrl( TractionUrlGenerator urlgen ) {
      // The context URL is copied before it is changed, so the generator's own URL is left
      // untouched.
      TractionUrl url = urlgen.getUrl( getContext() ).copy();
      url.setCat( "::*:" + getNormalizedLabelName() );
      url.setType( "cat" );
      return url.toString();
   }
   
}
