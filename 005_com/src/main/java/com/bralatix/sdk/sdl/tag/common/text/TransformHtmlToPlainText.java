/*
 * Chooses between two HTML-to-text transformers for the inherited transformer tag, depending on
 * whether the result is meant to be shown inside HTML. The "forHtml" attribute is read first, and
 * "withEntities" is read only when forHtml is absent.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Transformer;

public final class TransformHtmlToPlainText extends TransformerTag {

	private static final String ATTR_WITH_ENTITIES = "withEntities";
	private static final String ATTR_FOR_HTML = "forHtml";

	@Override
	protected final Transformer getTransformer(Scope scope) {
		if (forHtml(scope)) {
			return Transformer.htmlToTextOnlyForHtml();
		} else {
			return Transformer.htmlToTextOnly();
		}
	}

	private final boolean forHtml(Scope scope) {
		final Attribute forHtml = getAttributeByName(ATTR_FOR_HTML);
		if (forHtml != null) {
			return forHtml(scope, forHtml);
		}
		final Attribute withEntities = getAttributeByName(ATTR_WITH_ENTITIES);
		if (withEntities != null) {
			return forHtml(scope, withEntities);
		}
		// Neither attribute was given, so use the default.
		return true;
	}

	@SuppressWarnings("deprecation")
	private final boolean forHtml(Scope scope, Attribute attr) {
		// The fallback passed here is true, the same value used when neither attribute is present,
		// so both routes lean toward the for-HTML transformer.
		return NativeTypeConversion.stringToBoolean(
				attr.eval(scope), true);
	}

}
