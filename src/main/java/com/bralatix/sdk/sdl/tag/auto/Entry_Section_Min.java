/*
 * Writes the min value of the current entry's section selected by this tag's "id" attribute,
 * through Tag's writeNonEmptyWithDefaultErrorHandling helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Section_Min extends Tag {

    public Entry_Section_Min(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            // String.valueOf turns the getMin result into text before the helper receives it.
            return String.valueOf(
                scope.getCurrentEntry()
	            .getSection(
	            	getAttributeValue("id", scope, null)
	        	)
	        	.getMin()
            );
        });
    }

}
