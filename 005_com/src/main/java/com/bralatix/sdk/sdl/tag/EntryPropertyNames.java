package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

public class EntryPropertyNames extends LoopTag {

	/** the attribute that specifies the name of the variable to export
	    the property names to */
	public static final String ATTR_SET = "set";
	
	/** If the attribute optionally contains true then the property names will
		be sorted. If set to false or not set then the order is implementation
		dependent. Default is false. */
	private static final String ATTR_SORT = "sort";
	
	/** the default variable to export to in scope if none is specified. */
	public static final String DEFAULT_SET_ATTR = "propname";
	
    public EntryPropertyNames(Configuration config) {
        super(config);
    }

    public void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        
        Entry curentry = scope.getCurrentEntry();
        Scope s = scope.create(this);
        
        if(curentry != null) {
            // A null name array is treated the same as no properties.
            String[] ePropNames = curentry.getProperties().getPropertyNames();
            
            if(ePropNames != null) {
            
                // Sorting is off unless the attribute is true, and ignores case, so "b" and "B"
                // sort next to each other.
                if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SORT, scope, null), false)) 
                	Arrays.sort(ePropNames, String.CASE_INSENSITIVE_ORDER);
                
                int max = getMaxAttribute(scope);
                String set = getAttributeValue(ATTR_SET, scope, DEFAULT_SET_ATTR);
                
                // Skip is an index offset here; a skip past the end runs no loop.
                for (int i = getSkipAttribute(scope); i < ePropNames.length; i++) {
                    if (!shouldContinueLoop(loopcounter++,
                                             i + 1 < ePropNames.length,
                                             s,
                                             max)) {
                        break;
                    }
                    
                    // The variable name comes from the "set" attribute, defaulting to "propname".
                    s.setVariable(set, ePropNames[i]);
                    evalChildren(s, out);
                }
            }
        }
        
        evalNones(loopcounter,s,out);    
    }

}
