/*
 * Related-entries tag that looks up the standard for the current entry through AuditUtil, using
 * the tag's local journal request. It exposes the result as an iterator of zero or one entries.
 */
package com.bralatix.audit.sdl.tag;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.SimpleCustomEntryRelatedEntries;

/**
 * Returns the standard associated to a finding
 */
public final
class FindingStandard extends SimpleCustomEntryRelatedEntries {

   public
   FindingStandard(Configuration config) {
      super(config);
   }


   @Override
   protected final
   EntryIterator getRelatedEntryIterator(Scope scope, Entry currentEntry, CJournalRequest localJreq) {
      // When no standard is found, the iterator is empty, so the tag yields no related entries
      // rather than a null.
      return CollectionEntryIterator.getSingletonOrEmptyInstance(AuditUtil.getStandardEntry(currentEntry, localJreq));
   }

}
