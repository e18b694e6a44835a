package com.bralatix.sdk.edit;

import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.TractionId;

import java.util.SequencedSet;

/**
 * Mail reply entry.
 *
 */
public interface  MailReply
   extends NewMailEntry {
   
    /**
     * The entry ids to which we are replying.
     */
    public SequencedSet<? extends TractionId> getTargetIds();
       
    /**
     * The first entry to which we are replying.
     */
    public default TractionId getFirstTargetId() {
        SequencedSet<? extends TractionId> targets = getTargetIds();
        // Returns null for no targets, so callers must check; otherwise the first in set order.
        if (targets.isEmpty()) return null;
        else return targets.getFirst();
    }
   
    /**
     * The entry set to which we are replying.
     */
    public EntrySet getTargets();
               
}
