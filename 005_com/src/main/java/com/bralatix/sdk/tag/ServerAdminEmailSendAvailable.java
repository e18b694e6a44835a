package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>Returns true if the server has been configured to send administrative email.
 *
 */
public final class ServerAdminEmailSendAvailable extends BooleanTag {

	public final boolean isTrue(Scope scope) {
    	return scope.getContext().getServer().checkOutgoingEmailEnabledQ();		
	}

}
