/*
 * Fills the inherited project select from a scope variable rather than the project set, which is
 * ignored.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

public final class SelectProjectVariable extends SelectProject {
    public SelectProjectVariable(Configuration config) {
		super(config);
	}

    public final ProjectIterator getProjectIterator(Scope scope, ProjectSet allprojects) {
    	Configuration config = getConfiguration();
    	// The variable name comes from the "variable" configuration property and defaults to this
    	// tag's configuration name. The cast below fails unless that variable holds a
    	// ProjectIterator.
    	String variableName = SimpleProperties.loadString(config, "variable", config.getName());
        return (ProjectIterator)scope.getVariable(variableName);
    }
    
}
