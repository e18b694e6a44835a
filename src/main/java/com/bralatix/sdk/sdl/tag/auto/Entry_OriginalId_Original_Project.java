/*
 * Implements AbstractProjectTag's getProject hook with the project of the original behind the
 * current entry's OriginalId. What is done with that project is left to the base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Auto generated
 */
public final class Entry_OriginalId_Original_Project extends AbstractProjectTag {
	/**
	 * Only forwards the configuration to the base class; the tag keeps no fields of its own.
	 */
	public Entry_OriginalId_Original_Project(Configuration configuration) {
		super(configuration);
	}


	/* (non-Javadoc)
	 * @see com.bralatix.sdk.tag.AbstractProjectTag#getProject(com.bralatix.sdk.sdl.Scope)
	 */
	protected final Project getProject(Scope scope) {
		try {
			return scope.getCurrentEntry().getOriginalId().getOriginal().getProject();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// Reached only after one of the handlers has logged, so a failed lookup always yields
		// null.
		return null;
	}
}
