/*
 * Entry field that exposes, as an associated entry set, the standard that AuditUtil finds for an
 * entry. The set holds zero or one entries.
 */
package com.bralatix.audit.token;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.token.AssociatedEntryField;

/**
 * Exposes the standard entry associated with the current entry
 */
public final
class AuditEntryStandardEntryField extends AssociatedEntryField {

   public
   AuditEntryStandardEntryField(Configuration config)
   {
      super(config);
   }


   @Override
   protected final
   EntrySet getAssociatedEntries(Entry audit) {
      // The same clean request is used both for the lookup and as the journal request of the
      // returned set, so the set and its iterator share one request.
      final CJournalRequest jrequest = audit.getContext().createCleanJournalRequest();
      final Entry standardEntry = AuditUtil.getStandardEntry(audit, jrequest);
      // A null standard gives an empty set rather than a null result.
      return SimpleEntrySet.createInstance(jrequest,
                                           CollectionEntryIterator.getSingletonOrEmptyInstance(standardEntry,
                                                                                               jrequest));
   }

}
