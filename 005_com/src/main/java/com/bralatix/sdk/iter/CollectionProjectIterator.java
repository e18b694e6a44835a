package com.bralatix.sdk.iter;

import com.bralatix.sdk.Project;

/**
 * A basic implementation of {@link ProjectIterator} that
 * iterates over a collection of projects.
 */
public class CollectionProjectIterator
extends TractionCollectionIterator<Project>
implements ProjectIterator {

	/**
	 * The Iterable is kept so that copy() can start a new pass over the same projects.
	 */
	public CollectionProjectIterator(Iterable<? extends Project> projects) {
		super(projects);
	}

	@Override
	public Project nextProject() {
		return next();
	}

	@Override
	public final ProjectIterator copy() {
		return new CollectionProjectIterator(iterable);
	}
	
}
