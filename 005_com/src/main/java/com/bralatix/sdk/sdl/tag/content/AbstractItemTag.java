/*
 * A boolean scope tag that is true when a subclass loads an Item. The loaded Item becomes the
 * scope's current item, and when setEntry is true its Entry becomes the current entry too. Every
 * failure yields false: authentication failures go to defaultOnDenied, while journal and runtime
 * exceptions are dropped unless otherError is "error", in which case a localized MessageException
 * is thrown.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractItemTag extends BooleanScopeTag {

	/**
	 * Value <code>error</code> causes other errors to be thrown as a
	 * {@link MessageException}; they are ignored by default.
	 */
	public static final String ATTR_OTHER_ERROR = "otherError";
	public static final String ATTR_SET_ENTRY = "setEntry";

	@Override
	public final boolean isTrue(Scope scope) {
		try {
			// Try loading the item
			Item item = getItem(scope);
			if (item == null) {
				return false;
			}
			scope.setCurrentItem(item);
			if (getBooleanAttributeValue(ATTR_SET_ENTRY, scope)) {
				scope.setCurrentEntry(item.getEntry());
			}
			return true;
		} catch (AuthenticationException aoe) {
			defaultOnDenied(scope, aoe);
		} catch (JournalException | RuntimeException je) {
			handleOtherException(scope, je);
		}
		return false;
	}

	protected abstract Item getItem(Scope scope)
			throws AuthenticationException, JournalException;

	private final void handleOtherException(Scope scope, Exception e) {
		final String errorMessage = i18n
				.core("file_other_error_message", new String[] { e.getMessage() });
		// The check is an exact, case-sensitive match, so a value such as "Error" is ignored just
		// like the default "ignore".
		String otherError = getAttributeValue(ATTR_OTHER_ERROR, scope, "ignore");
		if (otherError.equals("error")) {
			throw new MessageException(errorMessage);
		}
	}

}
