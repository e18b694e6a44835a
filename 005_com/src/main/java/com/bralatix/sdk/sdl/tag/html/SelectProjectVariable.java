package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

/**
 * Project select that uses project data supplied by the given variable.
 * 
 *
 */
public final class SelectProjectVariable extends SelectProject {

	@Override
	protected final ProjectIterator getProjectIterator(Scope scope) {
		// The project list is read from a variable; the iterator may be null, which the parent
		// treats as no projects.
		return VariableTag.getVariableValue(this, scope,
				ProjectIterator.class);
	}
	
}
