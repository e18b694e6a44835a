/*
 * Builds an SDK view of a cross-reference panel: it copies the panel's column dates, maps each
 * panel verb to a reference type and turns the panel's XRef grid into Reference_ objects indexed
 * [column][row]. It also records the center column and whether any reference exists. Callers then
 * read references through iterators. getReferencesFast walks one row and may wrap that walk for
 * reclassification or parent types, while getReferences(mask, direction) scans every cell.
 */
package tsi.sdk;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import tsi.admin.TsiDbJournalInfo;
import tsi.view.XRef;
import tsi.view.XRefPanel;
import tsi.view.XRefVerb;

public class ReferenceGrid_ implements ReferenceGrid {
	private final TsiDbJournalInfo journalInfo;
	private final JournalRequest_ jreq;
	private final Entry_ entry;
	public Reference_[][] grid = null;
	public ReferenceType_[] types = null;
	private Date[] dates_;
	/**
	 * Stays 0 when no cell is marked as the center; if several cells are marked, the last one
	 * scanned wins.
	 */
	private int center_ = 0;
	private long centerfqid_ = 0;
	private boolean hasRefs_ = false;
	   
	/**
	 * Fills in the arrays for types and dates, then builds a grid of
	 * Reference_ objects from the panel's grid.
	 */
	public ReferenceGrid_(TsiDbJournalInfo journalInfo, Entry_ entry, XRefPanel panel, JournalRequest_ jreq) {
		this.journalInfo = journalInfo;
		this.entry = entry;
		this.jreq = jreq;
		init(panel);
	}
	
	private void init(XRefPanel panel) {
		centerfqid_ = panel.center;

	    Vector<Date> pdates = panel.columnDateObjects;
		if (pdates == null) {
			dates_ = new Date[0];
		} else {
	    	dates_ = new Date[pdates.size()];
	    	pdates.copyInto(dates_);
		}
		
		// A null verb list gives an empty types array, so every typeIndex later falls outside the
		// range check in getReferencesFast.
		ArrayList<XRefVerb> verbs2 = (panel.verbs != null) ? panel.verbs.data() : null;
		if (verbs2 == null) {
			types = new ReferenceType_[0];
		} else {
			int sz = verbs2.size();
			types = new ReferenceType_[sz];
			for (int j = 0; j < sz; j++) {
				types[j] = journalInfo.atoms().getReferenceType(verbs2.get(j));
			}
		}
	    
		// Row j of the grid takes its reference type from types[j], so the verb list and the grid
		// rows share one order.
		XRef[][] oldgrid = panel.grid;
        if (oldgrid == null || oldgrid.length == 0) {
        	grid = new Reference_[0][0];
        } else {
	        int xsz = oldgrid.length;
	        // The row count comes from the first column alone, so every column is read as if it
	        // had that many rows.
	        int ysz = oldgrid[0].length;
	        grid = new Reference_[xsz][ysz];
	        for (int j = 0; j < ysz; j++) {
	        	for (int i = 0; i < xsz; i++) {
	        	    XRef cur = oldgrid[i][j];
					if (cur == null) {
						grid[i][j] = null;
					} else if (cur.type() == 1) {	// marks the center column
		    	        // The center cell is stored as null, so no iterator ever returns it.
		    	        grid[i][j] = null;
		    	        center_ = i;
					} else {
						grid[i][j] = new Reference_(cur, types[j], jreq);
						hasRefs_ = true;
					}
	        	}
	        }
        }        
	}

 
    
    /** 
     * @see com.bralatix.sdk.ReferenceGrid#getReferencesFast(int, int)
     */
	public final ReferenceIterator getReferencesFast(int typeIndex, int direction) {
		ReferenceGridRowIterator_ candidate = 
			new ReferenceGridRowIterator_(getReferences(), typeIndex, direction);
		ReferenceIterator ret = candidate;
		// An index outside the range, such as -1 from getTypeIndex, returns the plain row iterator
		// with no main type and no wrapping; a row of -1 yields no references.
		if (typeIndex >= 0 && typeIndex < types.length) {
			
			// Record the row's reference type on the iterator.
			candidate.setMainType(types[typeIndex]);
			
			// Only one wrapper is applied, chosen by the row type's code; every other code returns
			// the row iterator unchanged.
			if (types[typeIndex].getCode() == ReferenceTypeCode.RECLASSIFIES) {
				ret = new ReclassificationIterator_(centerfqid_, ret, jreq);
			} else if (types[typeIndex].getCode() == ReferenceTypeCode.PARENTS) {
				ret = SdkParentReferenceIterator.create(entry, ret, jreq);
			}
		}
		return ret;
	}
    
    /** 
     * @see com.bralatix.sdk.ReferenceGrid#getReferences(int, int)
     */
	public final ReferenceIterator getReferences(int referenceTypeMask, int direction) {
		return new ReferenceGridIterator_(getReferences(), referenceTypeMask, direction);
	}

    
    /** 
     * @see com.bralatix.sdk.ReferenceGrid#getReferences(com.bralatix.sdk.ReferenceType, int)
     */
	public final ReferenceIterator getReferences(ReferenceType type, int direction) {
		// A type not found by getTypeIndex gives -1, so the result is an empty iterator.
		return getReferencesFast(getTypeIndex(type), direction);
	}
	
	/**
	 * Matches first by equals (same unique id), then, for a type with a verb, by verb text;
	 * returns -1 if neither matches.
	 */
	private int getTypeIndex(ReferenceType type) {
        int i = 0;
		for (i = 0; i < types.length; i++) {
			if (types[i].equals(type)) {
				return i;
			}
		}
		// The verb fallback matches a type whose unique id differs from every entry but whose verb
		// text equals one of them.
		if (type.getVerb() != null) {
			String verb = type.getVerb();
			for (i = 0; i < types.length; i++) {
				if (verb.equals(types[i].getVerb())) {
					return i;
				}
			}
		}		
		return -1;
	}
	
    /** 
     * @see com.bralatix.sdk.ReferenceGrid#getDates()
     */
	public final Date[] getDates() {
		return dates_;
	}
	
    /** 
     * @see com.bralatix.sdk.ReferenceGrid#getTypes()
     */
	public final ReferenceType[] getTypes() {
		return types;
	}
	
    /** 
     * @see com.bralatix.sdk.ReferenceGrid#getReferences()
     */
	public final Reference[][] getReferences() {
		return grid;
	}

    /** 
     * @see com.bralatix.sdk.ReferenceGrid#getCenterColumnIndex()
     */
	public final int getCenterColumnIndex() {
		return center_;
	}

    /**
	 * @return true if the grid contains any references
	 */
	public final boolean hasReferences() {
		// True only if at least one cell held an XRef that was not the center marker.
		return hasRefs_;
	}
} // fim da classe ReferenceGrid_
