/*
 * Supplies the Transformer for an HTML-to-plain-text tag, choosing on each call from the
 * withEntities attribute, as resolved in the given scope, between the entities variant and the
 * plain one.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Transformer;

/**
 * Transforms HTML to Plain Text.
 */
public final class TransformHtmlToPlainText extends Transform {
    public TransformHtmlToPlainText(Configuration config) {
        super(config);
    }

    private static final String ATTR_WITH_ENTITIES = "withEntities";

    @Override
    public final Transformer getTransformer(Scope scope) {
        // The attribute is read with a null default and handed to stringToBoolean with true as the
        // fallback argument; a true result selects the entities variant.
        if (NativeTypeConversion.stringToBoolean(this.getAttributeValue(ATTR_WITH_ENTITIES, scope, null), true)) {
            return Transformer.htmlToPlainTextWithEntities();
        }
        else {
            return Transformer.htmlToPlainText();
        }
    }
}
