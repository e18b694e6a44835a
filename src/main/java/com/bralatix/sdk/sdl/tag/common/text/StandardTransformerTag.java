package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Transformer;

/**
 * Provides a set of standardized behaviors by using one of the standard
 * {@link Transformer}s in {@link Transformer} by name.
 * 
 *
 */
public final class StandardTransformerTag extends TransformerTag {
    // === Constants 
    /**
     * The property name for the property giving the name of the standard transformer setting
     */
    private static final String PROP_NAME_STANDARD_TRANSFORMER_SETTING_NAME = "name"; //$NON-NLS-1$
    
    // === Instance Variables
    /**
     * The name of the standard transformer setting
     */
    private final String standardTransformerName;
    
    /**
     * Constructs a tag to invoke a standard transformer.
     * @param config This tag's configuration. Must specify a non-blank name.
     */
    public StandardTransformerTag(Configuration config) {
        super(config);
        // Read once at construction; a blank or missing name fails configuration instead of each
        // evaluation.
        this.standardTransformerName = getRequiredNonBlankProperty(config, PROP_NAME_STANDARD_TRANSFORMER_SETTING_NAME);
    }

    @Override
    protected final Transformer getTransformer(Scope scope) {
        // Looked up on every evaluation; an unknown name only logs a warning and returns null.
        Transformer standardTransformer = Transformer.getStandardTransformer(standardTransformerName);
        if(standardTransformer == null) {
            // The transformer name is included in the message so the misconfigured tag can be
            // found.
            logWarning(scope, new ConfigurationException(), "\"" + standardTransformerName + "\" does not seem to refer to a standard transformer setting"); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
        return standardTransformer;
    }
    
}
