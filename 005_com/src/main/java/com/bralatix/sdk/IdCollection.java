/*
 * Extends the read-only id collection with mutators. The default bulk add sends each id through
 * addTractionId and reports whether any single call changed the collection.
 */
package com.bralatix.sdk;

import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;

/**
 * An extension to {@link CIdCollection} that includes methods required to modify the
 * collection's content.
 */
public interface IdCollection extends CIdCollection {
    
    void setTitle(String title);
    
    boolean addTractionId(TractionId id);
    
    default boolean addTractionIds(Collection<TractionId> ids) {
        // A null or empty input adds nothing, so it reports no change.
        if (CollectionsUtil.isNullOrEmpty(ids)) {
            return false;
        }
        
        boolean changed = false;
        for (TractionId id : ids) {
            // addTractionId is called before the OR is evaluated, so every id is added even after
            // an earlier id has already produced a change.
            boolean currchanged = addTractionId(id);
            changed = changed || currchanged;
        }
        
        return changed;
    }
    
    boolean removeTractionId(TractionId id);
    
    void setTractionIds(Collection<TractionId> ids);
    
}
