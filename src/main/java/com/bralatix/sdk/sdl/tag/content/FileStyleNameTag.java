/*
 * Prints the current file's style name or, when there is no current file, the server's attachment
 * style name for the "name" attribute.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class FileStyleNameTag extends Tag {

	public FileStyleNameTag(Configuration config) {
    	super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		File file = scope.getCurrentFile();
		if (file != null) {
			out.print(file.getStyleName());
		} else {
			String name = this.getAttributeValue("name", scope);
			// Without a file or a name nothing is printed and a missing-object warning is logged.
			if (name == null) {
				this.logMissingObjectWarning(scope, new MissingObjectException("File or style name"));
			} else {
				out.print(scope.getContext().getServer().getAttachmentStyleName(name));
			}
		}
	}

}
