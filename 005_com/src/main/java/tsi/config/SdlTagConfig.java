/*
 * Holds one SDL tag type's configuration and turns it into tags. Setting the configuration picks a
 * creator. A 'class' property selects a loaded Tag class built through the default loader;
 * otherwise a non-blank 'sdl' property makes the tag an alias of that SDL template. createTag
 * applies the current creator to the stored configuration and the containing template, and on an
 * exception logs it and asks the given factory for a replacement.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;
import com.bralatix.sdk.sdl.tag.lang.SdlAliasTag;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;

public final class SdlTagConfig extends ConfiguredElement
{

  public SdlTagConfig(Configuration config) {
    super(config);
  }
    /**
     * Shared default loader used both to load the tag class and to build class-based tags.
     */
    private static final ConfiguredElementLoadingService elementLoader()
    {
        return AbstractConfiguredElementFactory.defaultLoader();
    }

    /**
     * A creator maps a configuration and a containing template to a new tag, and reports the class
     * name of the tags it makes.
     */
    private abstract static class AbstractTagCreator<T extends Tag> implements BiFunction<Configuration, CompiledTemplate, T>
    {
        public abstract String getTagClassName();
    }

    private static final class NormalTagCreator extends AbstractTagCreator<Tag>
    {
        private final Class<? extends Tag> tagClass;

        private NormalTagCreator(Class<? extends Tag> tagClass)
        {
            this.tagClass = tagClass;
        }

        @Override
        public final String toString()
        {
            return tagClass.toString();
        }

        /**
         * The tag is built from the configuration itself, whose class property names the type;
         * tagClass serves only for messages and the check below. Failure returns null, except for
         * PassThroughTag, where an Error is thrown because the no-op fallback itself cannot be
         * built.
         */
        @Override
        public final Tag apply(Configuration config, CompiledTemplate container)
        {
            try
            {
                return elementLoader().createConfiguredElement(config, RUNTIME_TAG_CREATION_PARAMS);
            }
            catch (Exception e)
            {
                Debug.logError(e, "Failed to create SDL tag from " + tagClass);

                if (PassThroughTag.class.equals(tagClass))
                    throw new Error("Can't retrieve tag or no-op replacement tag.", e);
                else
                    return null;
            }
        }

        @Override
        public final String getTagClassName()
        {
            return tagClass.getName();
        }
    }

    private static final class SdlAliasTagCreator extends AbstractTagCreator<SdlAliasTag>
    {
        private final String sdlTemplateSpec;

        private SdlAliasTagCreator(String sdlTemplateSpec)
        {
            this.sdlTemplateSpec = sdlTemplateSpec;
        }

        @Override
        public final String toString()
        {
            return "SDL Alias ->" + sdlTemplateSpec;
        }

        /**
         * Each call makes a new alias tag bound to the container and template spec, then hands it
         * the configuration.
         */
        @Override
        public final SdlAliasTag apply(Configuration config, CompiledTemplate container)
        {
            SdlAliasTag alias = new SdlAliasTag(container, sdlTemplateSpec);
            alias.setConfiguration(config);
            return alias;
        }

        @Override
        public final String getTagClassName()
        {
            return SdlAliasTag.class.getName();
        }
    }

    /**
     * Instance parameters used to create SDL tags at runtime from their configurations.
     */
    private static final InstanceParameters<Tag> RUNTIME_TAG_CREATION_PARAMS = SimplestInstanceParameters.withDefaultOptions(Tag.class, null);

    /**
     * 'class' takes precedence: when present the 'sdl' property is ignored, and a class that
     * cannot be loaded is an error rather than a reason to try 'sdl'.
     */
    private static final AbstractTagCreator<?> getTagCreator(Configuration config) throws ConfigurationException
    {
        if (config.hasProperty("class"))
        {
            Class<? extends Tag> tagClass = elementLoader().loadValidatedInstanceClass(config, "class", Tag.class, null);
            if (tagClass != null)
                return new NormalTagCreator(tagClass);
            else
                throw new ConfigurationException("The class referred to by the class property could not be loaded.");
        }

        // Without a class property, the tag must be defined as an alias of an SDL template.
        String sdlTemplateSpec = SimpleProperties.loadString(config, PROP_NAME_SDL);

        if (StringUtils.isNotBlank(sdlTemplateSpec))
            return new SdlAliasTagCreator(sdlTemplateSpec);
        else
            throw new ConfigurationException("Neither the class property nor the sdl property are defined." +
                    " At least one must be specified to indicate the definition for this SDL tag.");
    }

    /**
     * Determine whether the specified test configuration would define an SDL tag creator if
     * used to load an SdlTagConfig object.
     *
     * @param testConfig   Test configuration to check for viability.
     * @param errorStream  print stream for error description output.
     * @return             Whether the specified test configuration would define an SDL tag creator.
     */
    private static final boolean hasValidTagCreator(Configuration testConfig, PrintWriter errorStream)
    {
        try
        {
            getTagCreator(testConfig); // invoke, don't track return value.
            return true;
        }
        catch (ConfigurationException e)
        {
            errorStream.println("Failed to load an SDL Tag from " + testConfig + ": " + e);
            return false;
        }
    }

    @Override
    public final String toString()
    {
        return super.toString() + ":[" + tagCreator + "]";
    }


    @Override
    public final boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream)
    {
        if (hasValidTagCreator(testConfig, errorStream))
            return false;
        return true;
    }

    /**
     * The base configuration is stored first, then the creator is rebuilt from it.
     * ConfigurationException must be unchecked, since none is declared, and it propagates to the
     * caller.
     */
    @Override
    public final void setConfiguration(Configuration config)
    {
        super.setConfiguration(config);
        tagCreator = getTagCreator(config);
    }

    /**
     * Only thrown exceptions take the fallback; a creator that returns null, as NormalTagCreator
     * does after a failed build, gives null here. The fallback passes a null name to the factory.
     */
    public final Tag createTag(SdlFactory_ factory, CompiledTemplate container)
    {
        try
        {
            return tagCreator.apply(getConfiguration(), container);
        }
        catch (Exception e)
        {
            Debug.logError(e, "Failed to create tag via " + tagCreator);
            return factory.createTag(container, null);
        }
    }


    /**
     * Alias tags report SdlAliasTag's class name, not the template they point to.
     */
    public final String getTagClassName()
    {
        return tagCreator.getTagClassName();
    }

    /**
     * Null until setConfiguration runs; volatile so that a creator replaced by a later
     * setConfiguration is seen by other threads calling createTag.
     */
    private volatile AbstractTagCreator<?> tagCreator;

    /**
     * Names the SDL template that an alias tag stands for.
     */
    private static final String PROP_NAME_SDL = "sdl";
}
