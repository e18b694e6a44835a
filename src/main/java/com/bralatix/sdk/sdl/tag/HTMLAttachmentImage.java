package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.sdl.Scope;

/**
	Image for the attachment in scope.

	See {@link HTMLFileImage} for more information.
*/
public class HTMLAttachmentImage extends HTMLFileImage {
	public HTMLAttachmentImage(Configuration config) {
		super(config);
	}

	
	@Override
	protected final Attachment getFile(Scope scope) {
		Attachment attachment = scope.getCurrentAttachment();
		// The warning is logged here, so the image can be skipped with a null file.
		if (attachment == null) {
			logMissingObjectWarning(scope, Attachment.class);
			return null;
		}
		return attachment;
	}
}
