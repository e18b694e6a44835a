/*
 * Boolean scope tag that is true only when the EntryField in scope has a filter group. On true, it
 * makes that group the current property source for the tag's scope.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.token.EntryField;

public final class EntryFieldFilterGroup extends BooleanScopeTag
{
    @Override
    public final boolean isTrue(Scope scope)
    {
        final EntryField entryField = scope.getCurrent(EntryField.class);

        if (entryField == null)
        {
            logMissingObjectWarning(scope, EntryField.class);
            return false;
        }

        final Configuration filterGroup = entryField.getFilterGroup();

        if (filterGroup == null)
        {
            // A field without a filter group yields false without a warning, unlike a missing
            // field.
            return false;
        }

        // The property source is installed only on the true branch, so a false result leaves the
        // scope untouched.
        PropertyProvider.setCurrentGetProperty(scope, filterGroup);
        return true;
    }
}
