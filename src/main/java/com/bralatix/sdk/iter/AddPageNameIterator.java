package com.bralatix.sdk.iter;

import com.bralatix.sdk.AddPageName;

/**
 * A {@link TractionIterator} capable of iterating over {@link AddPageName} instances.
 */
public interface AddPageNameIterator extends PageNameOperationIterator {

	/**
	 * Equivalent to the {@code next()} method, but does not require casting to {@link AddPageName}.
	 * @return the next AddPageName operation in iteration
	 */
	AddPageName nextAddPageName();
	
}
