/*
 * Not-found error for a skin name with no match, appended to the message text.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.NotFoundMessageException;

public final class NoMatchingSkinException extends NotFoundMessageException {
	private static final long serialVersionUID = -8137104557762236695L;

	public NoMatchingSkinException(final String skin) {
		super("No matching skin: " + skin);
	}
}
