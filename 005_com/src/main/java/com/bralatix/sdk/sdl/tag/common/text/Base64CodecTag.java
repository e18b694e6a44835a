/*
 * Base64-encodes or decodes the tag's evaluated body. The direction is fixed once from the
 * "method" configuration property, and the alphabet is chosen on each evaluation by the "mode"
 * attribute. setConfiguration resolves the method, and validateConfiguration reports a blank or
 * unrecognised method. applyTransformation then prints through GWT's Base64Utils when the mode is
 * "gwt", or through Base64Util otherwise. Text goes to and from bytes with the internal encoding
 * in both directions.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.google.gwt.user.server.Base64Utils;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public class Base64CodecTag extends TransformingTag {

    public static final String PROP_NAME_METHOD = "method";
    public static final String METHOD_ENCODE = "encode";
    public static final String METHOD_DECODE = "decode";
    
	public static final String ATTR_MODE = "mode";
	public static final String MODE_MIME = "mime";
	public static final String MODE_GWT = "gwt";

	/**
	 * This is volatile so that a value set in setConfiguration is visible to threads that later
	 * evaluate the tag.
	 */
	private volatile Method method;

	/**
	 * Like printDecoded, but this returns the text instead of writing it.
	 */
	private static final String getDecoded(final String content, final boolean useGwtMode) {
	    if (useGwtMode) {
    		byte[] bytes = Base64Utils.fromBase64(content);
    		return Encoding.getStringWithInternalEncoding(bytes);
	    }
		return Base64Util.getDecodedString(content, Debug.sdl);
	}
	/**
	 * Like printEncoded, but this returns the Base64 text instead of writing it.
	 */
	private static final String getEncoded(final String content, final boolean useGwtMode) {
	    if (useGwtMode) {
    		byte[] bytes = Encoding.getBytesForInternalEncoding(content);
    		return Base64Utils.toBase64(bytes);
	    }
		return Base64Util.getEncodedString(Encoding.getBytesForInternalEncoding(content));
	}
	private static final void printDecoded(final String content, final boolean useGwtMode, final PrintWriter output) {
        if (useGwtMode) {
            byte[] bytes = Base64Utils.fromBase64(content);
            output.print(Encoding.getStringWithInternalEncoding(bytes));
        } else {
            Base64Util.printDecodedString(content, false, output, Debug.sdl);
        }
	}
	private static final void printEncoded(final String content, final boolean useGwtMode, final PrintWriter output) {
	    if (useGwtMode) {
	        byte[] bytes = Encoding.getBytesForInternalEncoding(content);
	        output.print(Base64Utils.toBase64(bytes));
	    } else {
	        Base64Util.printEncodedString(Encoding.getBytesForInternalEncoding(content), -1, output, Debug.sdl);
	    }
	}

	private static enum Method {

	    DECODE, ENCODE;
	    
	    /**
	     * This resolves the method named by the configuration's "method" property.
	     */
	    public static final Method get(final GetProperty config) {
	        String methodName = SimpleProperties.loadString(config, PROP_NAME_METHOD);
	        return get(methodName);
	    }
	    
	    public static final Method get(final String method) {
	        // enumFromString is given null as its fallback for names it doesn't match.
	        return ObjectsUtil.enumFromString(Method.class, method, null);
	    }
	    
	    /**
	     * This follows the error-flag convention, where true means a problem was printed to
	     * errorStream. isBlank treats null, empty and whitespace-only names alike.
	     */
	    public static final boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
	        String methodName = SimpleProperties.loadString(config, PROP_NAME_METHOD);
            if (StringUtils.isBlank(methodName)) {
                ConfiguredElement.printRequiredPropertyMissingOrEmpty(errorStream, PROP_NAME_METHOD);
                return true/* error */;
            }
            if (Method.get(methodName) == null) {
                errorStream.println("The " + PROP_NAME_METHOD + " property must be set to one of encode or decode.");
                return true/* error */;
            }
            return false;
	    }
	    
	}
	
	@Override
	public void setConfiguration(final Configuration c) {
	    // The superclass applies its configuration first, and then the method is resolved from the
	    // same configuration.
	    super.setConfiguration(c);

	    method = Method.get(c);
	}
	
	@Override
    public boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
	    // Both checks are evaluated into variables before the ||, so each one prints its messages
	    // even when the other has already failed.
	    boolean genericProblem = super.validateConfiguration(config, errorStream);
	    boolean methodProblem = Method.validateConfiguration(config, errorStream);
        return genericProblem || methodProblem;
    }

    @Override
    protected final void applyTransformation(
            final Scope scope, final PrintWriter output, final String childResult) {
        // The mode is read per evaluation, so it can depend on the scope, unlike the method.
        final boolean useGwtMode = useGwtMode(scope);
        switch (method) {
        
            case DECODE:
                printDecoded(childResult, useGwtMode, output);
                break;
                
            case ENCODE:
                printEncoded(childResult, useGwtMode, output);
                break;
                
        }
        
    }
    
    protected boolean useGwtMode(final Scope scope) {
        // This is true only for "gwt" in any letter case. A missing attribute gives false, because
        // equalsIgnoreCase(null) is false.
        return MODE_GWT.equalsIgnoreCase(getAttributeValue(ATTR_MODE, scope));
    }
	
}
