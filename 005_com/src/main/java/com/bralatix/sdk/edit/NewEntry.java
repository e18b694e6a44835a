/*
 * Contract for a new entry that may be a comment on another item and can take a list of new
 * temporary attachments.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.TempFile;

import java.util.List;

public interface NewEntry extends NewContentEntry {
	/**
	 * Is true exactly when getCommentTargetId() returns non-null, so implementations supply only
	 * the id.
	 */
	public default boolean hasCommentTarget() {
		return getCommentTargetId() == null ? false : true;
	}

	public TractionId getCommentTargetId();

	public Item getCommentTarget();

	public void setNewAttachments(List<? extends TempFile> v);
}
