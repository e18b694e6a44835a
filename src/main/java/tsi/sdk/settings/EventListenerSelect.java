/*
 * A select setting whose choices are the listener configurations known to the configuration
 * manager's event listener factory. The base ConfiguredElementSelect builds its options from them.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.settings.special.ConfiguredElementSelect;

import java.util.Collection;

import tsi.config.ConfigurationManager;
import tsi.config.ListenerConfig;

/**
 * A setting for selecting an EventListener
 */
public class EventListenerSelect extends ConfiguredElementSelect<ListenerConfig> {

    public EventListenerSelect(Configuration config) {
        super(config);
    }


    @Override
    protected Collection<? extends ListenerConfig> getElements(Context context) {
        // The context argument is ignored, so the options do not depend on the requesting user.
        return ConfigurationManager.getEventListenerFactory().getListenerConfigurations();
    }
}
