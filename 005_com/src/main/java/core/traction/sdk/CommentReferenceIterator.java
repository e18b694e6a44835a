/*
 * Wraps another ReferenceIterator and passes on every reference whose type code is not CUSTOM.
 * CUSTOM references pass only when their type verb is in the allowed set. It reads one element
 * ahead: findNext stores the next passing reference in next, or null once the source runs out. So
 * hasNext only tests for null, and next returns the stored element before moving on. Construction
 * and reset each refill this look-ahead.
 */
package core.traction.sdk;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.iter.AbstractReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.Set;

/**
 * Implements a ReferenceIterator that passes all non-custom references and
 * only those custom references whose type name is allowed.
 */
public class CommentReferenceIterator extends AbstractReferenceIterator {
    private ReferenceIterator iter = null;
    private Set<String> allowedCustomTypeNames = null;
    private Reference next = null;

    public CommentReferenceIterator(ReferenceIterator iter, Set<String> allowedCustomTypeNames) {
        this.iter = iter;
        this.allowedCustomTypeNames = allowedCustomTypeNames;
        findNext();
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Reference next() {
        // Once the source is exhausted, next is null, so null is returned.
        Reference ret = next;
        findNext();
        return ret;
    }

    @Override
    public Reference nextReference() {
        return next();
    }

    @Override
    public ReferenceIterator copy() {
        // The copy shares the same allowed-name set and starts from wherever the copied source
        // iterator stands.
        return new CommentReferenceIterator(iter.copy(), allowedCustomTypeNames);
    }

    private void findNext() {
        next = null;
        while (iter.hasNext()) {
            Reference cur = iter.next();
            // include all non-custom types;  we will only filter by allowed custom type names
            if (cur.getTypeCode() != ReferenceTypeCode.CUSTOM) {
                next = cur;
                return;
            }
            // The allowed set must be non-null once a CUSTOM reference turns up; an empty set
            // drops every custom reference.
            if (allowedCustomTypeNames.contains(cur.getType().getVerb())) {
                next = cur;
                return;
            }
        }
    }

    @Override
    public void reset() {
        // Resetting only the source would leave a stale look-ahead, so findNext refills it from
        // the start.
        iter.reset();
        findNext();
    }
}
