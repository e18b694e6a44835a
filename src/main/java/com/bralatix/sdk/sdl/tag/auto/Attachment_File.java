package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.query.tag.AbstractFileTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag that matches object name 'file' in the attachment category
 *
 */
public final class Attachment_File extends AbstractFileTag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_File(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	protected File getFile(Scope scope) throws AuthenticationException, DocumentLoadFailedException {
		// The attachment file is fetched through the loader helper; this method may throw
		// AuthenticationException or DocumentLoadFailedException instead of returning a fallback
		// value.
		return applyLoaderWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getFile());
	}

}
