/*
 * Writes the description of the current entry's section named by this tag's "id" attribute,
 * handing the lookup lambda to Tag's writeNonEmptyWithDefaultErrorHandling helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Section_Description extends Tag {

    public Entry_Section_Description(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            // The "id" attribute is read inside the lambda, on each evaluation.
            return scope.getCurrentEntry()
	            .getSection(
	            	getAttributeValue("id", scope, null)
	        	)
	        	.getDescription();
        });
    }

}
