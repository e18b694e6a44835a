/*
 * Supplies the label names that the scoped reclassification added, for the shared null and type
 * checks of ReclassificationLabelNamesTag.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

public final class ReclassificationAdded extends ReclassificationLabelNamesTag {

    public ReclassificationAdded(Configuration config) {
        super(config);
    }

    @Override
    protected final Collection<? extends LabelName> getLabelNames(Scope scope, Reclassification recat) {
        return recat.getAdded();
    }
}
