/*
 * Tests isReadOnly on the project of the current attachment's getEntryTractionId(), without any
 * context, and yields false when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

	final public class Attachment_EntryTractionId_Project_ReadOnly extends BooleanTag {
		public Attachment_EntryTractionId_Project_ReadOnly(Configuration configuration) {
			super(configuration);
		}

		final public boolean
		isTrue(Scope scope) {
		try {
			return scope.getCurrentAttachment().getEntryTractionId().getProject().isReadOnly();
		}
		catch (NullPointerException e) {
			logMissingObjectWarning( scope, e);
		}
		catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");	
		}
		// A missing project therefore reads as not read-only; only the logged warning tells it
		// apart from a real false.
		return false;
		}
	}
