package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/**
 * Represents <u>Entry.UpdateAuthor</u>.
 */
public final class Entry_UpdateAuthor extends UserTag {

	/**
	 * @param scope the {@link Scope} containing the SDL
	 * context associated with this operation (never <b>null</b>)
	 * @return the {@link User} indicated by this tag, or <b>null</b>
	 * if it could not be determined
	 */
	@Override
	protected final User getUser(Scope scope) {
		// This returns null when there is no current entry or the lookup fails. Callers of getUser
		// must accept null.
		User result = null;

		try {
			result = scope.getCurrentEntry().getUpdateAuthor();
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			// The error is logged and swallowed, and the null result signals that the user could
			// not be determined.
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}

		return result;
	}
}
