package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Tag;

import java.lang.reflect.InvocationTargetException;

import tsi.sdk.sdl.SdlFactory_;

/**
 * Configuration of one SDL tag name: knows the type of tag it makes and makes a new tag for each
 * use. NormalSdlTagConfig makes tags of a configured class, AliasSdlTagConfig tags that stand for
 * another SDL template.
 */
public abstract class SdlTagConfig extends ConfiguredElement
{
    public SdlTagConfig(Configuration config)
    {
        super(config);
    }

    /**
     * The type of the tags this configuration makes.
     */
    public abstract Class<? extends Tag> getObjectType();

    protected abstract Tag createTagImpl(SdlFactory_ factory, CompiledTemplate container)
        throws InvocationTargetException, InstantiationException, IllegalAccessException;

    /**
     * A tag that cannot be made is a configuration fault: the SDL factory calls this once while
     * loading the configuration, so a broken tag definition fails there.
     */
    public final Tag createTag(SdlFactory_ factory, CompiledTemplate container)
    {
        try
        {
            return createTagImpl(factory, container);
        }
        catch (InvocationTargetException e)
        {
            throw new ConfigurationException("Failed to create SDL tag via " + this, e.getCause());
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            throw new ConfigurationException("Failed to create SDL tag via " + this, e);
        }
    }

    public final String getTagClassName()
    {
        return getObjectType().getName();
    }
}
