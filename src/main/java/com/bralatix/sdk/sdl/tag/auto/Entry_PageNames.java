/*
 * Supplies the current entry's page names as a PageNameIterator to the page-names tag base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.query.tag.AbstractPageNamesTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Implementation of {@link com.bralatix.sdk.Entry#getPageNames()}.
 *
 */
public final class Entry_PageNames extends AbstractPageNamesTag{
	public Entry_PageNames(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * A new iterator is obtained from the current entry on each call, through the error-handling
	 * helper, which receives null as its third argument.
	 */
	protected final PageNameIterator getPageNameIterator(Scope scope)
	{
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getPageNames(), null);
	}
}
