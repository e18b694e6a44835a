package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Renders a parameter of the URL which contains encoded values. Renders the
 * parameter 'name' raw, meaning the encoded parameter value is returned. Always
 * yields the encoded value from the current URL.
 * <h3>Configuration</h3>
 * <ul>
 * <li><code>name</code> (optional, string) - The name of the parameter to render.</li>
 * <li><code>default</code> (optional, string) - The default value to use if parameter
 * <code>name</code> is not set</li>
 * </ul>
 *
 */
public class UrlParamRawValue extends Tag {

    /**
     * The name of the parameter whose encoded value is to be included.
     */
	public static final String ATTR_NAME = "name";
	
	/**
	 * The default value to use if parameter <code>name</code> is not set.
	 */
	public static final String ATTR_DEFAULT = "default";

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
	public void eval(Scope scope, PrintWriter out) throws IOException {
		
		String value;
		
		String name = getAttributeValue(ATTR_NAME, scope);
		if (name == null) {
			value = getAttributeValue(ATTR_DEFAULT, scope);
		}
		else {
			value = scope.getContext().getUrl().getRawParameter(name);
		}
		if (StringUtils.isNotEmpty(value)) {
			out.print(value);
		}
		
	}

}
