/*
 * Builds the image parameters for an image tag that is rendered from the current token.
 * getParameters checks that the scope holds an ImageToken and a parameters object under a fixed
 * variable name. It then wraps that object in TokenImageParameters along with the tag's own
 * dimension, mode and attribute settings. The wrapper answers from the tag's settings first and
 * falls back to the token's parameters, so tag attributes win on shared keys.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.view.IncludeManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The image tag that emits HTML for the currently scoped {@link ImageToken}.
 */
public final class HTMLTokenImage extends HTMLImage {
    public HTMLTokenImage(Configuration config) {
        super(config);
    }

    
    /**
     * Image parameters of the token, with the tag's own settings layered on top.
     */
    private static class TokenImageParameters extends IncludeManager.ForwardingImageParameters {
        
        /**
         * The token-side parameters that the overrides fall back to when the tag sets nothing.
         */
        private final IncludeManager.ImageParameters imageTokenParams;
        private final boolean omitDimensions;
        private final Map<String, String> otherAttributes;
        private final IncludeManager.Mode preferredMode;
        
        public TokenImageParameters(IncludeManager.ImageParameters imageTokenParams, 
                boolean omitDimensions, Map<String, String> otherAttributes,
                IncludeManager.Mode preferredMode) {
            this.imageTokenParams = imageTokenParams;
            this.omitDimensions = omitDimensions;
            this.otherAttributes = otherAttributes;
            this.preferredMode = preferredMode;
        }

        @Override
        protected final IncludeManager.ImageParameters delegate() {
            return imageTokenParams;
        }

        @Override
        public final boolean omitDimensions() {
            // Either side can turn dimensions off, but the tag cannot turn them back on once the
            // token omits them.
            if (omitDimensions) {
                return true;
            }
            return super.omitDimensions();
        }

        @Override
        public final Map<String, String> getOtherAttributes() {
            // With no tag attributes, the inherited map is returned as is and no copy is made.
            if (otherAttributes.isEmpty()) {
                return super.getOtherAttributes();
            } else {
                // Starts from the token's attributes, so the tag's entries overwrite any with the
                // same key. For example, token {class=a} plus tag {class=b, alt=x} gives {class=b,
                // alt=x}, and class keeps its first position.
                Map<String, String> combined = new LinkedHashMap<>(super.getOtherAttributes());
                combined.putAll(otherAttributes);
                return combined;
            }
        }

        @Override
        public final IncludeManager.Mode getPreferredMode() {
            // A null mode means the tag set none, so the token's own preferred mode is used.
            if (preferredMode != null) {
                return preferredMode;
            }
            return delegate().getPreferredMode();
        }
        
    }

    @Override
    protected final IncludeManager.ImageParameters getParameters(Scope scope) {
        Token token = SDLTokenRenderer.getCurrentToken(scope);
        // Each failure below logs a warning and returns null instead of throwing.
        if (token == null) {
            logMissingObjectWarning(scope,ImageToken.class);
            return null;
        }
        if (!(token instanceof ImageToken)) {
            logWarning(scope,new IllegalArgumentException(),
                    "The currently scoped Token is not an ImageToken.");
            return null;
        }
        // The parameters come from a separate scope variable, not from the token itself, and the
        // token is only checked for its type.
        IncludeManager.ImageParameters imageTokenParams
                = scope.getVariable("token.html.image.parameters", IncludeManager.ImageParameters.class);
        if (imageTokenParams == null) {
            logMissingObjectWarning(scope,IncludeManager.ImageParameters.class);
            return null;
        }
        boolean omitDimensions = omitDimensions(scope);
        IncludeManager.Mode preferredMode = getPreferredMode(scope);
        Map<String, String> otherAttributes
            = IncludeManager.AbstractSimpleImageParameters.createAttributes(getAlternateText(scope), 
                getTitle(scope), getOtherAttributes(scope));
        return new TokenImageParameters(imageTokenParams, omitDimensions,
                otherAttributes, preferredMode);
    }

}
