package tsi.sdk.settings.containers;

/**
 * A Container that uses templates (based on {@link com.bralatix.sdk.ConfiguredElement}) to generate properties,
 * using {@link tsi.config.ConfigFile} as the default element type.
 */
public class FileTemplateEdit extends tsi.sdk.settings.containers.AbstractFileTemplateEdit<com.bralatix.sdk.ConfiguredElement>{

    /**
     * Templates must produce ConfiguredElement subtypes; ConfigFile is used when a template names
     * no type.
     */
    @Override
    protected final Class<com.bralatix.sdk.ConfiguredElement> getElementSuperType(){
        return com.bralatix.sdk.ConfiguredElement.class;
    }

    @Override
    protected final Class<? extends com.bralatix.sdk.ConfiguredElement> getElementDefaultType(){
        return tsi.config.ConfigFile.class;
    }

}
