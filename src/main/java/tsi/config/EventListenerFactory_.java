package tsi.config;

import com.bralatix.sdk.config.EventListener;
import com.bralatix.sdk.config.EventListenerFactory;
import com.bralatix.sdk.event.EventTransport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The "events" section of the configuration: the event listeners (config/events/listeners) and
 * the event transports (config/events/transports).
 */
public final class EventListenerFactory_ extends AbstractViewFactory<ListenerConfig> implements EventListenerFactory {

    public static final String EVENTS_DIR = "events";
    public static final String LISTENERS_DIR = "listeners";
    public static final String TRANSPORTS_DIR = "transports";

    public static final String getEventListenerConfigurationDirectoryPath(String configurationDirectoryPath) {
        return configurationDirectoryPath + File.separator + EVENTS_DIR + File.separator + LISTENERS_DIR;
    }

    private static final String getEventTransportsDirectoryPath(String configurationDirectoryPath) {
        return configurationDirectoryPath + File.separator + EVENTS_DIR + File.separator + TRANSPORTS_DIR;
    }

    public static final EventListenerFactory_ createInstance(String configDirectoryPath) {
        return new EventListenerFactory_(configDirectoryPath);
    }

    private final Map<String, EventTransport> transports = new HashMap<>();
    /** Sorted by name, so the listener lists come in name order. */
    private final Map<String, ListenerConfig> listeners = new TreeMap<>();

    private EventListenerFactory_(String configDirectoryPath) {
        super(configDirectoryPath);
        createViewConfigs(getEventListenerConfigurationDirectoryPath(configDirectoryPath), this.listeners);
        initLoader().createConfiguredObjects(getEventTransportsDirectoryPath(configDirectoryPath), EventTransport.class, null,
                this.transports);
    }

    @Override
    protected final Class<ListenerConfig> getViewConfigSuperClass() {
        return ListenerConfig.class;
    }

    @Override
    protected final Class<ListenerConfig> getDefaultViewConfigClass() {
        return ListenerConfig.class;
    }

    /** All loaded listener configurations, in name order. */
    public final List<ListenerConfig> getListenerConfigurations() {
        return new ArrayList<>(this.listeners.values());
    }

    public final ListenerConfig getListenerConfig(String listener) {
        return (listener == null) ? null : this.listeners.get(listener);
    }

    public final EventTransport getTransport(String name) {
        return this.transports.get(name);
    }

    public final List<EventTransport> getTransports() {
        return new ArrayList<>(this.transports.values());
    }

    @Override
    public final List<ListenerConfig> getListeners() {
        return getListenerConfigurations();
    }

    @Override
    public final EventListener getListener(String name) {
        ListenerConfig config = getListenerConfig(name);
        return (config == null) ? null : config.asEventListener();
    }
}
