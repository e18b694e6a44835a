/*
 * Walks a vector of cross-references from a query and wraps each one in a new Reference_ as it is
 * handed out. The size is fixed when the iterator is built, and a null vector gives an empty
 * iterator. Both reset and copy start again from the first element.
 */
package tsi.sdk;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.AbstractReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import tsi.view.XRef;
import tsi.view.XRefSet;
import tsi.view.XRefVector;

public class ReferenceIterator_ extends AbstractReferenceIterator {
	private final XRefVector xrefs_;
	private final JournalRequest_ jreq_;
	private int nextIndex_ = 0;
	private int size_ = 0;
	

    /**
     * Constructor method for ReferenceIterator_.
     */
    public ReferenceIterator_(XRefSet	set, JournalRequest_ jreq) {
    	this(set.getReferences(), jreq);
    }

    private ReferenceIterator_(XRefVector xrefs, JournalRequest_ jreq) {
		xrefs_   = xrefs;
		size_    = (xrefs != null) ? xrefs.size(): 0;
		jreq_    = jreq;
    }

    /**
     * @see com.bralatix.sdk.iter.ReferenceIterator#hasNext()
     */
	public boolean hasNext() {
		return (nextIndex_ < size_);
	}
    
    /**
     * @see com.bralatix.sdk.iter.ReferenceIterator#nextReference()
     */
	public Reference nextReference() {
		Reference ret = null;
		if (hasNext()) {
			// Each call builds a fresh Reference_. Past the end it returns null instead of
			// throwing.
			XRef cur = xrefs_.elementAt(nextIndex_++);
			ret = new Reference_(cur, jreq_);
		}
		return ret;
	}
    
    /**
     * @see com.bralatix.sdk.iter.ReferenceIterator#copy()
     */
	public ReferenceIterator copy() {
		// The copy shares the same vector but starts at index 0, not at this iterator's current
		// position.
		return new ReferenceIterator_(xrefs_, jreq_);
	}

	/**
	 * @see com.bralatix.sdk.iter.ReferenceIterator#reset()
	 */
	public void reset() {
		nextIndex_ = 0;
	}
	
	/**
	 * @see com.bralatix.sdk.iter.ReferenceIterator#size()
	 */
	public int size() {
		return size_;
	}

} // fim da classe ReferenceIterator_
