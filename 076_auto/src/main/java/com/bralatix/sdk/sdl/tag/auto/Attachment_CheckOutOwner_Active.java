/*
 * Tests whether the current attachment's check-out owner is active, answering false when the
 * attachment or owner is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_CheckOutOwner_Active extends BooleanTag {
   public final boolean isTrue(Scope scope)  {
   	try {
   		return scope.getCurrentAttachment().getCheckOutOwner().isActive();
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   	
   	// Failure and a truly inactive owner both give false, so callers cannot tell them apart from
   	// the result.
   	return false;
   }
}
