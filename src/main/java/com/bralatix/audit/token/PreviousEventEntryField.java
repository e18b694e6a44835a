/*
 * Entry field that exposes, as an associated entry set, the previous event that AuditUtil finds
 * for an event entry.
 */
package com.bralatix.audit.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.token.AssociatedEntryField;

public final
class PreviousEventEntryField extends AssociatedEntryField {

   public
   PreviousEventEntryField(Configuration config)
   {
      super(config);
   }


   @Override
   protected final
   EntrySet getAssociatedEntries(Entry eventEntry) {
      final Entry previousEvent = AuditUtil.getPreviousEvent(eventEntry);
      // With no previous event, an empty set is built on the given entry's journal request.
      // Otherwise the set uses the previous event's own request.
      if (previousEvent == null) {
         return SimpleEntrySet.createEmptyInstance(eventEntry.getJournalRequest());
      }
      return SimpleEntrySet.createInstance(previousEvent.getJournalRequest(),
                                           ImmutableSet.of(previousEvent));
   }

}
