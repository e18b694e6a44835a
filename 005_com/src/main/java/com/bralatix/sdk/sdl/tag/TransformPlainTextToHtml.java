/*
 * Supplies a plain-text-to-HTML Transformer for this tag; it reads no attributes, so every call
 * returns Transformer.plainTextToHtml() whatever scope is passed.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Transformer;

@Beta
public final class TransformPlainTextToHtml extends Transform {
    public TransformPlainTextToHtml(Configuration config) {
        super(config);
    }

    @Override
    public final Transformer getTransformer(Scope scope) {
        return Transformer.plainTextToHtml();
    }
}
