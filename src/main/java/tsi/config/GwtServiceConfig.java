package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration wrapper for GWT service classes
 */
public final class GwtServiceConfig extends ConfiguredElement {

    private static final String PROP_NAME_SERVICE = "service";

    /**
     * The element is set up entirely from its configuration.
     */
    public GwtServiceConfig(Configuration config) { super(config); }

    /**
     * Returns a new instance of the GWT service servlet.
     * 
     * @return a new instance of the GWT service servlet, or <code>null</code> if the service could not be successfully
     * instantiated
     */
    public final TractionServiceServlet getService() {
        // The property is read again on each call, and a new servlet is created each time.
        String service = SimpleProperties.loadString(this.getConfiguration(), GwtServiceConfig.PROP_NAME_SERVICE);
        try {
            // Turns a missing property into an exception, so the catch below logs it and the
            // method returns null.
            Objects.requireNonNull(service, "service name");
            Class<? extends TractionServiceServlet> cls =
                    Class.forName(service).asSubclass(TractionServiceServlet.class);
            // The new servlet receives this element's configuration, not a copy.
            return cls.getConstructor(Configuration.class).newInstance(getConfiguration());
        } catch (Exception e) {
            Debug.logSevere(e, "Failed to load GWT Service class " + service);
        }
        return null;
    }

    /**
     * Returns true when the configuration is invalid and false when it passes.
     */
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        String service = SimpleProperties.loadString(config, GwtServiceConfig.PROP_NAME_SERVICE);
        if (StringUtils.isBlank(service)) {
            errorStream.println("Missing required " + PROP_NAME_SERVICE + "= property.");
            return true;
        }

        try {
            Class<? extends TractionServiceServlet> cls =
                    Class.forName(service).asSubclass(TractionServiceServlet.class);
            // Test instantiation only: the instance is thrown away, and a successful call proves
            // the class loads, is the right subtype and can be constructed.
            cls.getConstructor(Configuration.class).newInstance(config);
            return false;
        } catch (Throwable e) {
            Debug.logSevere(e, "Failed to load GWT service class " + service);
            return true;
        }
    }
}
