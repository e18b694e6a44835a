package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

/**
 * Provides a variant of {@link SelectProject} in which the project iterator is taken
 * from a variable in scope that produces a {@link ProjectIterator}.
 */
public final class
SelectProjectVariable
        extends SelectProject
{
    public SelectProjectVariable(Configuration config) {
        super(config);
    }
    
    @Override
    protected final ProjectIterator
    getProjectIterator(Scope scope) {
        // The iterator comes from a scope variable; whatever that lookup yields, including null,
        // is used as the project list.
        return VariableTag.getVariableValue(this, scope, ProjectIterator.class);
    }
}
