/*
 * Filter tag that converts the output with JSONUtil.cvtString. The gwtCompatible attribute selects
 * the conversion variant.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.JSONUtil;

public final class JSONEncode extends FilterTag {
	public JSONEncode(Configuration config) {
		super(config);
	}

	private static final String ATTR_GWT_COMPATIBLE = "gwtCompatible";

	@Override
	public final String applyFilter(Scope scope, String output) {
		return JSONUtil.cvtString(output, useGwtCompatible(scope));
	}
	
	/**
	 * An absent or unparseable gwtCompatible attribute counts as false.
	 */
	private final boolean useGwtCompatible(Scope scope) {
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_GWT_COMPATIBLE, scope, null), false);
	}
}
