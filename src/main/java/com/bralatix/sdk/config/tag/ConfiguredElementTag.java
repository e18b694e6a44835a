package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.sdl.tag.lang.SdlStack;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for tags that look up one ConfiguredElement by name and evaluate their body only when it is
 * found and eligible.
 */
public abstract class ConfiguredElementTag<C extends ConfiguredElement> extends BooleanScopeTag {

    public static final String ATTR_NAME = "name";
    public static final String ATTR_REQUIRE_ENABLED = "requireenabled";

    public ConfiguredElementTag(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        String name = getRequestedName(scope);
        // A blank name logs a missing object warning; a name that finds nothing only logs under
        // sdl debug.
        if (!StringUtils.isBlank(name)) {
            C configuredElement = getConfiguredElement(scope, name);
            if (configuredElement == null) {
                if (Debug.sdl.enabled()) Debug.sdl.println("No ConfiguredElement could be found called '" + name + "' - "
                                                           + SdlStack.getSdlStackTrace(scope));
            } else {
                if (isEligible(scope, configuredElement)) {
                    // Set as current before modifyScope so subclasses see the element and its
                    // properties already in scope.
                    ConfiguredElementsTag.setCurrentConfiguredElement(scope, configuredElement);
                    modifyScope(scope, configuredElement);
                    return true;
                } else if (Debug.sdl.enabled()) {
                    Debug.logInfo(Debug.sdl, configuredElement + " was found but was not eligible for inclusion here.", scope);
                }
            }
        } else {
            logMissingObjectWarning(scope, new ConfigurationException("No " + getElementTypeName() + " designated."));
        }
        
        return false;
    }
    
    /**
     * The name being requested. By default this retrieves the 'name' attribute, but
     * providers can do this differently.
     * 
     * @param scope
     * @return
     */
    protected String getRequestedName(Scope scope) {
        String requestedName = getAttributeValue(ATTR_NAME, scope);
        
        // Allow for the tag's configuration name to assume the name.
        if (requestedName == null) requestedName = getConfiguration().getProperty(ATTR_NAME);
        
        return requestedName;
    }
    
    /**
     * Returns the ConfiguredElement, identified by this tag, from the configuration factory.
     * @param scope
     * @param name
     * @return
     */
    protected abstract C getConfiguredElement (Scope scope, String name);

    /**
     * Logic to potentially modify the scope before letting it evaluate its children.
     * @param underlyingScope Scope before any evaluation of this tag is done.
     * @param configuredElement C
     */
    protected abstract void modifyScope (Scope underlyingScope, C configuredElement);
    
    /**
     * Return true if the provided ConfiguredElement can be successfully included here and
     * its children should be evaluated.
     * 
     * This doesn't need to throw warnings if something is not eligible, since it might be eligible elsewhere.
     * 
     * @param scope
     * @param element
     * @return
     */
    protected boolean isEligible (Scope scope, C element) {
        return true;
    }
    
    
    /**
     * @return The name of the element's type for use in logging.
     */
    protected String getElementTypeName () {
        return "element";
    }
    
    /**
     * @param scope
     * @return True if the element requested be enabled.
     */
    protected boolean requireEnabled (Scope scope) {
        // A missing or unparseable attribute defaults to false, so enabled state is not checked.
        boolean requireEnabled = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_REQUIRE_ENABLED, scope), false);
        
        return requireEnabled ? true : false;
    }
}
