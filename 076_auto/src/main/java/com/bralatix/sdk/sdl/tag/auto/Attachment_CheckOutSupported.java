/*
 * Reports whether the current attachment supports check-out, answering false when there is no
 * current attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_CheckOutSupported extends BooleanTag {
   public final boolean isTrue(Scope scope)  {
   	try {
   		return scope.getCurrentAttachment().isCheckOutSupported();
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   	
   	// False here follows a logged failure, so a missing attachment reads the same as unsupported
   	// check-out.
   	return false;
   }
}
