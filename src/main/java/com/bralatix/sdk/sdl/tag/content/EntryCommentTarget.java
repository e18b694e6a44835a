package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Makes the item a comment entry points to the current item in the scope, for use inside the tag
 * body.
 */
public class EntryCommentTarget extends BooleanScopeTag
{
    public EntryCommentTarget(Configuration config)
    {
        super(config);
    }

    /**
     * Returns the comment target of the entry, or {@code null} if the entry is {@code null} or not a comment.
     */
    public static final Item getTargetItem(final Entry entry)
    {
        if(entry == null)
        {
            return null;
        }
        // Non-comment entries give null without calling getCommentTarget().
        if(!entry.isComment())
        {
            return null;
        }
        return entry.getCommentTarget();
    }

    /**
     * This tag returns true if the current entry is a comment and has a known comment target, and then
     * sets the current item of the scope to the result of {@link Entry#getCommentTarget()}.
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
        final Item target = getTargetItem(entry);
        // A missing target leaves the current item of the scope unchanged.
        if (target == null) {
            return false;
        } else {
            scope.setCurrentItem(target);
            return true;
        }
    }
}
