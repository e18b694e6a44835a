package com.bralatix.sdk.iter;

import com.bralatix.sdk.Project;

import java.util.function.Predicate;

/**
 * Filters projects based on a {@link Predicate}.
 */
public class FilteringProjectIterator extends FilteringTractionIterator<Project, ProjectIterator> implements ProjectIterator {

	public FilteringProjectIterator(ProjectIterator wrap, Predicate<? super Project> filter) {
		super(wrap, filter);
	}

	@Override
	public final Project nextProject() {
		return next();
	}

	@Override
	public final ProjectIterator copy() {
		// Passes a copy of the wrapped iterator, so each instance keeps its own
		// position.
		return new FilteringProjectIterator(wrap.copy(), filter);
	}
}
