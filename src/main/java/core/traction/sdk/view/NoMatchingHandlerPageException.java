/*
 * Not-found error for a page missing from a handler; the message quotes both the page and the
 * handler names.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.NotFoundMessageException;

public final class NoMatchingHandlerPageException extends NotFoundMessageException {
	private static final long serialVersionUID = -7865943733886695475L;

	public NoMatchingHandlerPageException(final String handler, final String page) {
		super("There is no page named '" + page + "' for the handler '" + handler + "'.");
	}
}
