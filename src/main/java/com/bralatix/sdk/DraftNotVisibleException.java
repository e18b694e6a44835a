package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

/**
 * Exception to represent an attempt to access a draft that is not visible to the user.
 */
public final class DraftNotVisibleException extends JournalException {
	private static final long serialVersionUID = -5776482524062716331L;

	public DraftNotVisibleException() {
		// The message comes from the localized "draft_not_visible_error" key.
		super(i18n.core("draft_not_visible_error"), 3);
	}
	
	@Override
	public final int getHttpResponseStatusCode() {
		return HttpServletResponse.SC_FORBIDDEN;
	}
}
