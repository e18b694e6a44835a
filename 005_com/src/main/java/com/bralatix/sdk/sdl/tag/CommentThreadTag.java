/*
 * Decides whether the current entry or item has comments. When it does, it stores the thread in
 * scope for nested tags such as CommentThreadComments. The entrymode attribute picks the source:
 * entry mode tests the current entry's whole thread, while item mode tests the current item's
 * comments and also stores its item id. The mode itself is written to scope even when the result
 * is false.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Only display children if we are an item with comments on it.
 */
public class CommentThreadTag extends BooleanScopeTag {
	public CommentThreadTag(Configuration config) {
		super(config);
	}


    public static final String ATTR_ENTRYMODE = "entrymode";

    public static final String VAR_CURRENT_COMMENT_THREAD = "current.CommentThread";

	/**
	 * These are derived key names, such as "current.CommentThread.EntryMode", so they share a
	 * prefix with the thread variable.
	 */
	public static final String VAR_CURRENT_COMMENT_THREAD_ENTRY_MODE = VAR_CURRENT_COMMENT_THREAD + ".EntryMode";

	public static final String VAR_CURRENT_COMMENT_THREAD_ITEM_ID = VAR_CURRENT_COMMENT_THREAD + ".ItemID";

    @Override
    public boolean isTrue(Scope scope) {
        boolean ret = false;

        // retrieve various config values
        boolean entryMode = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_ENTRYMODE, scope, null), false);

        if (entryMode) {
            // entry mode, e.g. comment section
            Entry e = scope.getCurrentEntry();
            if (e != null) {
                JournalRequest jreq = Comments.specifyCommentVolume(scope, this.getAttributeValue("volume", scope));
                CommentThread thread = e.getCommentThread(jreq);
                if (!thread.isEmpty()) {
                    ret = true;

                    setCurrentCommentThread(scope, thread);
                }
            }
        } else {
            // item mode, e.g. within the comments section
            Item threadRoot = scope.getCurrentItem();
            if (threadRoot != null) {
                int itemID = threadRoot.getItemId();

                // Item id 0 is accepted only for the title item. Any other item with id 0 is
                // skipped, and the result stays false.
                if (itemID != 0 || threadRoot.isTitle()) {
                    // see if we can handle a collection of comments on this item
                    JournalRequest jreq = Comments.specifyCommentVolume(scope, this.getAttributeValue("volume", scope));
                    Entry e = threadRoot.getEntry();
                    CommentThread thread = e.getCommentThread(jreq);
                    // The id stored below is the same value tested here; for example, item 7
                    // stores "7" under "current.CommentThread.ItemID".
                    if (!thread.isEmpty(threadRoot.getItemId())) {
                        ret = true;

                        scope.setVariable(VAR_CURRENT_COMMENT_THREAD, thread);
                        scope.setVariable(VAR_CURRENT_COMMENT_THREAD_ITEM_ID, NativeTypeConversion.intToString(itemID));
                    }
                }
            }
        }

        // Written on every path, including when no thread was found, so CommentThreadComments can
        // choose between getComments() and getComments(itemID).
        scope.setVariable(VAR_CURRENT_COMMENT_THREAD_ENTRY_MODE, NativeTypeConversion.booleanToString(entryMode));

        return ret;
    }

    public static final void setCurrentCommentThread(Scope scope, CommentThread thread) {
        scope.setVariable(VAR_CURRENT_COMMENT_THREAD, thread);
    }

    public static final CommentThread getCurrentCommentThread(Scope scope) {
        return (CommentThread) scope.getVariable(VAR_CURRENT_COMMENT_THREAD);
    }

}
