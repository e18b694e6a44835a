package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

/**
 * A base class for creating tag operate on ConfiguredElements.
 * <p>
 * This tag, when it evaluates the body, adds the ConfiguredElement
 * into the current scope.
 */
public abstract class ConfiguredElementTag<C extends ConfiguredElement> extends BooleanScopeTag {
    protected ConfiguredElementTag(Configuration config) {
        super(config);
    }


    /**
     * Use the ConfiguredElement specified by this name.  If name is
     * not specified the name from the tag configuration - if any - is used.
     */
    public static final String ATTR_NAME = "name";

    /**
     * The ConfiguredElement we found
     */
    public static final String VAR_CURRENT_CONFIGURED_ELEMENT = "current.ConfiguredElement"; 

    public boolean isTrue(Scope scope) {
        // The tag attribute wins; the configured name is only the fallback, and either may be
        // null.
        String requestedName = getAttributeValue(ATTR_NAME,scope,getConfiguration().getProperty(ATTR_NAME));
        C element = getConfiguredElement(scope,requestedName);
        
        if (element == null) {
            if (Debug.sdltemplate.enabled()) Debug.sdltemplate.println("No ConfiguredElement could be found called '"+requestedName+"' - "+SdlStack.getSdlStackTrace(scope));
            return false;
        }
        
        // Publishes the element and its configuration as the current property source before
        // subclasses add their own variables.
        ConfiguredElements.setCurrentConfiguredElement(scope,element);
        modifyScope(scope,element);
        
        return true;
    }

    protected abstract C getConfiguredElement(Scope scope, String name);
    protected abstract void modifyScope(Scope scope,C element);
    
}
