/*
 * Writes the current attachment's metadata as JSON to the output while a scope built from the
 * tag's attributes, exposed as variables, is made current.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_metadata_json extends Tag {

	public Attachment_metadata_json(Configuration configuration) {
		super(configuration);
	}
	
	@Override
	public final void eval(Scope scope, final PrintWriter out) throws IOException {
		// try-with-resources closes the Resource from changeCurrentScope when the block ends, even
		// if writeMetadataJSON throws an IOException; the attachment is read from the scope
		// parameter.
		try (Resource variables = changeCurrentScope(createScopeWithAttributesAsVariables(scope))) {
			runIOOperationWithDefaultErrorHandling(scope,
				() -> scope.getCurrentAttachment().writeMetadataJSON(out));
		}
	}

}
