/*
 * Gives AbstractProjectTag the project taken directly from the current attachment's
 * getEntryTractionId(), without going through getOriginal().
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

	final public class Attachment_EntryTractionId_Project extends AbstractProjectTag {
		public Attachment_EntryTractionId_Project(Configuration configuration) {
			super(configuration);
		}

		final protected Project
		getProject(Scope scope) {
		try {
			return scope.getCurrentAttachment().getEntryTractionId().getProject();
		}
		catch (NullPointerException e) {
			logMissingObjectWarning( scope, e);
		}
		catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");	
		}
		// Returned after a logged failure; a null that getProject() itself returns comes back
		// through the try instead.
		return null;
		}
	}
