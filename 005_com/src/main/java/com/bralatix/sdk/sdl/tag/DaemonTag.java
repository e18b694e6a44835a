/*
 * Conditional scope tag that succeeds when the daemon named by the "name" attribute exists in the
 * server's daemon factory. If "requireenabled" is true, the daemon must also be enabled. The
 * daemon is then stored in the scope under the variable named by "set", which defaults to
 * "daemon".
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public class DaemonTag extends BooleanScopeTag {
    public DaemonTag(Configuration config) {
        super(config);
    }


    public static final String ATTR_DAEMON_NAME = "name";
    public static final String ATTR_REQUIRE_ENABLED = "requireenabled";
    public static final String ATTR_SET = "set";
    
    public boolean isTrue(Scope scope) {        
        ConfiguredElement daemon = null;
        String daemonName = getAttributeValue(ATTR_DAEMON_NAME,scope,null);
        // A missing or blank name fails without any lookup.
        if (daemonName != null && !"".equals(daemonName.trim())) {
            daemon = ServerConfiguration.getInstance().getDaemonFactory().getDaemon(daemonName);   
            // A daemon that fails validation is treated as not found.
            if (daemon != null && !validateDaemon(this,daemon,scope)) daemon = null;
        }
        if (daemon != null) {
            scope.setVariable(getAttributeValue(ATTR_SET,scope,"daemon"),daemon);
            return true;
        }
        else return false;
    }                
    
    /**
     * Static, and reads the attribute from the passed tag so other tags can apply the same check.
     * Unless "requireenabled" is true, every daemon passes.
     */
    public static final boolean validateDaemon(Tag tag, ConfiguredElement daemon, Scope scope) {
        if (NativeTypeConversion.stringToBoolean(tag.getAttributeValue(ATTR_REQUIRE_ENABLED,scope,null),false)) {            
            // Both checks must hold: the notifier must have this daemon enabled, and the server
            // must have daemons enabled overall.
            return scope.getContext().getNotifier().isEnabled(daemon.getName()) && scope.getContext().getServer().daemonsEnabled();
        }
        return true;
    }

}
