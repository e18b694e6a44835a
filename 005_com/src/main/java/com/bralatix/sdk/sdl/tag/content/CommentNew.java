package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * True if the current entry is the newest comment in its comment thread for
 * the given volume.
 */
public final class CommentNew extends BooleanScopeTag {

	@Override
	public final boolean isTrue(Scope scope) {
		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return false;
		}
		// The thread is looked up in the volume named by the attribute, so the same entry can be
		// newest in one volume but not in another.
		CJournalRequest jrequest = Comments.getCommentsVolumeJournalRequest(scope, getAttributeValue("volume", scope));
		if( entry.equals(entry.getCommentThread(jrequest).getNewestComment())) {
			return true;
		}
		return false;
	}
}
