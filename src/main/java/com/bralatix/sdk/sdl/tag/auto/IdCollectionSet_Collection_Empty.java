/*
 * Boolean tag that tests whether the collection looked up by the "title" attribute in the current
 * collection set is empty.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class IdCollectionSet_Collection_Empty extends BooleanTag {
	public IdCollectionSet_Collection_Empty(final Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(final Scope scope) {
		// The attribute read, collection lookup and isEmpty all happen inside the lambda given to
		// the helper.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentCollectionSet().getCollection(getAttributeValue("title", scope, null)).isEmpty(), false);
	}
}
