/*
 * Boolean tag that is true when the scope's current journal request returns a non-null value from
 * getOnlyProject, and false otherwise.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class JournalRequestSingleProject extends BooleanTag {
	public JournalRequestSingleProject(Configuration config) {
		super(config);
	}

	/**
	 * A null current journal request raises a NullPointerException here, which the catch turns
	 * into false.
	 */
	@Override
	public boolean isTrue(Scope scope) {
		try {
			// Any exception from the lookup is treated as false.
			return scope.getCurrentJournalRequest().getOnlyProject() != null;
		} catch (Exception e) {			
			return false;
		}
	}
}
