package com.bralatix.sdk.iter;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;

/**
 * Abstract {@link ReferenceIterator} with a default implementation for
 * {@link #getMainType()}
 */
public abstract class AbstractReferenceIterator extends
        GenericTractionIterator<Reference> implements ReferenceIterator {
    
    
    /**
     * Stays null until setMainType is called.
     */
    private ReferenceType mainType = null;

    
    /**
     * Sets the type returned by {@link #getMainType()}.
     */
    public void setMainType(final ReferenceType type) {
        this.mainType = type;
    }
    
    
    @Override
    public ReferenceType getMainType() {
        return mainType;
    }
    
}
