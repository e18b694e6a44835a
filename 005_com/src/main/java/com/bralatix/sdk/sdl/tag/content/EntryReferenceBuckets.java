package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.tag.ReferenceBuckets;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collections;
import java.util.Iterator;

/**
 * An SDL tag which returns a collection of {@link ReferenceBucket}s that are 
 * relevant to the current entry, if available. If there is no current entry,
 * an empty iterator is returned.
 */
public final class EntryReferenceBuckets extends ReferenceBuckets {

   
   /**
    * {@inheritDoc}
    */
   @Override
   protected final Iterator<? extends ReferenceBucket> getReferenceBuckets(Scope scope) {
      // An empty iterator is returned, not null, so callers iterating the buckets need no null
      // check.
      Entry currentEntry = scope.getCurrentEntry();
      if (currentEntry == null) {
         logMissingObjectWarning(scope, Entry.class);
         
         // emit an empty result if we can't find anything.
         return Collections.emptyIterator();
      }
      
      // return reference buckets defined for the current entry
      return currentEntry.getEntryClass().getReferenceBuckets().iterator();
   }


}
