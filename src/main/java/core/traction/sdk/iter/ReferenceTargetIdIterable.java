package core.traction.sdk.iter;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;

import java.util.Iterator;

/**
 * Yields the target ids of the given references in array order, and remembers which reference gave
 * the latest id.
 */
public final class ReferenceTargetIdIterable implements Iterable<TractionId> {
	// instance data
	private final Reference[] references;
	private Reference lastReference;
	private int next;

	// constructors
	public ReferenceTargetIdIterable(Reference[] references) {
		this.references = references;
	}
	
	// methods
	@Override
	public final Iterator<TractionId> iterator() {
		// all returned iterators share this object's position; each call restarts it
		next = 0;
		lastReference = null;
		// Past the end, next() returns null instead of throwing NoSuchElementException.
		return new Iterator<TractionId>() {
			@Override
			public final boolean hasNext() {
				return next < references.length;
			}

			@Override
			public final TractionId next() {
				if (hasNext()) {
					lastReference = references[next];
					next++;
					return lastReference.getTractionId();
				} else
					return null;
			}
		
			@Override
			public final void remove() {
				throw new UnsupportedOperationException();
			}
			
		};
	}

	// gets the reference whose target id was returned last
	public final Reference getLastReference() {
		// Null before any id has been returned and right after iterator() is called.
		return lastReference;
	}

}
