/*
 * Answers reference questions about one entry by running queries through XRefSet. Most lookups
 * build a new XRefSet on every call and wrap it in a ReferenceIterator_, sometimes adding a
 * parent-handling wrapper. The grid view is built from an XRefPanel on first request and then
 * kept. Two counters cache whether the entry has references and how many significant ones it has,
 * with -1 meaning not yet known. A missing entry surfaces as a TractionRuntimeException, except
 * for page name history, which logs a warning and returns null.
 */
package tsi.sdk;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceSet;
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

	/**
	 * Extra flags combined with the direction flags of every XRefSet query.
	 */
	private final int baseflags;
	
	/**
	 * Constructor method for ReferenceSet_.
	 */
	public ReferenceSet_(TsiDbJournalInfo journalInfo, Entry_ entry, JournalRequest_ jrequest, int baseflags) {
		this.journalInfo = journalInfo;
		this.baseflags = baseflags;
		this.entry = entry;
		this.jreq = jrequest;
	}


	/**
	 * Builds the grid on the first call and returns the same instance afterwards. hasReferences
	 * also checks this field so it can skip a second query.
	 */
	private final ReferenceGrid_ grid() {
		if (grid == null) {
			fillInGrid();
		}
		return grid;
	}
	
	private final void fillInGrid() {
		try {
			// Direction value 3 sets both bits 1 and 2, which getParents and getChildren pass one
			// at a time, so the grid covers both directions.
			XRefSet set = new XRefSet(entry.getTractionId().getFqid(), entry.getMsg(), 524287, 3 | baseflags, true, jreq);
		    XRefPanel panel = new XRefPanel(jreq, set);        
		    grid = new ReferenceGrid_(journalInfo, entry, panel, jreq);	
		} catch (EntryOutOfRangeException ee) {
			throw new TractionRuntimeException(ee);
		}
	}   

    /** 
     * @see com.bralatix.sdk.ReferenceSet#getReferences(int, int)
     */
	public final ReferenceIterator getReferences(int standardTypeMask, int direction) {
		ReferenceIterator_ ret = null;
		try {
			// The SDK mask is first translated into the database bit layout; a mask of -1 becomes
			// one with every database type bit set.
			XRefSet set = new XRefSet(entry.getTractionId().getFqid(), (entry) entry.getEntryInfo().getMsg(),
					ReferenceType_.convertTypeMask(standardTypeMask), 
					direction | baseflags, false, jreq);
			ReferenceType_ mainType = TsiDbReferenceType.fromStandardTypeConstant(standardTypeMask);											
			ret = new ReferenceIterator_(set, jreq);
			ret.setMainType(mainType);
			// When no main type is found, the plain iterator is returned. Only a parents type gets
			// the extra wrapper.
			if (mainType == null) {
				return ret;
			} else if (mainType.getCode() == ReferenceTypeCode.PARENTS) {
				return SdkParentReferenceIterator.create(entry, ret, jreq);
			}	else {
				return ret;
			}
		} catch (EntryOutOfRangeException ee) {
			throw new TractionRuntimeException(ee);
		}
	}

   
    /** 
     * @see com.bralatix.sdk.ReferenceSet#getReclassifications(int)
     */
	public final ReclassificationIterator getReclassifications(int direction) {
		// Mask 4 is the same value that getReclassification tests on a reference's type.
		return new ReclassificationIterator_(
				entry.getTractionId().getFqid(),
				getReferences(4, direction),
				jreq);
	}

    /** 
     * @see com.bralatix.sdk.ReferenceSet#getReclassification(com.bralatix.sdk.Reference)
     */
	public final Reclassification getReclassification(Reference reference) {
		if (reference.getType().getType() == 4) {
			return new Reclassification_((Reference_)reference, jreq);
		} else {
			return null;
		}
	}


    @Override
	public PageNameOperationIterator getPageNameOperations() {
		try {
			List<pagenamehistory> al = tsiDb.Meta.pn.getEntryHistory(entry.getTractionId().getFqid(), true);
	        // Outside draft preview mode the raw history is rewritten before conversion; in
	        // preview mode it is converted as stored.
	        if (!jreq.isDraftPreviewMode(entry.getTractionId().getProject(), null)) {
	    		al = Journal_.rewriteNameHistory(entry.getTractionId().getFqid(), al, jreq, true);
	        }
			return Journal_.pagenamehistory2opiter(journalInfo, al, jreq, false);
		} catch (EntryOutOfRangeException eoe) {
			Debug.logWarning(Debug.sdk, eoe, "Failed to load history for " + entry);
			return null;
		} catch (IOException ie) {
			Debug.logWarning(Debug.sdk, ie, "Failed to load history for " + entry);
			return null;
		}
	}

    
    /** 
     * @see com.bralatix.sdk.ReferenceSet#getAllReferences(int)
     */
	public final ReferenceIterator getAllReferences(int direction) {
		return getReferences(-1, direction);
	}

    
    /** 
     * @see com.bralatix.sdk.ReferenceSet#getAllSignificantReferences(int)
     */
	public final ReferenceIterator getAllSignificantReferences(int direction) {
		return getReferences(8681, direction);
	}


    /** 
     * @see com.bralatix.sdk.ReferenceSet#getEntriesEmailed()
     */
	public final ReferenceIterator getEntriesEmailed() {
		return getReferences(32, 2);
	}


    /**
     * @see com.bralatix.sdk.ReferenceSet#getCommentReferences(int)
     */
	@Override
	public ReferenceIterator getCommentReferences(int direction) {
		int mask = getCommentsBitmask();
		ReferenceIterator ri = getReferences(mask, direction);
		// An empty result is returned without wrapping. A non-empty one is also filtered by the
		// user's allowed custom type names when bit 1 is set in the comment mask.
		if (ri.hasNext()) {
			if ((mask & 1) != 0) {
				Set<String> allowedCustomTypeNames = jreq.ctx.user().getUserDataInterpreter().getCommentCustomReferenceTypes();
	        	ri = new CommentReferenceIterator(ri, allowedCustomTypeNames);
			}
		}
		return ri;
	}
	
	private final int getCommentsBitmask() {
		UserDataInterpreter userData = jreq.ctx.user().getUserDataInterpreter();
		int mask = userData.getCommentReferenceTypeBitmask();
		// Bit 0x80 is always added, whatever the user's settings hold.
		mask |= 0x80;
		return mask;
	}

	
    /** 
     * @see com.bralatix.sdk.ReferenceSet#getReferenceGrid()
     */
	public final ReferenceGrid getReferenceGrid() {
		return grid();
	}
	
	/**
	 * Cached answer for hasReferences: -1 means not yet computed, 0 means false and 1 means true.
	 */
	private int hasRefs_ = -1;
    /** 
     * @see com.bralatix.sdk.ReferenceSet#hasReferences()
     */
	public final boolean hasReferences() {
		if (hasRefs_ == -1) {
			// A grid that has already been built is reused; otherwise one query over all types in
			// both directions decides. The answer is computed only once, so references added later
			// are not reflected.
			if (grid != null) {
				hasRefs_ = grid.hasReferences() ? 1 : 0;
			} else {
				hasRefs_ = getAllReferences(3).hasNext() ? 1 : 0;
			}
		}
		return hasRefs_ == 1;
	}

    
    /** 
     * @see com.bralatix.sdk.ReferenceSet#hasReferences(int, int)
     */
	public final boolean hasReferences(int standardTypeMask, int direction) {
		// Not cached: each call runs a new query.
		return getReferences(standardTypeMask, direction).hasNext();
	}


	/**
	 * Number of significant references in both directions, or -1 until hasSignificantReferences
	 * first runs.
	 */
	private int numSigRefs_ = -1;

    
    /** 
     * @see com.bralatix.sdk.ReferenceSet#hasSignificantReferences()
     */
	public final boolean hasSignificantReferences() {
		if (numSigRefs_ == -1) {
			numSigRefs_ = getAllSignificantReferences(3).size();
		}
		return numSigRefs_ > 0;
	}


    
    /** 
     * @see com.bralatix.sdk.ReferenceSet#getSignificantReferencesCount()
     */
	public final int getSignificantReferencesCount() {
		// Called for its side effect of filling numSigRefs_ before that field is read.
		hasSignificantReferences(); // force calculation
		return numSigRefs_;
	}
	
    /** 
     * @see com.bralatix.sdk.ReferenceSet#getParents()
     */
	@Override
	public ReferenceIterator getParents() {
		// Uses the same mask as getChildren; only the direction differs, 1 here and 2 there.
		return getReferences(8192, 1);
	}
	
    /** 
     * @see com.bralatix.sdk.ReferenceSet#getChildren()
     */
	@Override
	public ReferenceIterator getChildren() {
		return getReferences(8192, 2);
	}

    @Override
        public ReferenceIterator getReferences(String verb, int direction) {
            ReferenceIterator iter = getAllReferences(direction);
            // An empty result returns the shared empty iterator instead of a filter over nothing.
            return iter.hasNext() ? new FilterByNameReferenceIterator(verb, iter) : ReferenceIterator.EMPTY_REFERENCE_ITERATOR;
        }
            
} // fim da classe ReferenceSet_
