/*
 * Overrides the name-based lookup so the tag always converts plain text to HTML with one fixed
 * transformer, and any name attribute is ignored.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Transformer;

@Beta
public final class TransformPlainTextToHtml extends TransformerTag {

	@Override
	protected final Transformer getTransformer(Scope scope) {
		return Transformer.textOnlyToHtml();
	}

}
