/*
 * Boolean template tag that reports whether the author of the current entry is valid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_Author_Valid extends BooleanTag {


public Entry_Author_Valid (Configuration configuration) {
		super (configuration);
	}


@Override
public final boolean isTrue (Scope scope) {
    // The validity check runs inside the lambda through the entry and its author; false is passed
    // to the helper as its third argument.
    return isTrueWithDefaultErrorHandling(
        scope,
        () -> scope.getCurrentEntry().getAuthor().isValid(),
        false
    );
}
	
}
