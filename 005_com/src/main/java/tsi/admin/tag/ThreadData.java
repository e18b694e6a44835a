package tsi.admin.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.util.ThreadUtil;

/**
 * Makes the data of all active threads available as the variable <var>threaddata</var>.
 * <p>
 * <strong>Security:</strong> <var>threaddata</var> is only set if the current logged in user
 * passes the security manager's {@code checkServerAdminQ()}.
 */
public final class ThreadData extends Tag 
{
	/** Create a new {@code ThreadData}. */
	public ThreadData() 
	{
		// intentionally empty
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This tag sets the variable <var>threaddata</var> to {@link ThreadUtil#getAllActiveThreadData()}
	 * if the current user is a server admin.
	 * Child tags are evaluated.
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException 
	{
		// The Q form of the check returns a flag rather than throwing, so a non-admin gets no
		// output and no error.
		if (scope.getContext().getSecurityManager().checkServerAdminQ()) {
			// The variable is set before the children run because they read it from this scope.
			scope.setVariable("threaddata", ThreadUtil.getAllActiveThreadData());
			// Children are evaluated only for admins; for anyone else the whole body is skipped.
			evalChildren(scope, out);
		}
	}
}
