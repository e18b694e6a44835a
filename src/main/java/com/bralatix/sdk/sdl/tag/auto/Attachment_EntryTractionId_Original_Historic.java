/*
 * Returns isHistoric of the original reached from the current attachment's getEntryTractionId(),
 * evaluated against the scope's context, or false when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

	final public class Attachment_EntryTractionId_Original_Historic extends BooleanTag {
		public Attachment_EntryTractionId_Original_Historic(Configuration configuration) {
			super(configuration);
		}

		final public boolean
		isTrue(Scope scope) {
		try {
			// scope.getContext() is read only after the chain up to getOriginal() succeeds,
			// because Java evaluates the receiver before the arguments.
			return scope.getCurrentAttachment().getEntryTractionId().getOriginal().isHistoric(scope.getContext());
		}
		catch (NullPointerException e) {
			logMissingObjectWarning( scope, e);
		}
		catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");	
		}
		return false;
		}
	}
