/*
 * Boolean template tag that is true when the server says self-registration is available, asking
 * through the context of the scope being evaluated.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class SelfRegistrationAvailable extends BooleanTag {

	public SelfRegistrationAvailable(Configuration config) {
		super(config);
	}
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public final boolean isTrue(Scope scope) {
		final Context context = scope.getContext();
		// The same context is handed back to the server, so the answer is computed for this
		// request's context.
		return (context.getServer().getSelfRegistrationAvailable(context));
	}
}
