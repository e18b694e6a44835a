package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;

/**
 * Renderer which renders nothing.
 *
 * This renderer ignores whatever token it renders, and it always reports being empty.
 *
 * Since this renderer ignores any config for which it is used, there is a factory method which
 * works without any config.
 *
 */
public final class NullRenderer extends TokenRenderer
{
    /**
     * Creates an instance of this renderer with an empty configuration for the specified name.
     *
     * @param tokenRendererName renderer name
     * @return instance of the renderer
     */
    public static final NullRenderer createInstanceForName(String tokenRendererName)
    {
        // The configuration is empty, since this renderer reads no properties.
        return new NullRenderer(SimpleProperties.getEmptyConfiguration(tokenRendererName));
    }


    public NullRenderer(Configuration configuration)
    {
        super(configuration);
    }


    // simple implementation of abstract methods


    @Override
    public final void render(Token token, TokenContext tokenContext, PrintWriter out)
    {
        // nothing to do
    }


    @Override
    public final boolean isEmpty(Token token, TokenContext tokenContext)
    {
        // Always empty, so callers can skip surrounding output.
        return true;
    }
}
