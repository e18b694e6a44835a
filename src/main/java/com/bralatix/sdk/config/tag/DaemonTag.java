/*
 * Resolves a daemon from the server's daemon factory by the requested name and, if it exists and
 * is eligible, evaluates the tag body with it bound as a scope variable and its display properties
 * as the current property source. The base isTrue calls getConfiguredElement, then isEligible,
 * then modifyScope, in that order.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.config.Daemon;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;

public class DaemonTag extends ConfiguredElementTag<Daemon> {

    public DaemonTag(Configuration configuration) {
        super(configuration);
    }
    
    @Override
    protected Daemon getConfiguredElement(Scope scope, String daemonName) {
        // An unknown name logs a missing-object warning here and returns null, which makes isTrue
        // return false without touching the scope.
        Daemon daemon = ServerConfiguration.getInstance().getDaemonFactory().getDaemon(daemonName);
        if (daemon != null)
            return daemon;
        else
        	logMissingObjectWarning(scope, new ConfigurationException("No such daemon '" + daemonName + "'."));
        return null;
    }
    
    @Override
    protected final String getElementTypeName() {
        return "daemon";
    }

    @Override
    protected void modifyScope(Scope scope, Daemon configuredElement) {
        // The variable name comes from the set attribute and defaults to "daemon".
        scope.setVariable(getAttributeValue("set", scope, "daemon"), configuredElement);
        
        PropertyProvider.setCurrentGetProperty(scope, configuredElement.getDisplayProperties());
    }
    
    @Override
    protected final boolean isEligible(Scope scope, Daemon daemon) {
        // With requireenabled true, both the daemon and the server's daemon switch must be on;
        // otherwise any daemon found is eligible.
        if (requireEnabled(scope)) {
            return daemon.isEnabled() && scope.getContext().getServer().daemonsEnabled();
        }

        return super.isEligible(scope, daemon);
    }

}
