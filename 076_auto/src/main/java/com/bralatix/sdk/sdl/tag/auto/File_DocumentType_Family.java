/*
 * Outputs the family of the current file's document type.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DocumentType_Family extends Tag {

	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			write_if_not_null(p_out, scope.getCurrentFile().getDocumentType().getFamily());
		}
		catch (NullPointerException e)
		{
			// Any null link from scope to document type lands here, so no text is written for this
			// tag.
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}  // File_DocumentType_Family
