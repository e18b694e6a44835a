package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Get the share folder for the current entry.  Defaults to validating the file.
 *
 */
public class EntryShareFolder extends FileTag {

	/**
	 * Returns a <code>EntryShareFolder</code> with the specified parent configuration.
	 *
	 * @param config the parent configuration for the new object
	 */
	public EntryShareFolder(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	protected File getFileFromNoUrl(Scope scope) throws AuthenticationException,
			DocumentLoadFailedException, MessageException {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			// Without an entry this falls back to the normal FileTag lookup instead of returning
			// null.
			return super.getFileFromNoUrl(scope);
		}
		return entry.getShare();
	}

	// inherit javadoc
	@Override
	protected boolean shouldValidateByDefault(Scope scope) {
		// Share folders are validated unless the tag says otherwise.
		return true;
	}

}
