package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * An SDL content tag which provides access to the references in the current entry
 * which match the current reference bucket (in scope).
 */
public final class EntryReferenceBucketReferences extends References {

   
   /**
    * {@inheritDoc}
    */
   @Override
   protected final ReferenceIterator getReferenceIterator(Scope scope) {
      // make sure we have an Entry in scope
      Entry entry = scope.getCurrentEntry();
      // Both an entry and a bucket must be in scope; a missing either yields null after a warning.
      if (entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         return null;
      }
      
      // make sure we have a ReferenceBucket in scope
      ReferenceBucket bucket = scope.getCurrent(ReferenceBucket.class);
      if (bucket == null) {
         logMissingObjectWarning(scope, ReferenceBucket.class);
         return null;
      }
      
      // The bucket filters the entry's significant references; the argument 2 is passed through as
      // given.
      return bucket.getMatchingReferences(entry, 
            entry.getReferences().getAllSignificantReferences(2));
   }


}
