/*
 * Walks the XRef list of an XRefSet in order and wraps each element in a new Reference_ bound to
 * the same request. The element count is fixed at construction, and both copy and reset start
 * again from the first element.
 */
package tsi.sdk;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.AbstractReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.NoSuchElementException;

import tsi.view.XRefSet;
import tsi.view.XRefVector;

public class ReferenceIterator_ extends AbstractReferenceIterator {
    private final XRefVector xrefs_;
    private final JournalRequest_ jreq_;
    private int nextIndex_ = 0;
    private int size_ = 0;

    public ReferenceIterator_(XRefSet set, JournalRequest_ jreq) {
        this(set.getReferences(), jreq);
    }

    private ReferenceIterator_(XRefVector xrefs, JournalRequest_ jreq) {
        this.xrefs_ = xrefs;
        // A null list gives size zero, so hasNext is false at once and elementAt is never reached.
        this.size_ = xrefs != null ? xrefs.size() : 0;
        this.jreq_ = jreq;
    }

    @Override
    public boolean hasNext() {
        return nextIndex_ < size_;
    }

    @Override
    public Reference next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Reference_(xrefs_.elementAt(nextIndex_++), jreq_);
    }

    @Override
    public ReferenceIterator copy() {
        return new ReferenceIterator_(xrefs_, jreq_);
    }

    @Override
    public void reset() {
        nextIndex_ = 0;
    }

    @Override
    public int size() {
        return size_;
    }
}
