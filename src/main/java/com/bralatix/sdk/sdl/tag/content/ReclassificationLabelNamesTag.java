/*
 * Base for tags that list label names taken from the reference in scope, once it has been checked
 * to be a Reclassification. Subclasses choose which collection to return through the two-argument
 * getLabelNames.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.LabelNameCollectionTag;

import java.util.Collection;

public abstract class ReclassificationLabelNamesTag extends LabelNameCollectionTag {

    public ReclassificationLabelNamesTag(Configuration config) {
        super(config);
    }
    
    @Override
    protected final Collection<? extends LabelName> getLabelNames(Scope scope) {
        // Both failure cases log a warning, but they return different results: null when no
        // reference is in scope, an empty list when the reference has the wrong type.
        Reference ref = scope.getCurrentReference();
        
        if (ref == null)
        {
            logMissingObjectWarning(scope, Reference.class);
            return null;
        }
        else
        {
            try
            {
                // The cast is attempted directly, and a failure is caught below, so a plain
                // Reference never reaches the subclass.
                return getLabelNames(scope, (Reclassification) ref);
            }
            catch (ClassCastException ex) 
            {
                logWarning(scope, ex, "Currently scoped Reference " + ref + " is not a Reclassification");
                // An immutable empty list, so the caller sees no label names rather than null.
                return ImmutableList.of();
            }
        }
    }
    
    protected abstract Collection<? extends LabelName> getLabelNames(Scope scope, Reclassification recat);
}
