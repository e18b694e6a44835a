/*
 * Resolves the reference in scope as a Reclassification and hands it to a subclass hook that picks
 * which label names to expose. A missing reference yields null with a missing-object warning, and
 * a reference of another kind yields an empty immutable list with a warning.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.LabelNameCollectionTag;

import java.util.Collection;

public abstract class ReclassificationLabelNamesTag extends LabelNameCollectionTag
{
    @Override
    protected final Collection<? extends LabelName> getLabelNames(Scope scope)
    {
        Reference ref = scope.getCurrentReference();
        if (ref == null)
        {
            logMissingObjectWarning(scope, Reference.class);
            return null;
        }

        try
        {
            // The cast is attempted directly, and the ClassCastException caught below is what
            // identifies a reference of another kind.
            return getLabelNames(scope, (Reclassification) ref);
        }
        catch (ClassCastException e)
        {
            logWarning(scope, e, "Currently scoped Reference " + ref + " is not a Reclassification");
            return ImmutableList.of();
        }
    }

    protected abstract Collection<? extends LabelName> getLabelNames(Scope scope, Reclassification recat);
}
