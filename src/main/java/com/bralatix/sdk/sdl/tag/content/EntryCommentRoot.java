package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public class EntryCommentRoot extends BooleanScopeTag
{
    public EntryCommentRoot(Configuration config)
    {
        super(config);
    }

    /**
     * This tag returns true if the current entry is a comment and has a known comment root, and then
     * sets the current item of the scope to the result of {@link Entry#getCommentRoot()}.
     * If those conditions are not met, no modification is performed on the scope.
     * @param scope A scope assumed to contain a current {@link Entry}
     */
    @Override
    public final boolean isTrue(final Scope scope)
    {
        final Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return false;
        }
        // A comment root is looked up only for comment entries, so any other entry always gives
        // false.
        if (entry.isComment()) {
            final Item target = entry.getCommentRoot();
            // A comment whose root is unknown gives false and leaves the current item as it was.
            if (target != null) {
                scope.setCurrentItem(target);
                return true;
            }
        }
        return false;
    }
}
