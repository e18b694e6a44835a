package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;

/**
 * Retrieves the current {@link HttpRequestBuilder}.
 */
public abstract class AbstractCurrentRequestBuilderProvider {
	// other methods ----------------------------------------------------------
	/**
	 * @param tag
	 *            the tag that logs a warning if there is no current builder
	 * @param scope
	 * @return the current {@link HttpRequestBuilder}, or {@code null} if there
	 *         is none.
	 */
	protected final HttpRequestBuilder<?> getBuilder(Tag tag, Scope scope) {
		// Null here is an expected outcome, not an error: the tag logs a warning and the caller
		// must handle the null return.
		HttpRequestBuilder<?> builder = scope.getCurrent( HttpRequestBuilder.class );
		if( builder != null ) {
			return builder;
		} else {
			tag.logMissingObjectWarning( scope, HttpRequestBuilder.class );
			return null;
		}
	}
}//end AbstractCurrentRequestBuilderProvider
