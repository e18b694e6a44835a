/*
 * Boolean tag that reads getShowAttachments on the current entry's section chosen by this tag's
 * "id" attribute, through BooleanTag's isTrueWithDefaultErrorHandling with false as its last
 * argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_Section_ShowAttachments extends BooleanTag {

    public Entry_Section_ShowAttachments(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrentEntry()
	            .getSection(
	            	getAttributeValue("id", scope, null)
	        	)
	        	.getShowAttachments();
        }, false);
    }

}
