/*
 * Writes getId of the current entry's section chosen by this tag's "id" attribute, through Tag's
 * writeNonEmptyWithDefaultErrorHandling helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Section_Id extends Tag {

    public Entry_Section_Id(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            // The attribute value only selects the section; the section's own getId result is what
            // the lambda returns.
            return scope.getCurrentEntry()
	            .getSection(
	            	getAttributeValue("id", scope, null)
	        	)
	        	.getId();
        });
    }

}
