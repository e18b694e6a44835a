package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#getProject()}.
 */
public final class Entry_LabelName_Project extends AbstractProjectTag {
        
    public Entry_LabelName_Project(Configuration config) {
        super(config);
    }

    @Override
	protected final Project getProject(Scope scope) {
        // The three-step chain runs inside the lambda, keeping every link under the helper's
        // handling; null is the fallback passed in.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getLabelName().getProject(), null);
    }

}
