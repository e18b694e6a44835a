/*
 * Writes the current file's document type description to the output, and turns a failed lookup
 * into a logged warning instead of an exception.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DocumentType_Description extends Tag {
	public File_DocumentType_Description(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			write_if_not_null(p_out, scope.getCurrentFile().getDocumentType().getDescription());
		}
		catch (NullPointerException e)
		{
			// A null current file or document type lands here. This catch must precede the
			// RuntimeException one, because Java rejects a catch for a subclass placed after one
			// for its superclass.
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}  // File_DocumentType_Description
