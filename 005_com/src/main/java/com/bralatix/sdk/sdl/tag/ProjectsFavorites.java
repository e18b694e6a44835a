/*
 * Wraps the array from set.getFavorites in a list-backed iterator for the ProjectsTag loop; that
 * iterator is never null, so the loop and its none-handling always run.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

import java.util.Arrays;

/**
 * Iterates over favorites projects of currently logged in user
 */
public final class ProjectsFavorites extends ProjectsTag {
	public ProjectsFavorites(Configuration config) {
		super(config);
	}



	public final ProjectIterator getProjectIterator(Scope scope, ProjectSet set) {
		return new CollectionProjectIterator(Arrays.asList(set.getFavorites()));
	}

}
