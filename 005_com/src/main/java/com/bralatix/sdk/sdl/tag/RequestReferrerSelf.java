/*
 * Tests whether the current request's referrer base matches the expected base. It returns true
 * when the check passes and false when it throws a MessageException.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.tractionsoftware.commons.util.ObjectsUtil;

public final class RequestReferrerSelf extends BooleanTag {
	public RequestReferrerSelf(Configuration config) {
		super(config);
	}


	private static final String ATTR_FAILED = "failed";
	
	@Override
	public final boolean isTrue(Scope scope) {
		
		try {
			scope.getContext().getRequest().checkReferrerBaseMatchesExpectedBaseX(); 
			
			return true;
		} catch (MessageException e) {
			// A failed check is reported through onFailed before returning false, using the mode
			// read from the "failed" attribute.
			onFailed(scope, e, getFailureMode(scope), "Referrer match test");
			
			return false;
		}
	}
	
	private final Tag.FailureMode getFailureMode(Scope scope) {
		// IGNORE is the default mode for the "failed" attribute.
		return ObjectsUtil.enumFromString(Tag.FailureMode.class, getAttributeValue(ATTR_FAILED, scope), Tag.FailureMode.IGNORE);
	}

}
