package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Boolean scope tag used to check if a file is direct-edit-able.
 * 
 * <pre>
 * &lt;file.directedit&gt;
 *   &lt;else&gt;
 *     File can not be directedited
 *   &lt;/else&gt;
 * &lt;/file.directedit&gt;
 * </pre>
 * 
 * Does not have any attributes. All awareness of the file to be
 * edited is handled by the current file scope tag.
 *  
 * Sets two variables, the type of application attached (e.g Microsoft Office),
 * and the product name for use in dynamic template messaging
 * 
 */
public final class FileDirectEdit extends BooleanScopeTag {
	private static final String APPLICATION_TYPE_VAR_NAME = "file.directedit.application.type";
	private static final String APPLICATION_DISPLAY_NAME_VAR_NAME = "file.directedit.application.displayname";
  
	public FileDirectEdit(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// With no current file, the tag evaluates false and logs a warning.
		File file = scope.getCurrentFile();
		if (file == null) {
			logMissingObjectWarning(scope, File.class);		
			return false; 
		}
		
		final FileOperationSupport.DirectEditApplicationType type = FileOperationSupport.getSupportedDirectEditApplicationType(file);
		// A file with no supported direct-edit application is false, and the variables below are
		// left unset.
		if (type == null) {
			return false;
		}
		// The variables are set only on the true branch, so they are available only inside the
		// tag's true body.
		scope.setVariable(APPLICATION_TYPE_VAR_NAME, type.getTypeName());
		scope.setVariable(APPLICATION_DISPLAY_NAME_VAR_NAME, type.getDisplayName());
		
		return true;
	}
}
