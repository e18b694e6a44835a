/*
 * Answers reference queries for one entry by building XRefSet queries against the journal, with
 * the constructor's base flags ORed into every direction. Each typed query builds a fresh XRefSet
 * and wraps the result in type-specific iterators. The grid view is built once, on first use, from
 * an XRefPanel covering all verbs in both directions. The yes/no and count checks keep their first
 * answer, so later changes to the entry do not show on this instance.
 */
package tsi.sdk;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.CommentReferenceIterator;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import tsi.AbstractGrammar;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbReferenceType;
import tsi.entry;
import tsi.pagenamehistory;
import tsi.tsiDb;
import tsi.view.XRefPanel;
import tsi.view.XRefSet;

public class ReferenceSet_ implements ReferenceSet {
    private final TsiDbJournalInfo journalInfo;
    private final JournalRequest_ jreq;
    private final Entry_ entry;
    private ReferenceGrid_ grid;
    private final int baseflags;

    public ReferenceSet_(TsiDbJournalInfo journalInfo, Entry_ entry, JournalRequest_ jrequest, int baseflags) {
        this.journalInfo = journalInfo;
        this.baseflags = baseflags;
        this.entry = entry;
        this.jreq = jrequest;
    }

    /**
     * The grid is built on first request and then reused for the life of this object; fillInGrid
     * either sets the field or throws.
     */
    private final ReferenceGrid_ grid() {
        if (grid == null) {
            fillInGrid();
        }
        return grid;
    }

    private final void fillInGrid() {
        try {
            // all reference types, both directions
            XRefSet set = new XRefSet(entry.getTractionId().getFqid(), entry.getMsg(), AbstractGrammar.VERB_BITMASK_ALL_VERBS, Reference.DIRECTION_BOTH | baseflags, true, jreq);
            XRefPanel panel = new XRefPanel(jreq, set);
            grid = new ReferenceGrid_(journalInfo, entry, panel, jreq);
        } catch (EntryOutOfRangeException e) {
            // The checked exception is rethrown unchecked, so the grid field stays null and the
            // next call tries again.
            throw new TractionRuntimeException(e);
        }
    }

    @Override
    public final ReferenceIterator getReferences(int standardTypeMask, int direction) {
        try {
            // The standard mask is turned into internal bits by convertTypeMask before the query;
            // for example, standard mask 5 becomes 50.
            XRefSet set = new XRefSet(entry.getTractionId().getFqid(), entry.getEntryInfo().getMsg(),
                    ReferenceType_.convertTypeMask(standardTypeMask), direction | baseflags, false, jreq);
            ReferenceType_ mainType = TsiDbReferenceType.fromStandardTypeConstant(standardTypeMask);
            ReferenceIterator_ ret = new ReferenceIterator_(set, jreq);
            ret.setMainType(mainType);
            // Only a query whose main type is PARENTS gets the SdkParentReferenceIterator
            // wrapping. mainType can be null, and then the plain iterator is returned.
            if (mainType != null && mainType.getCode() == ReferenceTypeCode.PARENTS) {
                return SdkParentReferenceIterator.create(entry, ret, jreq);
            }
            return ret;
        } catch (EntryOutOfRangeException e) {
            throw new TractionRuntimeException(e);
        }
    }

    @Override
    public final ReclassificationIterator getReclassifications(int direction) {
        return new ReclassificationIterator_(entry.getTractionId().getFqid(), getReferences(ReferenceType.RECLASSIFIES, direction), jreq);
    }

    @Override
    public final Reclassification getReclassification(Reference reference) {
        // Any other type yields null, so callers must check the result. The cast throws
        // ClassCastException for a Reference that is not a Reference_.
        if (reference.getType().getType() == 4) {
            return new Reclassification_((Reference_) reference, jreq);
        }
        return null;
    }

    @Override
    public PageNameOperationIterator getPageNameOperations() {
        try {
            List<pagenamehistory> al = tsiDb.Meta.pn.getEntryHistory(entry.getTractionId().getFqid(), true);
            // The name history is rewritten unless the request is in draft preview mode for the
            // entry's project.
            if (!jreq.isDraftPreviewMode(entry.getTractionId().getProject(), null)) {
                al = TsiDbJournal.rewriteNameHistory(entry.getTractionId().getFqid(), al, jreq, true);
            }
            return TsiDbJournal.pagenamehistory2opiter(journalInfo, al, jreq, false);
        } catch (EntryOutOfRangeException | IOException e) {
            Debug.logWarning(Debug.sdk, e, "Failed to load history for " + entry);
            return null;
        }
    }

    @Override
    public final ReferenceIterator getAllReferences(int direction) {
        return getReferences(ReferenceType.ALL_TYPES, direction);
    }

    @Override
    public final ReferenceIterator getAllSignificantReferences(int direction) {
        // 8681 is the sum of standard bits CUSTOM (1), REFERENCES (8), EMAILS (32), COMMENTS (64),
        // TRACKBACKS (128), PINGS (256) and PARENTS (8192).
        return getReferences(ReferenceType.SIGNIFICANT_TYPES, direction);
    }

    @Override
    public final ReferenceIterator getEntriesEmailed() {
        return getReferences(ReferenceType.EMAILS, Reference.DIRECTION_OUTGOING);
    }

    @Override
    public ReferenceIterator getCommentReferences(int direction) {
        int mask = getCommentsBitmask();
        ReferenceIterator ri = getReferences(mask, direction);
        // When bit 1 is in the mask, a non-empty result is wrapped in CommentReferenceIterator
        // using the user's allowed comment custom type names; an empty result is returned as it
        // is.
        if (ri.hasNext() && (mask & 1) != 0) {
            Set<String> allowedCustomTypeNames = jreq.ctx.user().getUserDataInterpreter().getCommentCustomReferenceTypes();
            ri = new CommentReferenceIterator(ri, allowedCustomTypeNames);
        }
        return ri;
    }

    private final int getCommentsBitmask() {
        UserDataInterpreter userData = jreq.ctx.user().getUserDataInterpreter();
        int mask = userData.getCommentReferenceTypeBitmask();
        // Bit 0x80 is set whatever the user's stored bitmask holds, so the returned mask is never
        // zero.
        mask |= 0x80;
        return mask;
    }

    @Override
    public final ReferenceGrid getReferenceGrid() {
        return grid();
    }

    /**
     * Three-state cache: -1 means not yet computed, 1 means references exist, 0 means none.
     */
    private int hasRefs_ = -1;

    @Override
    public final boolean hasReferences() {
        if (hasRefs_ == -1) {
            // If the grid already exists, its flag is reused and no new query runs. Otherwise one
            // query over all types in both directions is made, and only its first element is
            // checked. The answer is kept even if the grid is built later.
            if (grid != null) {
                hasRefs_ = grid.hasReferences() ? 1 : 0;
            } else {
                hasRefs_ = getAllReferences(Reference.DIRECTION_BOTH).hasNext() ? 1 : 0;
            }
        }
        return hasRefs_ == 1;
    }

    @Override
    public final boolean hasReferences(int standardTypeMask, int direction) {
        return getReferences(standardTypeMask, direction).hasNext();
    }

    /**
     * Count of significant references in both directions; -1 means not yet computed.
     */
    private int numSigRefs_ = -1;

    @Override
    public final boolean hasSignificantReferences() {
        if (numSigRefs_ == -1) {
            // Computed once from the iterator's size, so this method and
            // getSignificantReferencesCount share a single query.
            numSigRefs_ = getAllSignificantReferences(Reference.DIRECTION_BOTH).size();
        }
        return numSigRefs_ > 0;
    }

    @Override
    public final int getSignificantReferencesCount() {
        hasSignificantReferences(); // make sure count is initialized
        return numSigRefs_;
    }

    @Override
    public ReferenceIterator getParents() {
        // Parents are the incoming side of PARENTS and children the outgoing side; both go through
        // the parent wrapping in getReferences.
        return getReferences(ReferenceType.PARENTS, Reference.DIRECTION_INCOMING);
    }

    @Override
    public ReferenceIterator getChildren() {
        return getReferences(ReferenceType.PARENTS, Reference.DIRECTION_OUTGOING);
    }

    @Override
    public ReferenceIterator getReferences(String verb, int direction) {
        ReferenceIterator iter = getAllReferences(direction);
        if (iter.hasNext()) {
            // The name filter runs over every type in the requested direction, so each call
            // queries all types.
            return new FilterByNameReferenceIterator(verb, iter);
        }
        return ReferenceIterator.EMPTY_REFERENCE_ITERATOR; // No need to wrap empty collection
    }

}
