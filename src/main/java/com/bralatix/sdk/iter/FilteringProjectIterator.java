package com.bralatix.sdk.iter;

import com.bralatix.sdk.Project;

import java.util.function.Predicate;

/**
 * Implementation of {@link TractionIterator} which filters out unwanted {@link Project} objects.
 *
 */
public class FilteringProjectIterator extends FilteringTractionIterator<Project, ProjectIterator> implements ProjectIterator {

    public FilteringProjectIterator(ProjectIterator wrap, Predicate<? super Project> filter) {
        super(wrap, filter);
    }

    @Override
    public final ProjectIterator copy() {
        // Copies the wrapped iterator, so the two advance independently.
        return new FilteringProjectIterator(wrap.copy(), filter);
    }

    
}
