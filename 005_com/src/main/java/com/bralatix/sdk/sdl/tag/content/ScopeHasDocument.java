/*
 * Gives ScopeHasCurrent the current search document, looked up through Entries.getCurrentDocument
 * rather than directly on the scope.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;
import com.bralatix.sdk.search.Document;

public final class ScopeHasDocument extends ScopeHasCurrent<Document> {
	@Override
	protected final Document getCurrent(Scope scope) {
		return Entries.getCurrentDocument(scope);
	}
}
