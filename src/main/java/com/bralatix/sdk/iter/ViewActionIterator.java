package com.bralatix.sdk.iter;

import com.bralatix.sdk.view.ViewAction;

/**
 * Iterator over ViewAction instances; isDefaultAction() tells whether this result used the view's
 * default columns and filtering.
 */
public interface ViewActionIterator extends TractionIterator<ViewAction>
{
	default ViewAction nextViewAction() {
	    return next();
	}

	/**
	 * Returns true if default columns and filtering used by this view request is the same as the filtering used for
	 * this result iterator.
	 * <p>
	 * @return See above.
	 */
	boolean isDefaultAction();
}
