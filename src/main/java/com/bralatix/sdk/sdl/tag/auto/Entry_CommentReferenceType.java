/*
 * Supplies the comment reference type of the current entry to the inherited reference-type tag for
 * further output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.AbstractReferenceTypeTag;

public final class Entry_CommentReferenceType extends AbstractReferenceTypeTag {


public Entry_CommentReferenceType (Configuration configuration) {
		super (configuration);
	}


@Override
protected final ReferenceType getReferenceType (Scope scope) {
    // getCommentReferenceType runs inside the lambda when the helper calls it, and null is passed
    // to the helper as its third argument.
    return getObjectWithDefaultErrorHandling (scope, () -> scope.getCurrentEntry().getCommentReferenceType(), null);
}


	
}
