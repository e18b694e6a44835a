/*
 * Tests whether the creator of the current attachment is active, returning false when the
 * attachment or creator is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_CreatedBy_Active extends BooleanTag {
   public final boolean isTrue(Scope scope)  {
   	try {
   		return scope.getCurrentAttachment().getCreatedBy().isActive();
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   	
   	// False doubles as the failure result, so an inactive creator and a missing one look the same.
   	return false;
   }
}
