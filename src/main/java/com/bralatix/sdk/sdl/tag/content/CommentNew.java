package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * True only when the current entry is the newest comment of its comment thread for the chosen
 * volume.
 */
public final class CommentNew extends BooleanScopeTag {

    public CommentNew(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {

        // is there a current parent entry
        Entry entry = scope.getCurrentEntry();

        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return false;
        }

        // volume sets which entries the thread may contain
        // default is comments
        CJournalRequest jrequest = Comments.getCommentsVolumeJournalRequest(scope, getAttributeValue("volume", scope));

        // The actual comment thread.
        CommentThread cthread = entry.getCommentThread(jrequest);

        // the entry is new if it is the newest comment of its thread
        if (entry.equals(cthread.getNewestComment())) {
            return true;
        }
        return false;
    }
}
