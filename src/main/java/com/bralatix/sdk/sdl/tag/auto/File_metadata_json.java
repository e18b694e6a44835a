/*
 * Template tag that writes the current file's metadata as JSON to the output while the current
 * scope is switched to one whose variables include the tag's attributes.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_metadata_json extends Tag {

    public File_metadata_json(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // The Resource from changeCurrentScope is closed when the try block exits, even after an
        // exception; the lambda still reads the file from the scope parameter.
        try (@SuppressWarnings("unused") Resource res = changeCurrentScope(createScopeWithAttributesAsVariables(scope))) {
            runIOOperationWithDefaultErrorHandling(
                    scope,
                    () -> scope.getCurrentFile().writeMetadataJSON(out));
        }
    }
}
