package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.log.Debug;

import java.util.HashSet;
import java.util.Set;

/**
 * represents the root of a reference chain - the final entry reached by following references from an entry
 * until no further unvisited reference is found.
 */
public abstract class ReferenceChainRootEntryField extends AssociatedEntryField {

    /**
     * create a reference chain root entry field
     * 
     * @param config configuration instance
     */
    public ReferenceChainRootEntryField(Configuration config) {
        super(config);
    }

    @Override
    protected final EntrySet getAssociatedEntries(Entry entry) {
        // the associated entries are the chain root alone, or none if there is no root.
        CJournalRequest jrequest = getUseJournalRequest(entry);
        // The same journal request is used for the walk and the returned set, so both see entries
        // the same way.
        Entry root = getReferenceChainRootEntry(entry, jrequest);
        if (root == null) {
            // An empty set rather than null, so callers always get an EntrySet.
            return SimpleEntrySet.createEmptyInstance(jrequest);
        } else {
            return SimpleEntrySet.createInstance(jrequest, ImmutableSet.of(root));
        }
    }

    /**
     * get the reference chain root for the given entry.
     * 
     * @param entry entry
     * 
     * @param jrequest journal request instance
     * 
     * @return reference chain root, or <code>null</code> if the entry has no references to follow
     */
    public final Entry getReferenceChainRootEntry(Entry entry, CJournalRequest jrequest) {

        // keep track of visited ids.
        Set<TractionId> seen = new HashSet<TractionId>();
        // The starting entry is marked seen first, so a reference pointing straight back to it
        // ends the walk at once and it is never returned as its own root.
        seen.add(entry.getTractionId());

        Entry ret = null;
        int depth = 0;
        ReferenceIterator iter = getReferences(entry, depth);
        while (iter.hasNext()) {
            // Only the first reference at each level is followed; removeItem() drops any item part
            // of the id, so references to different items of one entry count as the same visit.
            TractionId first = iter.next().getTractionId().removeItem();

            // stop if we've already visited this one
            if (seen.contains(first)) {
                break;
            }
            seen.add(first);

            // increment the depth on each level
            depth++;

            // jump to the next one.
            ReferenceIterator iter2;
            try {
                // If loading fails, ret keeps whatever the previous step assigned (null on the
                // first step), and the empty iterator ends the loop, so the root is the last entry
                // loaded successfully.
                ret = entry.getContext().getJournal().getEntry(first, jrequest);
                iter2 = getReferences(ret, depth);
            } catch (Exception e) {
                Debug.logWarning(Debug.render, e, "Can't load related entry " + first);
                iter2 = ReferenceIterator.EMPTY_REFERENCE_ITERATOR;
            }

            iter = iter2;
        }

        // Null only when the starting entry yields no unvisited reference, or when the very first
        // load fails.
        return ret;
    }

    /**
     * default implementation to return a journal request instance suitable for use for associated entries. Default
     * implementation copies the entry's journal request, turns search off, and sets volume to 'n'.
     * 
     * @param entry entry whose journal request is copied
     * 
     * @return journal request instance to use for chain searches
     */
    protected CJournalRequest getUseJournalRequest(Entry entry) {
        // The entry's own request is copied so turning search off and changing the volume does not
        // alter the request the entry keeps using.
        JournalRequest jrequest = entry.getJournalRequest().copy();
        jrequest.setSearchActive(false);
        jrequest.setVolume('n');
        return jrequest;
    }

    /**
     * get the references for the indicated <code>entry</code> and current <code>depth</code>.
     * 
     * @param entry entry instance
     * 
     * @param depth depth in chain
     * 
     * @return references
     */
    protected abstract ReferenceIterator getReferences(Entry entry, int depth);
}
