/*
 * Reports whether the current attachment is checked out, with a missing attachment logged and
 * treated as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_CheckedOut extends BooleanTag {
   public final boolean isTrue(Scope scope)  {
   	try {
   		return scope.getCurrentAttachment().isCheckedOut();
   	} catch (NullPointerException e) {
   		// Reached when the scope has no current attachment, or when a null arises inside
   		// isCheckedOut.
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   	
   	return false;
   }
}
