/*
 * Supplies the set of contributors of the current entry to the inherited user-set tag for further
 * output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserSetTag;

public final class Entry_Contributors extends AbstractUserSetTag {


public Entry_Contributors (Configuration configuration) {
		super (configuration);
	}


@Override
protected final UserSet getUserSet (Scope scope) {
    // getContributors is called only when the helper calls the lambda, and null is passed to the
    // helper as its third argument.
    return getObjectWithDefaultErrorHandling (scope, () -> scope.getCurrentEntry().getContributors(), null);
}
	
}
