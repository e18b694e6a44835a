/*
 * Not-found error raised when no daemon matches the given name; the message embeds it as
 * daemon=<name>.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.NotFoundMessageException;

public final class NoMatchingDaemonException extends NotFoundMessageException {
	private static final long serialVersionUID = -2253362577863804109L;

	public NoMatchingDaemonException(final String daemon) {
		super("A daemon could not be found that matches: daemon=" + daemon);
	}
}
