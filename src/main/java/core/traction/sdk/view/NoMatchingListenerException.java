/*
 * Not-found error raised when no listener matches the given name, which the message embeds as
 * listener=<name>.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.NotFoundMessageException;

public final class NoMatchingListenerException extends NotFoundMessageException {
	private static final long serialVersionUID = -3380793696318589161L;

	public NoMatchingListenerException(final String listener) {
		super("A listener could not be found that matches: listener=" + listener);
	}
}
