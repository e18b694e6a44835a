/*
 * Filter tag that returns the output converted by FormUtil.cvtForJavaScript, with no attributes
 * read.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;

public final class JSEncode extends FilterTag {
	public JSEncode(Configuration config) {
		super(config);
	}

	@Override
	public final String applyFilter(Scope scope, String output) {
		return FormUtil.cvtForJavaScript(output);
	}
}
