/*
 * Iterates projects from any Iterable through TractionCollectionIterator; copy wraps the same
 * results in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Project;

public class CollectionProjectIterator extends
        TractionCollectionIterator<Project> implements ProjectIterator {
    
    
    public CollectionProjectIterator(final Iterable<? extends Project> projects) {
        super(projects);
    }
    
    
    @Override
    public final ProjectIterator copy() {
        return new CollectionProjectIterator(results);
    }
    
}
