/*
 * Lists the entries linked to the current entry through two kinds of reference: followsupon links
 * in either direction and outgoing targets links. getRelatedEntryIterator builds a separate
 * sub-request for each lookup and joins the two resulting iterators into one. It then wraps the
 * joined iterator through the journal with the original local request. Subclasses can override
 * getIterators or either lookup method to change the sources.
 */
package com.bralatix.qm.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.ConcatenatedEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.SimpleCustomEntryRelatedEntries;

import java.util.Arrays;

public class QMTaskFollowUpEntries extends SimpleCustomEntryRelatedEntries {

  public QMTaskFollowUpEntries(Configuration config) {
    super(config);
  }
  
  @Override
  protected final EntryIterator getRelatedEntryIterator(Scope scope, Entry currentEntry, CJournalRequest localJreq) {
    
    // Joins the followsupon results and the targets results, in that order, into one iterator.
    final EntryIterator composite = ConcatenatedEntryIterator.getSimplifiedEntryIterator
        (getIterators(scope, currentEntry, localJreq));
    
    return scope.getContext().getJournal().wrapEntryIterator(composite, localJreq);
  }
  
  protected final CJournalRequest createJournalRequestForSubRequest(Scope scope, CJournalRequest localJreq) {
    final JournalRequest jrequest = localJreq.copy();
    
    // When chunking is in use, each sub-request is changed to a non-chunked request that keeps
    // localJreq's minimum result count.
    if (useChunking(scope)) {
      QueryBuilder.modifyJournalRequestForNoChunking(jrequest, localJreq.getMinResults(), -1);
    }
    
    return jrequest;
  }
  
  protected Iterable<? extends EntryIterator> getIterators(Scope scope, Entry currentEntry, CJournalRequest localJreq) {
    // createJournalRequestForSubRequest is called once per lookup, so each iterator gets its own
    // request object.
    return Arrays.asList(getConnectedByFollowsUpOn(currentEntry, createJournalRequestForSubRequest(scope, localJreq)),
        getConnectedByTargets(currentEntry, createJournalRequestForSubRequest(scope, localJreq)));
  }
  
  protected EntryIterator getConnectedByFollowsUpOn(Entry currentEntry, CJournalRequest jrequest) {
    // Both directions are followed, so the result includes entries that follow up on this one and
    // entries that this one follows up on.
    return currentEntry.getReferences().getReferences("followsupon", Reference.DIRECTION_BOTH).toEntryIterator(jrequest);
  }

  protected EntryIterator getConnectedByTargets(Entry currentEntry, CJournalRequest jrequest) {
    // Only outgoing targets references are followed, unlike the two-way followsupon lookup.
    return currentEntry.getReferences().getReferences("targets", Reference.DIRECTION_OUTGOING).toEntryIterator(jrequest);
  }
}
