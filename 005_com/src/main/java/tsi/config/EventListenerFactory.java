/*
 * Holds the events section of the configuration: listener configurations loaded from
 * events/listeners and event transports from events/transports under the configuration root, each
 * keyed by name. ListenerConfig serves as the required type, as the class argument, and as both
 * view configuration classes reported to the superclass. Getters return single map entries or
 * fresh lists of the values.
 */
package tsi.config;

import com.bralatix.sdk.event.EventTransport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This represents the "Events" section in the configuration system for Traction.
 * 
 */
public final class EventListenerFactory extends AbstractViewFactory<ListenerConfig> {

	public static final String EVENTS_DIR = "events";
	public static final String LISTENERS_DIR = "listeners";
	public static final String TRANSPORTS_DIR = "transports";
	
	/**
	 * For a root /cfg this is /cfg/events/listeners; the transports path below differs only in its
	 * last part.
	 */
	public static final String getEventListenerConfigurationDirectoryPath(final String configurationDirectoryPath) {
		return configurationDirectoryPath + File.separator +  EVENTS_DIR + File.separator + LISTENERS_DIR;
	}
	
	private static final String getEventTransportsDirectoryPath(final String configurationDirectoryPath) {
		return configurationDirectoryPath + File.separator +  EVENTS_DIR + File.separator + TRANSPORTS_DIR;
	}
	
	private final Map<String,EventTransport> transports = new HashMap<String,EventTransport>();
	/**
	 * A TreeMap, so getListenerConfigurations lists listeners sorted by name. Its get throws on a
	 * null key, which is why getListenerConfig checks for null first.
	 */
	private final Map<String,ListenerConfig> listeners = new TreeMap<String,ListenerConfig>();
	
	@Override
	public final void init(String configurationDirectoryPath) {
		loader().createConfiguredElements(
							getEventListenerConfigurationDirectoryPath(configurationDirectoryPath),
							ListenerConfig.class,
							ListenerConfig.class,
							listeners
						);
		loader().createConfiguredElements(
							getEventTransportsDirectoryPath(configurationDirectoryPath),
							EventTransport.class, null,
							transports
						);
	}

	@Override
	protected final Class<ListenerConfig> getViewConfigSuperClass() {
		return ListenerConfig.class;
	}

	@Override
	protected final Class<ListenerConfig> getDefaultViewConfigClass() {
		return ListenerConfig.class;
	}

	/**
	 * Returns all of the loaded listener configurations.
	 */
	public final List<ListenerConfig> getListenerConfigurations() {
		return new ArrayList<ListenerConfig>(listeners.values());
	}

	public final ListenerConfig getListenerConfig(final String listener) {
		if (listener == null) {
			return null;
		}
		return listeners.get(listener);
	}

	public final EventTransport getTransport(final String name) {
		// No null check is needed here, since HashMap.get accepts a null name.
		return transports.get(name);
	}

	public final List<EventTransport> getTransports() {
		return new ArrayList<EventTransport>(transports.values());
	}

}
