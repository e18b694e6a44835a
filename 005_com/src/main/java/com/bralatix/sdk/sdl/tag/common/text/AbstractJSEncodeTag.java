package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.JavaScriptUtil;

import java.io.PrintWriter;

/**
 * An abstract base class for JavaScript-centric encoding tags.
 */
public abstract class AbstractJSEncodeTag extends TransformingTag {
	/**
	 * The encoding modes.
	 */
	protected enum Mode {
		/** Output as a JavaScript literal.*/
		NORMAL,
		
		/** Output as a JSON literal.*/
		JSON;
	}
	
	private static final String ATTR_GWT_COMPATIBLE = "gwtCompatible";
	private static final String ATTR_HTML_COMPATIBLE = "htmlCompatible";
	
	/**
	 * The mode is fixed per subclass through the constructor, and the switch below covers both
	 * values.
	 */
	private final Mode mode;
	
	/**
	 * Create the encoding tag for the given mode of operation.
	 * @param mode the encoding mode
	 */
	protected AbstractJSEncodeTag(final Mode mode) {
		this.mode = mode;
	}
	
	@Override
    protected final void applyTransformation(final Scope scope,
	        final PrintWriter output, final String childResult) {
		switch (mode) {
			case NORMAL:
			    // The attributes are read on each call, so they may be dynamic per scope.
			    JavaScriptUtil.printJavascriptLiteral(output, childResult, useHtmlCompatible(scope));
				break;
				
			case JSON:
			    JSONUtil.printJsonLiteral(output, childResult, useHtmlCompatible(scope));
				break;
		}
    }

	/**
	 * Get whether the literal should be encoded in its HTML-compatible form.  The gwtCompatible attribute
	 * gives the default when htmlCompatible isn't set.
	 *  
	 * @param scope the scope
	 * @return true if the HTML-compatible encoding should be used.
	 */
	private final boolean useHtmlCompatible(final Scope scope) {
    	// An absent or unparseable gwtCompatible value defaults to false. Example:
    	// gwtCompatible="true" with no htmlCompatible gives true.
    	boolean defaultHtmlCompatible = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_GWT_COMPATIBLE, scope), false);
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_HTML_COMPATIBLE, scope), defaultHtmlCompatible);
	}
	
}
