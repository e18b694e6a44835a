/*
 * Tests whether PM features are allowed for the current context. PMUtil.featuresAllowed is called
 * only while the global scope variable is unset, and its Boolean result is cached there for later
 * evaluations.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import core.traction.sdk.util.PMUtil;

import java.io.IOException;

/**
 * @see PMUtil#featuresAllowed(com.bralatix.sdk.Context)
 */
public final class PMFeaturesAllowed extends BooleanTag {

	public PMFeaturesAllowed(Configuration config) {
		super(config);
	}
	private final static String VAR_ALLOWED = "__PM_FEATURES_ALLOWED";

	public final boolean isTrue(Scope scope) throws IOException {
		Boolean allowed = (Boolean)scope.getGlobalVariable(VAR_ALLOWED);
		if (allowed == null) {
			allowed = PMUtil.featuresAllowed(scope.getContext());
			scope.setGlobalVariable(VAR_ALLOWED, allowed);
		}
		return allowed;
	}
}
