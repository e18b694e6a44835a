package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the encoding of the permissions of the current {@link File file}.
 * <p>
 * This class is marked {@code final}.
 */
public final class FilePermissionsEncodingTag extends Tag {

	public FilePermissionsEncodingTag(Configuration config) {
		super(config);
	}

    @Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		File file = scope.getCurrentFile();
		if (file == null) {
			logMissingObjectWarning(scope, File.class);
			return;
		}
		// Prints nothing for the file and only logs a warning when there is no current file.
		out.print(file.getPermissions().getEncoding());
    }

}
