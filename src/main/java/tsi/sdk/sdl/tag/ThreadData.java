/*
 * A template tag that, for server administrators only, publishes data on all active threads as the
 * scope variable threaddata and then renders its children.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.util.ThreadUtil;

public final class ThreadData extends Tag {

	public ThreadData(Configuration config) {
		super(config);
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// When the check fails, nothing is written and the children are skipped.
		if (scope.getContext().getSecurityManager().checkServerAdminQ()) {
			// The variable is set before evalChildren so that child tags can read it.
			scope.setVariable("threaddata", ThreadUtil.getAllActiveThreadData());
			evalChildren(scope, out);
		}
	}
}
