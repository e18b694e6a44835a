package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

/**
 * This class determines whether or not a file has a parent and returns the parent file.
 * Returns null if the file does not have a parent.
 * 
 * This class is intentionally {@code final}.
 */
public final class FileParent extends FileTag {

	public FileParent(Configuration config) {
		super(config);
	}

	/**
	 * Returns the parent of the current file. A root file, or a parent that is missing, invalid or
	 * cannot be loaded, yields null.
	 */
	@Override
	protected final File getFile(Scope scope) throws AuthenticationException, DocumentLoadFailedException, MessageException {
		File file = scope.getCurrentFile();
		if (file == null) {
			logMissingObjectWarning(scope, File.class);
			return null;
		}
		if (file.isRoot()) {
			return null;
		}
		try {
			File parent = file.getParent();
			if (!parent.isValid()) {
				// Thrown inside the try, so it is logged and turned into null by the catch below.
				throw new MessageException("Parent file for " + file + " was invalid.");
			}
			return parent;
		} catch (AuthenticationException | DocumentLoadFailedException | RuntimeException e) {
			Debug.logWarning(Debug.sdl, e, "Parent file for " + file + " could not be retrieved, or was invalid?");
			return null;
		}
	}

}
