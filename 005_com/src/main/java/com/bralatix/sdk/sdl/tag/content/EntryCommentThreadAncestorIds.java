package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.List;

/**
 * Loops through the comment thread ancestor {@link TractionId}s of the current {@link Entry}.
 * @see Entry#getCommentThreadAncestors()
 */
public final class EntryCommentThreadAncestorIds extends SimpleAbstractForeach<TractionId>
{
    @Override
    public final List<TractionId> getSource(Scope scope)
    {
        final Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        // The ancestors come in the order the entry gives them, and that order is the loop order.
        return entry.getCommentThreadAncestors();
    }
}
