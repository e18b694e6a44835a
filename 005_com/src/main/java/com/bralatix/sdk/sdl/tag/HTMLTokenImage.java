package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.view.IncludeManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Renders the image of the current ImageToken. Attributes set in the SDL take precedence over the
 * token's own parameters.
 */
public final class HTMLTokenImage extends HTMLImage {
    public HTMLTokenImage(Configuration config) {
        super(config);
    }


    /**
     * Specialized {@link IncludeManager.ImageParameters} implementation that uses image token info if existing but
     * lets the existence of the {@code alt} attribute and other attributes in the SDL override any such information.
     */
    private static class TokenImageParameters extends IncludeManager.ForwardingImageParameters {
        private final IncludeManager.ImageParameters imageTokenParams;
        private final boolean omitDimensions;
        private final Map<String, String> otherAttributes;
        private final IncludeManager.Mode preferredMode;

        public TokenImageParameters(IncludeManager.ImageParameters imageTokenParams, boolean omitDimensions, Map<String, String> otherAttributes, IncludeManager.Mode preferredMode) {
            this.imageTokenParams = imageTokenParams;
            this.omitDimensions = omitDimensions;
            this.otherAttributes = otherAttributes;
            this.preferredMode = preferredMode;
        }

        @Override
        protected final IncludeManager.ImageParameters delegate() {
            return imageTokenParams;
        }

        //
        // Adds "omitDimensions" as reason to omit returning its dimensions
        //
        @Override
        public final boolean omitDimensions() {
            // The SDL flag can only add a reason to omit dimensions. It never forces dimensions
            // back in when the token omits them.
            if (omitDimensions) {
                return true;
            }
            return super.omitDimensions();
        }

        //
        // Adds other attributes configured in the SDL as attributes
        //
        @Override
        public final Map<String, String> getOtherAttributes() {
            // Returns the token's map unchanged when the SDL adds nothing, which avoids a copy.
            if (otherAttributes.isEmpty()) {
                // No overridden attributes
                return super.getOtherAttributes();
            }

            /*
            Overridden attributes:
            Start with parent then add the other attributes to support overriding.
             */

            Map<String, String> allAttributes = new LinkedHashMap<>(super.getOtherAttributes());
            // putAll runs after the token's attributes are copied, so an SDL value wins on a
            // duplicate key. LinkedHashMap keeps the token's attributes first.
            allAttributes.putAll(otherAttributes);

            return allAttributes;
        }

        //
        // Overrides parent to support any mode configured in the SDL
        //
        @Override
        public final IncludeManager.Mode getPreferredMode() {
            if (preferredMode != null) {
                //
                // A specific mode configured in the SDL trumps any mode parsed in during image parameter parsing.
                //
                return preferredMode;
            }

            return delegate().getPreferredMode();
        }
    }

    @Override
    protected final IncludeManager.ImageParameters getParameters(final Scope scope) {
        // The tag writes nothing unless an ImageToken is the current token and its parameters are
        // present in the scope variable.
        Token token = SDLTokenRenderer.getCurrentToken(scope);

        if (token == null) {
            // This tag needs an ImageToken context token.
            logMissingObjectWarning(scope, ImageToken.class);
            return null;
        } else if (!(token instanceof ImageToken)) {
            // The current token must be an ImageToken.
            logWarning(scope, new IllegalArgumentException(), "The currently scoped Token is not an ImageToken.");
            return null;
        }

        // The image parameters of the token are expected in the SDL scope.
        IncludeManager.ImageParameters imageTokenParams = scope.getVariable(
            "token.html.image.parameters", IncludeManager.ImageParameters.class
        );

        if (imageTokenParams == null) {
            // Should have found it
            logMissingObjectWarning(scope, IncludeManager.ImageParameters.class);
            return null;
        }

        boolean omitDimensions = omitDimensions(scope);
        IncludeManager.Mode preferredMode = getPreferredMode(scope);
        // Alt text and title are merged into the other attributes so that they override the
        // token's values through getOtherAttributes.
        Map<String, String> otherAttributes = IncludeManager.AbstractSimpleImageParameters.createAttributes(
            getAlternateText(scope), getTitle(scope), getOtherAttributes(scope)
        );
        return new TokenImageParameters(imageTokenParams, omitDimensions, otherAttributes, preferredMode);
    }
}
