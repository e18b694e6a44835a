/*
 * Reports whether the current attachment's check-out owner is a named account, giving false if the
 * attachment or owner is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_CheckOutOwner_NamedAccount extends BooleanTag {
   public final boolean isTrue(Scope scope)  {
   	try {
   		return scope.getCurrentAttachment().getCheckOutOwner().isNamedAccount();
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   	
   	// Reached only after an exception was logged, so a missing owner reads as "not a named
   	// account".
   	return false;
   }
}
