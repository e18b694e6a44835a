/*
 * Resolves an event listener from the server's listener factory by the requested name and, if it
 * exists and is eligible, evaluates the tag body with it bound as a scope variable and its display
 * properties as the current property source. The base isTrue calls getConfiguredElement, then
 * isEligible, then modifyScope, in that order.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.config.EventListener;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;

public class EventListenerTag extends ConfiguredElementTag<EventListener> {

    public static final String ATTR_SET = "set";

    public EventListenerTag(Configuration configuration) {
        super(configuration);
    }
    
    @Override
    protected EventListener getConfiguredElement(Scope scope, String name) {
        // An unknown name logs a missing-object warning here and returns null, so the tag body is
        // skipped.
        EventListener listener = ServerConfiguration.getInstance().getEventListenerFactory().getListener(name);
        if (listener != null)
            return listener;
        else
        	logMissingObjectWarning(scope, new ConfigurationException("No such event listener '" + name + "'."));
        return null;
    }

    @Override
    protected final String getElementTypeName() {
        return "event listener";
    }

    @Override
    protected void modifyScope(Scope scope, EventListener configuredElement) {
        // The variable name comes from the set attribute and defaults to "listener".
        scope.setVariable(getAttributeValue(ATTR_SET, scope, "listener"), configuredElement);
        
        PropertyProvider.setCurrentGetProperty(scope, configuredElement.getDisplayProperties());
    }
    
    @Override
    protected final boolean isEligible(Scope scope, EventListener listener) {
        // With requireenabled true, both the listener and the server's event listener switch must
        // be on; otherwise any listener found is eligible.
        if (requireEnabled(scope)) {
            return listener.isEnabled() && scope.getContext().getServer().eventListenersEnabled();
        }

        return super.isEligible(scope, listener);
    }

}
