/*
 * Transforms its rendered output by passing it through the current URL generator's fullyQualify
 * and returning the result.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;

public final class UrlUrlgenFullyQualify extends SimpleTransformingTag {

	@Override
	protected final String applyTransformation(Scope scope, String output) {
		return scope.getCurrentUrlGenerator().fullyQualify(output);
	}
}
