/*
 * Prints a fixed string taken from the string configuration property. validateConfiguration
 * requires the property, setConfiguration loads it, and eval prints it unchanged on every
 * evaluation.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class StringLiteral extends Tag {
    
    private static final String PROP_NAME_STRING = "string";

    /**
     * volatile so the value loaded in setConfiguration is visible to evaluating threads; before
     * that it is null, which PrintWriter.print writes as "null".
     */
    private volatile String str;
    

    public final boolean validateConfiguration(final Configuration testConfig, final PrintWriter errorStream) {

        if (requireProperty(PROP_NAME_STRING, testConfig, errorStream)) {
            return true;
        }

        return false;
        
    }
    
    
    public final void setConfiguration(Configuration config) {

        super.setConfiguration(config);
        
        this.str = SimpleProperties.loadString(config, PROP_NAME_STRING);
        
    }
	
	
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
	
        out.print(str);
        
    }
    
    
}
