/*
 * Supplies AbstractProjectTag with the getProject value of the latest entry under
 * current.PageName's traction id, returning null when the lookup chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Returns the value of PageName.getTractionId().getLatest().getProject()
 */
public final class PageName_TractionId_Latest_Project extends AbstractProjectTag {
	public PageName_TractionId_Latest_Project(Configuration configuration) {
		super(configuration);
	}


	/**
	 * The base class gets null both when getProject returns null and when a step throws, so the
	 * two cases look the same to it.
	 */
	protected final Project getProject(Scope scope) {
		try {
			return scope
					.getVariable("current.PageName", PageName.class)
					.getTractionId()
					.getLatest(scope.getContext())
					.getProject();
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		return null;
	}

}
