/*
 * Boolean template tag that reports whether the current entry is a comment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_Comment extends BooleanTag {


public Entry_Comment (Configuration configuration) {
		super (configuration);
	}


@Override
public final boolean isTrue (Scope scope) {
    // isComment runs inside the lambda; false is passed to the helper as its third argument.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().isComment(),false);
}
	
}
