/*
 * Not-found error for a failed view lookup. Its message starts with localized core text for the
 * NoMatchingViewException key and then lists the lookup inputs.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.NotFoundMessageException;
import com.bralatix.sdk.i18n;

public final class NoMatchingViewException extends NotFoundMessageException {
	private static final long serialVersionUID = -252613627494129530L;

	public NoMatchingViewException(final String view, final String client, final String theme, final String lang, final String style) {
		super(i18n.core("NoMatchingViewException") 
				+ " view=" + view + " client=" + client + " theme=" + theme + " lang=" + lang + " style=" + style);
	}
	
	/**
	 * Variant for lookups made by view and skin instead of client, theme, language and style.
	 */
	public NoMatchingViewException(final String view, final String skin) {
		super(i18n.core("NoMatchingViewException") 
				+ " view=" + view + " skin=" + skin);
	}
}
