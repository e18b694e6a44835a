package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.settings.special.ConfiguredElementSelect;

import java.util.List;

import tsi.config.ConfigurationManager;
import tsi.config.ListenerConfig;

/**
 * Widget used to render a drop-down list of available event listeners.
 * 
 * @see ListenerConfig
 */
public class EventListenerSelect extends ConfiguredElementSelect<ListenerConfig> {

	/** Get a list of all registered event listener configurations. */
	@Override
	protected List<? extends ListenerConfig> getElements(Context inContext) {
		// Every registered listener configuration is offered; there is no selectable subset.
		return ConfigurationManager.getEventListenerFactory().getListenerConfigurations();
	}
}
