/*
 * Reports whether the current attachment's creator is a named account, answering false when the
 * attachment or creator is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_CreatedBy_NamedAccount extends BooleanTag {
   public final boolean isTrue(Scope scope)  {
   	try {
   		return scope.getCurrentAttachment().getCreatedBy().isNamedAccount();
   	} catch (NullPointerException e) {
   		logMissingObjectWarning(scope, e);
   	} catch (RuntimeException e) {
   		logWarning(scope, e, "Unexpected SDL tag evaluation error");
   	}
   	
   	// Reached only after a logged exception, so a failure reads as "not a named account".
   	return false;
   }
}
