/*
 * Renders a token by placing a set of signature requirement types into its scope under
 * token.signaturerequirementtypes. The types come from the token's sigreq_types property when that
 * loads. Otherwise every type is used.
 */
package com.bralatix.sigreq.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sigreq.SignatureRequirementType;
import com.bralatix.sigreq.SignatureRequirementUtil;

import java.util.ArrayList;
import java.util.List;

public final class SignaturesForHtml extends SDLTokenRenderer {
    private static final String TOKEN_PROP_NAME_SIGNATURE_REQUIREMENT_TYPES = "sigreq_types";
    private static final String VAR_NAME_TOKEN_SIGNATURE_REQUIREMENT_TYPES = "token.signaturerequirementtypes";

    public SignaturesForHtml(Configuration config) {
        super(config);
    }

    @Override
    public final boolean modifyScope(Token token, TokenContext tokenContext, com.bralatix.sdk.sdl.Scope scope) {
        SignatureRequirementUtil.setCurrentSignatureRequirementTypes(scope, VAR_NAME_TOKEN_SIGNATURE_REQUIREMENT_TYPES,
                getTypes(token));
        return true;
    }

    private final Iterable<? extends SignatureRequirementType> getTypes(Token token) {
        List<String> typeNames = new ArrayList<>();
        // A true result means names were read into typeNames, and those names are then resolved
        // through the util.
        if (SimpleProperties.loadListSingleProperty(token, TOKEN_PROP_NAME_SIGNATURE_REQUIREMENT_TYPES, typeNames,
                false)) {
            return SignatureRequirementUtil.getTypes(typeNames);
        } else {
            // Without the property, all types are shown, so a token needs no type list to render.
            return SignatureRequirementUtil.getAllTypes();
        }
    }

}
