package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractLabelNameTag;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Entry#getLabelName()}.
 */
public final class Entry_LabelName extends AbstractLabelNameTag {
    
    public Entry_LabelName(Configuration config) {
        super(config);
    }

    @Override
	protected final LabelName getLabelName(Scope scope) {
        // The label name is fetched inside the lambda, keeping failures under the helper's
        // handling; null is the supplied fallback.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getLabelName(), null);
    }

}
