/*
 * Condition tag that holds when the current entry's comment target item exists and its entry is
 * unpublished; in that case it also moves the scope's current item and entry to that target, so
 * the tag's body sees the target.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

public class EntryUnpublishedCommentTargetEntry extends BooleanScopeTag {
    public EntryUnpublishedCommentTargetEntry(Configuration config) {
        super(config);
    }

    @Override
    public boolean isTrue(Scope scope) {
        Item commentTargetItem = EntryCommentTarget.getTargetItem(scope.getCurrentEntry());
        if (commentTargetItem == null) {
            return false;
        }
        Entry commentTargetEntry = commentTargetItem.getEntry();
        if (commentTargetEntry.isPublished()) {
            return false;
        }
        // The scope is changed only on this true path, so a false result leaves the current item
        // and entry as they were.
        scope.setCurrentItem(commentTargetItem);
        scope.setCurrentEntry(commentTargetEntry);
        return true;
    }
}
