/*
 * Transformer tag whose transformer is a standard one, looked up by the name configuration
 * property. setConfiguration stores the name, and getTransformer resolves it through
 * Transformer.getStandardTransformer on each call. When the name matches none, it logs a warning
 * and returns null.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Transformer;

import java.io.PrintWriter;

public final class StandardTransformerTag extends TransformerTag {

    private static final String PROP_NAME_STANDARD_TRANSFORMER_SETTING_NAME = "name";

    /**
     * volatile makes the name written by setConfiguration visible to threads that later call
     * getTransformer; it stays null until configuration.
     */
    private volatile String standardTransformerName;

    
    public final boolean validateConfiguration(final Configuration testConfig, final PrintWriter errorStream) {
    	
    	// Validation succeeds only when requireNonEmptyProperty accepts the name property.
    	if (requireNonEmptyProperty(PROP_NAME_STANDARD_TRANSFORMER_SETTING_NAME, testConfig, errorStream)) {
    		return true;
    	}
    	
        return false;
        
	}
    

    public final void setConfiguration(Configuration config) {
	
		// The superclass configuration is applied before the name is read.
		super.setConfiguration(config);
		
		this.standardTransformerName = config.getProperty(PROP_NAME_STANDARD_TRANSFORMER_SETTING_NAME);
		
    }
	

    protected final Transformer getTransformer(final Scope scope) {
    	
        // Nothing is cached in the tag; the lookup runs again on each call.
        final Transformer standardTransformer = Transformer.getStandardTransformer(standardTransformerName);
        
        if (standardTransformer == null) {
        	
        	// The warning quotes the configured name, so a typo shows in the log.
        	logWarning(scope, new ConfigurationException(), "\"" + standardTransformerName + "\" does not seem to refer to a standard transformer setting");
        	
        	return null;
        
        }
        
		return standardTransformer;
		
		
	}
	
	
}
