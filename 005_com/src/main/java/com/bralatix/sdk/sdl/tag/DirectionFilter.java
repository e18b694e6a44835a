package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.FilteringTractionIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.function.Predicate;

/**
 * A filter for a reference iterator, based on the direction bits
 * of each reference.
 */
class DirectionFilter extends ReferenceIterator implements Predicate<Reference> {

    // the iterator filter
    private FilteringTractionIterator<Reference> iter = null;
    
    // the desired direction
    private int direction = -1;
    
    /**
     * Creates a filtering iterator with the specified direction
     */
    public DirectionFilter(ReferenceIterator iter, int direction) {
        // The direction must be set before the filtering iterator is built, because that iterator
        // calls test on this object.
        this.direction = direction;
        this.iter = new FilteringTractionIterator<Reference>(iter, this);
    }
    
    /**
     * Tests the direction of the reference against the direction
     * set on this iterator.
     * @param r the Reference to test
     * @return true if the reference shares no direction bits with this filter, false otherwise
     */
    public boolean test(Reference r) {
        // A reference passes only when it shares no bits with the configured direction, so a
        // filter direction of 0 passes every reference.
        return (r.getDirection() & this.direction) == 0;
    }

    /**
     * Returns true until there are no more References within the underlying
     * filtered iterator.
     */
    public final boolean hasNext() {
        return iter.hasNext();
    }

    /**
     * Returns the next Reference from the underlying filtered iterator.
     */
    public final Reference next() {
        return iter.next();
    }

    /**
     * Alias for next().
     */
    public final Reference nextReference() {
        // The cast is redundant since next already returns a Reference.
        return (Reference) next();
    }
    
    /**
     * Resets the underlying iterator so that it will repeat the stored sequence
     * from the beginning.
     */
    public void reset() {
        // Resetting the filtered iterator replays the sequence with the same direction filter
        // applied.
        iter.reset();
    }

}
