/*
 * Filters a reference iterator, passing every non-custom reference and only those custom
 * references whose type verb is in the allowed set. It looks one match ahead, so the next match is
 * found at construction, after each next() and after reset().
 */
package core.traction.sdk;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.iter.AbstractReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.Set;

public class CommentReferenceIterator extends AbstractReferenceIterator {

	// Filtered from this iterator
	private final ReferenceIterator iter;
	private final Set<String> allowedCustomTypeNames;

	// Next filtered reference
	private Reference next;
	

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
		// Once no match remains, this returns null instead of throwing, because next is already
		// null.
		Reference ret = next;
		findNext();
		return ret;
	}

	@Override
	public ReferenceIterator copy() {
		return new CommentReferenceIterator(iter.copy(), allowedCustomTypeNames);
	}

	private void findNext() {
		next = null;
		while (iter.hasNext()) {
			Reference cur = iter.next();
			if (cur.getTypeCode() != ReferenceTypeCode.CUSTOM) {
				next = cur;
				break;
			}
			if (allowedCustomTypeNames.contains(cur.getType().getVerb())) {
				next = cur;
				break;
			}
		}
	}

	@Override
	public void reset() {
		iter.reset();
		findNext();
	}
}
