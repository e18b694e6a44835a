package tsi.sdk;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.util.FqidPredicate;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbReferenceType;
import tsi.view.XRef;
import tsi.view.XRefSet;
import tsi.view.XRefVector;

/**
 * Support for filtered comment references.
 */
public final class TsiDbCommentReferences {
    
    /**
     * Holds the request context used to load xref sets, plus the type mask and filters applied
     * when walking comment links in both directions.
     */
    private final JournalRequest_ jreq;
    /**
     * This is the mask already converted by ReferenceType_.convertTypeMask. It is passed to every
     * XRefSet load.
     */
    private final int commentRefMask;
    private final FqidPredicate baseFqidFilter;
    private final Predicate<? super XRef> outgoingCommentXRefFilter;
    private final Predicate<? super XRef> incomingCommentXRefFilter;
    
    /**
     * Adapts an fqid filter to xrefs by testing the referenced entry's fqid.
     */
    private static final class XRefFqidPredicate implements Predicate<XRef> {
        private final FqidPredicate fqidFilter;

        private XRefFqidPredicate(FqidPredicate fqidFilter) {
            this.fqidFilter = fqidFilter;
        }

        @Override
        public final String toString() {
            return "XRef:{"+this.fqidFilter+"}";
        }

        @Override
        public final boolean test(XRef xref) {
            return this.fqidFilter.test(xref.getFqid());
        }
    }
    
    private static final class CustomCommentTypesFilter implements Predicate<XRef> {
        private final TsiDbJournalInfo journalInfo;
        private final Set<String> customCommentTypes;

        private CustomCommentTypesFilter(TsiDbJournalInfo journalInfo, Set<String> customCommentTypes) {
            this.journalInfo = journalInfo;
            this.customCommentTypes = customCommentTypes;

        }

        @Override
        public final String toString() {
            return "include custom reference types {"+StringUtil.join(customCommentTypes, ',')+"}";
        }

        @Override
        public final boolean test(XRef xref) {
            int vn = xref.verb();
            // A negative verb id is let through without a lookup, so such xrefs always pass this
            // filter.
            if (vn < 0) return true;

            // Get the verb definition associated with this
            // particular cross-reference.
            TsiDbReferenceType rt = getStandardReferenceType(vn);
            // Matches on the verb string of the reference type, so the configured names must equal
            // getVerb() exactly.
            if (this.customCommentTypes.contains(rt.getVerb())) return true;

            return false;
        }
        
        private final TsiDbReferenceType getStandardReferenceType(int verbId) {
            return this.journalInfo.atoms().getReferenceType(verbId);
        }
    }
    
    /**
     * Constructs an instance using the input request to set up the standard and
     * custom comment filters.
     * 
     * @param journalInfo the tsiDb information for the request
     * @param jreq the journal request
     * @param baseFqidFilter the comment candidate fqid filter to
     *                       use to filter the derived
     *                       cross-reference vector entries
     * @return an instance properly configured to filter comment references
     */
    public static final TsiDbCommentReferences createInstance(
            TsiDbJournalInfo journalInfo, 
            JournalRequest_ jreq, 
            FqidPredicate baseFqidFilter) {
        // Gather xref settings for current user.
        UserDataInterpreter userData = jreq.ctx.user().getUserDataInterpreter();
        // The per-user bitmask decides which reference types count as comment links. It is read
        // from the user in the request context, so results vary by user.
        int unconvertedCommentRefMask = userData.getCommentReferenceTypeBitmask();
        // This bit is always forced on, whatever the user setting, before conversion.
        unconvertedCommentRefMask |= 0x80;
        
        // Init the base xref transform/filter to accomplish the base fqid filter.
        Predicate<XRef> baseXrefFilter = new XRefFqidPredicate(baseFqidFilter);
        
        // Init the extra filter for custom reference types.
        final CustomCommentTypesFilter customCommentTypesFilter;
        // The custom-types filter exists only when the lowest bit of the user mask is set.
        // Otherwise it stays null, and getXRefs treats a null filter as no filtering.
        if ((unconvertedCommentRefMask & 1) != 0) {
            customCommentTypesFilter = new CustomCommentTypesFilter(
                journalInfo, 
                userData.getCommentCustomReferenceTypes()
            );
        } else {
            customCommentTypesFilter = null;
        }

        // Ensure we are only using the internal comment reference types.
        int commentRefMask = ReferenceType_.convertTypeMask(unconvertedCommentRefMask);
        
        // Outgoing (parent) links get only the custom-types filter, because getCommentParent
        // applies the base filter itself so it can tell filtered parents from missing ones.
        // Incoming links get both combined.
        return new TsiDbCommentReferences(
            jreq,
            commentRefMask,
            baseFqidFilter, 
            customCommentTypesFilter, 
            PredicatesUtil.and(baseXrefFilter, customCommentTypesFilter)
        );
    }
    
    private TsiDbCommentReferences(
            JournalRequest_ jreq,
            int commentRefMask,
            FqidPredicate baseFqidFilter,
            Predicate<? super XRef> outgoingCommentXRefFilter,
            Predicate<? super XRef> incomingCommentXRefFilter) {
        this.jreq = jreq;
        this.commentRefMask = commentRefMask;
        this.baseFqidFilter = baseFqidFilter;
        this.outgoingCommentXRefFilter = outgoingCommentXRefFilter;
        this.incomingCommentXRefFilter = incomingCommentXRefFilter;
    }
    
    /**
     * @param fqid the comment entry fqid whose incoming comment
     *             reference xrefs should be returned
     * @return the comment entry's (or entries') incoming comment
     *         reference xrefs filtered according to the configured
     *         filters
     */
    public final Iterator<XRef> getIncomingCommentReferences(long fqid) {
        // Direction 1 loads incoming references. A load failure yields an empty iterator, not an
        // exception.
        return getXRefs(getXRefVector(fqid, 1), incomingCommentXRefFilter);
    }
    
    /**
     * @param fqid the comment entry fqid whose thread root fqid should
     *             be returned
     * @return the comment entry's thread root fqid ({@code >=} -1, -1
     *         means couldn't derive a thread root and cannot be included)
     *         according to the configured filters or the comment entry
     *         fqid if it is the thread root
     */
    public final long getThreadRoot(long fqid) {
        // Walks up one parent at a time. Each step takes the first parent that passes the base
        // filter.
        long curFqid = fqid;
        Set<Long> seen = new HashSet<>();
        long parentFqid = getCommentParent(curFqid);
        while (parentFqid >= 0) {
            // Keep walking the comment hierarchy, making sure we 
            // aren't running in circles.
            if (seen.add(curFqid)) {
                curFqid = parentFqid;
                parentFqid = getCommentParent(curFqid);
            } else {
                // Cycle detected; return our best guess.
                return curFqid;
            }
        }
        // -2 means some ancestor had only filtered-out parents, so the chain is reported as -1
        // (not includable). -1 means the top was reached cleanly, and curFqid is the root.
        return (parentFqid == -2) ? -1 : curFqid;
    }
    
    /**
     * @param fqid the comment entry whose parent fqid should
     *             be returned
     * @return the input fqid's parent, if any, {@code >=} 0 after
     *         passing all filter tests, -1 if none, and -2 if
     *         found a parent but it was filtered out
     */
    private final long getCommentParent(long fqid) {
        
        // Load the outgoing comment references while tracking whether
        // we see any potential parents.
        Iterator<XRef> iter = getXRefs(getXRefVector(fqid, 2), outgoingCommentXRefFilter);
        // Tracks whether a parent existed but was hidden, so that "no parent" (-1) can be told
        // apart from "parent filtered" (-2).
        boolean foundInvisible = false;
        while (iter.hasNext()) {
            long parentFqid = iter.next().getFqid();
            if (baseFqidFilter.test(parentFqid)) {
                // The first visible parent wins. Order follows the xref vector, so with several
                // parents only one is ever followed.
                return parentFqid;
            } else {
                foundInvisible = true;
            }
        }
        
        // INDETERMINATE if we got to this point but at least one
        // candidate was INVISIBLE; otherwise, no parent!
        return foundInvisible ? -2 : -1;
    }
    
    /**
     * @param fqid the fqid for which to load cross-reference vectors
     * @param direction the direction for the desired relationships
     *                  (1 for incoming, 2 for outgoing)
     * @return the references of the xref set in the input direction,
     *         or {@code null} if they could not be loaded
     */
    private final XRefVector getXRefVector(long fqid, int direction) {
        XRefSet xrs;
        try {
            // Direction 2 is outgoing and 1 is incoming. The type mask restricts loading to
            // comment reference types.
            xrs = new XRefSet(fqid, null, commentRefMask, direction, false, jreq);
        } catch (EntryOutOfRangeException e) {
            // An out-of-range entry is logged and treated as having no references, so a thread
            // walk continues instead of failing.
            Debug.logError(e, "Failed to load cross-references for "+fqid);
            return null;
        }
        return xrs.getReferences();
    }
    
    /**
     * @param xrv the xref vector from which to get an xref iterator 
     * @param xrefFilter the filter predicate to apply to the xrefs in the input xref vector
     * @return the best iterator available for the input vector
     */
    private final Iterator<XRef> getXRefs(XRefVector xrv, Predicate<? super XRef> xrefFilter) {
        // Null and empty vectors both produce an empty iterator. A null filter returns the raw
        // iterator, and otherwise the iterator filters lazily.
        return (xrv == null || xrv.size() == 0)
            ? Collections.emptyIterator()
            : (xrefFilter == null) 
                ? xrv.javaIterator()
                : Iterators.filter(xrv.javaIterator(), xrefFilter::test);
    }
}
