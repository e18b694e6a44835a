/*
 * Supplies the targets for marking notifications read: the document ids that
 * NotificationManagerUtil ties to the current file.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.live.NotificationManagerUtil;
import com.bralatix.sdk.live.tag.NotificationsMarkRead;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class is intentionally {@code final}.
 */
public final class FileNotificationsMarkRead extends NotificationsMarkRead {

	public FileNotificationsMarkRead(Configuration config) {
		super(config);
	}

	@Override
	protected final Targets getTargets(Scope scope) {
		File currentFile = scope.getCurrentFile();
		// With no current file a warning is logged and null is returned as the targets.
		if (currentFile == null) {
			logMissingObjectWarning(scope, File.class);
			return null;
		}
		return getDocumentIdsTargets(NotificationManagerUtil.getDocumentIdsForFile(scope.getContext(), currentFile));
	}

}
