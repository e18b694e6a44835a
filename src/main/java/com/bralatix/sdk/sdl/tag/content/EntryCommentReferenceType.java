package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Returns whether the current {@link Entry} in a {@link Scope} has a
 * {@link Entry#getCommentReferenceType() comment reference type}.
 * If so, that reference type is made the current reference type in the scope.
 */
@SuppressWarnings("squid:S2160") // equals & hashcode
public final class EntryCommentReferenceType extends BooleanScopeTag
{
    public EntryCommentReferenceType(Configuration config)
    {
        super(config);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        final Entry curEntry = scope.getCurrentEntry();
        if (curEntry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return false;
        }
        // A comment entry may still have no reference type; then the tag is false and the scope
        // stays unchanged.
        final ReferenceType refType = curEntry.getCommentReferenceType();
        if (refType == null) {
            return false;
        }
        scope.setCurrent(ReferenceType.class, refType);
        return true;
    }
}
