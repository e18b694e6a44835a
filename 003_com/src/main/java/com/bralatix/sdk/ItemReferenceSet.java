/*
 * Declares read access to an item's references: a presence check, the reference types, and
 * reference iterators that are batched, limited, comment-only, filtered by entry type, or
 * unfiltered.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.List;

public interface ItemReferenceSet {

  /**
   * @return true if there is at least one reference
   */
  boolean hasReferences();

  List<? extends ReferenceType> getTypes();

  ReferenceIterator getReferences(int batchSize, int limit);

  ReferenceIterator getCommentReferences(int batchSize);
  
  ReferenceIterator getReferences(String entryTypeName, int batchSize);

  ReferenceIterator getAllReferences();

}
