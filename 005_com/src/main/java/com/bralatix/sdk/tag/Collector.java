package com.bralatix.sdk.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public class Collector extends BooleanTag {

    public static final String ATTR_DENIED = "denied";
    public static final String DENIED_ERROR = "error";
    public static final String DENIED_LOGIN = "login";
 
 	/**
     * True if the context has a named account; otherwise false,
     * sending a login prompt when denied="login".
     */
	@Override
	public boolean isTrue(Scope scope) {
        // An authentication failure never leaves this method; it always becomes false.
        Context context = scope.getContext();
        try {
			// any authentication exception will be thrown here
	        context.getSecurityManager().checkNamedAccountX();
	        return true;
		} catch (AuthenticationException ex) {
			// check for a denied="error" attribute
			String denied = getAttributeValue(ATTR_DENIED, scope, DENIED_ERROR);
			// Only denied="login" sends the login prompt; any other value just returns false.
			if (DENIED_LOGIN.equals(denied)) {	// setup command to trigger the login dialog
				TractionSecurityException.sendLoginPrompt(ex, context);
			} 
			// ...otherwise, we'll currently just swallow it and return false
			
			return false;
	    }
	}
}
