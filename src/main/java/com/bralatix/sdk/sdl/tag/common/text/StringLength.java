/*
 * Replaces the transformed output with its length, counted in Java chars, written as a decimal
 * string.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;

/**
 * returns the length of its evaluation result. 
 * <p>
 * 	String Length
 */
public final class StringLength extends SimpleTransformingTag {
	public StringLength(Configuration config) {
		super(config);
	}

	@Override
    protected final String applyTransformation(Scope scope, String output) {
	
		// A null output gives "0", the same result as an empty string.
		if(output == null) {
			return "0"; //$NON-NLS-1$
		}
		return NativeTypeConversion.intToString(output.length());
	}
}
