/*
 * Boolean template tag that asks the current entry whether to show a comment title. A label flag
 * read from the tag's attributes is passed into that decision.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_CommentTitle extends BooleanTag {


public Entry_CommentTitle (Configuration configuration) {
		super (configuration);
	}


@Override
public final boolean isTrue (Scope scope) {
    // The flag comes from the attribute names in the order "showlabels", "showLabels", "labels".
    // string2boolean converts it with false as its second argument, and the result goes to
    // showCommentTitle.
    return isTrueWithDefaultErrorHandling (
		scope,() -> scope.getCurrentEntry().showCommentTitle(
			NativeTypeConversion.string2boolean (
				getFirstAttributeValue (scope,"showlabels","showLabels","labels"), false
			)
		),
		false
	);
}
	
}
