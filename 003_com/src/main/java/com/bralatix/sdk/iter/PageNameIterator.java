package com.bralatix.sdk.iter;

import com.bralatix.sdk.PageName;

/**
 * Iterator over PageNames.
 */
public interface PageNameIterator extends TractionIterator<PageName> {

	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	@Override
	public PageNameIterator copy();
	
}
