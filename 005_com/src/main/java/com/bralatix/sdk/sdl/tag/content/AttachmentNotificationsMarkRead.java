/*
 * Points the inherited mark-read action at the document ids that NotificationManagerUtil links to
 * the current attachment; with no current attachment, getTargets returns null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.live.NotificationManagerUtil;
import com.bralatix.sdk.live.tag.NotificationsMarkRead;
import com.bralatix.sdk.sdl.Scope;

public final class AttachmentNotificationsMarkRead extends NotificationsMarkRead {

	@Override
	protected final Targets getTargets(Scope scope) {
		final Attachment currentAttachment = scope.getCurrentAttachment();
		if (currentAttachment == null) {
			return null;
		}
		return getDocumentIdsTargets(NotificationManagerUtil.getDocumentIdsForFile(
				scope.getContext(), currentAttachment));
	}

}
