package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>Similar to UrlParam this always parses the config 'name' parameter as a
 * long number. If the parameter is not present the 'default' value is parsed
 * instead.
 *
 */
public class UrlParamNumeric extends UrlParam {

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {
      	
    	// param name
    	String name = getAttributeValue(ATTR_NAME, scope, null);
    	
    	// value
    	String value = null;
    	if (name != null) {
    		value = scope.getContext().getUrl().getParameter(name);
    	}
    	
    	if (value == null) {
    		value = getAttributeValue(ATTR_DEFAULT, scope, "");
    	}
    	
    	if (value != null) {
    		try {
    			long val = Long.parseLong(value);
    			value = String.valueOf(val);
    		} catch (NumberFormatException e) {
    			value = "";
    		}
    	}
    	
    	out.print(value);
    	
    }

}
