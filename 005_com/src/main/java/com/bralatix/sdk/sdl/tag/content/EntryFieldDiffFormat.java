/*
 * Includes the diff-format template of the EntryField in scope, resolving the target at every
 * evaluation instead of statically. When no field is in scope, it logs a warning and returns null
 * as the target.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DynamicIncludeTag;
import com.bralatix.sdk.token.EntryField;

public final class EntryFieldDiffFormat extends DynamicIncludeTag
{
    public EntryFieldDiffFormat()
    {
        super(null, "entry-field-diff-format#[field-name]");
    }

    @Override
    protected final boolean isStaticInclude()
    {
        return false;
    }

    @Override
    protected final String getTarget(Scope scope)
    {
        final EntryField entryField = scope.getCurrent(EntryField.class);

        if (entryField == null)
        {
            logMissingObjectWarning(scope, EntryField.class);
            return null;
        }

        // The target specification comes from the field itself, so each field can name its own
        // diff template.
        return entryField.getDiffFormatSdlTemplateSpecification();
    }
}
