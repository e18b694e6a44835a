package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.UrlUtil;

import java.io.PrintWriter;

/**
 * Encode a snippet of content for safe use in a URL.
 */
public final class UrlEncode extends TransformingTag {

	@Override
	protected final void applyTransformation(final Scope scope,
	        final PrintWriter output, final String childResult) {
	    // The child output is URL-encoded and written straight to the output.
	    UrlUtil.printUrlEncoding(output, childResult);
	}
}
