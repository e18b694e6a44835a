package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;

/**
 * Fully qualifies the output of the children with the current url generator.
 */
public final class UrlUrlgenFullyQualify extends SimpleTransformingTag {

    public UrlUrlgenFullyQualify(Configuration config) {
        super(config);
    }

    @Override
    protected final String applyTransformation(Scope scope, String output) {
        // The children's whole output string is passed to fullyQualify by the current url
        // generator.
        return scope.getCurrentUrlGenerator().fullyQualify(output);
    }
}
