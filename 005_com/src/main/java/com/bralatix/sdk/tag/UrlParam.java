package com.bralatix.sdk.tag;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>Renders a URL parameter value.
 * <h3>Configuration</h3>
 * <ul>
 * <li><code>name</code> (required, string) - The name of the parameter to render.</li>
 * <li><code>default</code> (optional, string, default empty string) - The text to render
 * if <code>name</code> is not present in the current URL</li>
 * <li><code>whitespace</code> (optional, boolean, default true) - Whether or not
 * whitespace (blank string) is rendered if <code>name</code> is present in the
 * current URL</li>
 * </ul>
 *
 */
public class UrlParam extends Tag {

    /**
     * The name of the parameter to render.
     */
	public static final String ATTR_NAME = "name";
	
	/**
	 * The text to render if parameter <code>name</code> is not present in the
	 * current URL.
	 */
	public static final String ATTR_DEFAULT = "default";
	
	/**
	 * Whether or not whitespace (blank string) is rendered if
	 * parameter <code>name</code> is present in the current URL.
	 */
	public static final String ATTR_WHITESPACE = "whitespace";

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
    	
    	if (value == null || isUnwantedWhitespace(scope, value)) {
    		value = getAttributeValue(ATTR_DEFAULT, scope, "");
    	}
    	else {
    		value = StringEscapeUtils.escapeHtml4(value);
    	}
    	
    	out.print(value);
    	
    }
    
    /**
     * Checks for whitespace when value is blank.
     * @param scope
     * @param value
     * @return
     */
    private boolean isUnwantedWhitespace(Scope scope, String value) {
    	boolean whitespace = NativeTypeConversion.string2boolean(getAttributeValue(ATTR_WHITESPACE, scope), true);
		return StringUtils.isBlank(value) && !whitespace;
    }
    
}
