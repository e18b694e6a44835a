/*
 * Not-found error for an unknown handler name, with the name quoted in the message text.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.NotFoundMessageException;

public final class NoMatchingHandlerException extends NotFoundMessageException {
	private static final long serialVersionUID = -541001692383881805L;

	public NoMatchingHandlerException(final String handler) {
		super("There is no handler named '" + handler + "'.");
	}
}
