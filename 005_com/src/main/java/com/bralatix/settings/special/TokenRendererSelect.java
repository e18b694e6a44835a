/*
 * Offers every token renderer in the set named by the setting's "renderer_set" configuration. When
 * the SDK factory returns no set for that name, the choices are an empty list.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;

import java.util.Collections;
import java.util.List;

public final class TokenRendererSelect
    extends ConfiguredElementSelect<TokenRenderer>
{
    public static final String PROP_NAME_RENDERER_SET = "renderer_set";

    @Override
    protected final List<? extends TokenRenderer> getElements(final Context context)
    {
        final TokenRendererSet set = context.getSdkFactory().getTokenRendererSet(
                SimpleProperties.loadString(getConfiguration(), PROP_NAME_RENDERER_SET));
        if (set == null)
            return Collections.emptyList();
        // Renderers of the set retrieved as TokenRenderer instances.
        return set.getAll(TokenRenderer.class);
    }
}
