package tsi.config;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for GWT components
 */
public final class GwtFactory extends AbstractConfiguredElementFactory {

    public static final GwtFactory createInstance(String configDirectoryPath) {
        return new GwtFactory(configDirectoryPath);
    }

    /**
     * For compiling SDL to GWT Java: the same service and widget configurations are loaded.
     */
    public static final GwtFactory createInstanceForGwtSdlToJavaCompilation(String configDirectoryPath) {
        return new GwtFactory(configDirectoryPath);
    }

    private GwtFactory(String configDirectoryPath) {
        super(configDirectoryPath);
        init(configDirectoryPath);
    }

    public static final String GWT_DIR = "gwt";

    public static final String SERVICES_DIR = "services";
    public static final String WIDGETS_DIR = "widgets";

    private final Map<String, GwtServiceConfig> services = new HashMap<String, GwtServiceConfig>();
    private final Map<String, GwtWidgetConfig> widgets = new HashMap<String, GwtWidgetConfig>();

    /**
     * Loads GWT configurations (this will not actually initialize them into GWT Service/Widget instances until they are
     * requested).
     * 
     * @param configdir the base configuration directory
     */
    public final void init(String configdir) {
        // For example, "config" gives "config/gwt/services" on Unix-like systems.
        String servicesDir = configdir + File.separator + GWT_DIR + File.separator + SERVICES_DIR;
        // Services and widgets are kept in separate maps, so a service and a widget may share the
        // same name.
        loader().createConfiguredElements(
                servicesDir,
                GwtServiceConfig.class,
                GwtServiceConfig.class,
                this.services);

        String widgetsdir = configdir + File.separator + GWT_DIR + File.separator + WIDGETS_DIR;
        loader().createConfiguredElements(
                widgetsdir,
                GwtWidgetConfig.class,
                GwtWidgetConfig.class,
                this.widgets);
    }

    /**
     * Returns an array of all known GWT service configurations.
     * 
     * @return an array of all known GWT service configurations
     */
    public final GwtServiceConfig[] getServices() {
        Collection<GwtServiceConfig> values = this.services.values();
        // A new array is returned on each call, so changing it does not affect the map; the order
        // follows HashMap iteration.
        return values.toArray(new GwtServiceConfig[values.size()]);
    }

    /**
     * Returns a GWT service configuration by name.
     * 
     * @param name the name of the service class; see {@link GwtServiceConfig#getName()}.
     * @return a usable GWT service configuration, or <code>null</code> if <code>name</code> is <code>null</code> or
     * invalid.
     */
    public final GwtServiceConfig getService(String name) {
        // HashMap accepts a null key, so a null name returns null rather than throwing.
        return this.services.get(name);
    }

    /**
     * Returns an array of all known GWT widget configurations.
     * 
     * @return an array of all known GWT widget configurations
     */
    public final GwtWidgetConfig[] getWidgets() {
        Collection<GwtWidgetConfig> values = this.widgets.values();
        return values.toArray(new GwtWidgetConfig[values.size()]);
    }

    /**
     * Returns a GWT widget configuration by name.
     * 
     * @param name the name of the widget class; see {@link GwtWidgetConfig#getName()}.
     * @return a usable GWT widget configuration, or <code>null</code> if <code>name</code> is <code>null</code> or
     * invalid.
     */
    public final GwtWidgetConfig getWidget(String name) {
        return this.widgets.get(name);
    }
}
