/*
 * Configures tags that become SdlAliasTag instances bound to one SDL template spec. The
 * one-argument factory reads the spec from the required, non-blank "sdl" property. The
 * two-argument factory takes the spec as given. Each tag created gets this configuration, the
 * compiled template that contains it and the stored spec.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.SdlAliasTag;

import tsi.sdk.sdl.SdlFactory_;

public final class AliasSdlTagConfig
extends SdlTagConfig
{
    public static final String PROP_NAME_SDL = "sdl";
    
    /**
     * Fails through getRequiredNonBlankProperty when "sdl" is missing or blank, so no instance is
     * built from a blank spec.
     */
    public static final AliasSdlTagConfig getInstance(final Configuration config)
    {
        return getInstance(config, getRequiredNonBlankProperty(config, PROP_NAME_SDL));
    }
    
    public static final AliasSdlTagConfig getInstance(final Configuration config, final String sdlTemplateSpec)
    {
        return new AliasSdlTagConfig(config, sdlTemplateSpec);
    }
    
    /**
     * Set once in the constructor and shared by every tag this config creates.
     */
    private final String sdlTemplateSpec;
    
    private AliasSdlTagConfig(final Configuration config, final String sdlTemplateSpec)
    {
        super(config);
        
        this.sdlTemplateSpec = sdlTemplateSpec;
    }
    
    @Override
    public final String toString()
    {
        return "SDL Alias -> " + sdlTemplateSpec;
    }
    
    @Override
    protected final Tag createTagImpl(final SdlFactory_ factory, final CompiledTemplate container)
    {
        // A new tag is built on every call, all bound to the same spec.
        return new SdlAliasTag(this.getConfiguration(), container, this.sdlTemplateSpec);
    }

    @Override
    public final Class<? extends Tag> getObjectType()
    {
        return SdlAliasTag.class;
    }
}
