package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Remaps a function to another function.
 * 
 * Ex: remap template="foo" override="bar"
 */
public class SdlRemap extends Tag {
    public static final String ATTR_TEMPLATE = "template";
    public static final String ATTR_OVERRIDE = "override";
	/**
     * Evaluates the remap instruction for the current scope. 
     * 
     * There are three possible behaviors:
     * 1) template="foo" override="bar"
     *    This will map "foo" to "bar" in the scope's function map.
     * 2) template="foo" override=""
     *    This does nothing.
     * 3) template="foo"
     *    This will look for the value mapped to "foo" and output it.
     * 
     * Without a template attribute nothing happens.
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // A null default lets an absent attribute be told apart from one that is present but
        // empty, which the branches below depend on.
        String template = getAttributeValue(ATTR_TEMPLATE, scope, null);
        String override = getAttributeValue(ATTR_OVERRIDE, scope, null);

        // Without a template there is nothing to map or look up, so the tag outputs nothing and
        // changes nothing.
        if (template != null) {
            Map<String, String> mapping = scope.getFunctionMapping();
        	if (override != null) {
                // map function
	        	if (override.length() > 0) {
	        	    // An empty override is skipped, so override="" leaves any existing mapping for
	        	    // the template in place.
	        	    mapping.put(template, override);
	        	}
            } else {
                // evaluate the mapping
        	    override = mapping.get(template);
        	    // An unmapped template prints nothing rather than the literal "null".
        	    if (override != null) {
        		    out.print(override);
        	    }
            }
        }
    } /** eval **/

}
