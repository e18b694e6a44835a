/*
 * Tests whether the scope's current entry is the newest comment in its thread. The thread is
 * fetched with a journal request built from the volume attribute, and a null current entry yields
 * false.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Only display the children if we are the current newest comment.
 */
public class CommentNew extends BooleanScopeTag {
    public CommentNew(Configuration config) {
        super(config);
    }

    
    @Override
    public boolean isTrue(Scope scope) {
        boolean ret = false;
        Entry e = scope.getCurrentEntry();
        if (e != null) {
            JournalRequest jreq = Comments.specifyCommentVolume(scope, this.getAttributeValue("volume", scope));        
            CommentThread thread = e.getCommentThread(jreq);       
            // Compared by reference, not with equals.
            ret = (thread.getNewestComment() == e);
        }
        return ret;
    }
}
