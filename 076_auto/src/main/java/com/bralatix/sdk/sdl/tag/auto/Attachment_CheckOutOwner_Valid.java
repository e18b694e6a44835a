/*
 * Reports whether the current attachment's check-out owner is valid, defaulting to false when the
 * attachment or owner cannot be reached.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_CheckOutOwner_Valid extends BooleanTag {
   public final boolean isTrue(Scope scope)  {
   	try {
   		return scope.getCurrentAttachment().getCheckOutOwner().isValid();
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   	
   	// Any caught failure yields false, the same answer as an invalid owner.
   	return false;
   }
}
