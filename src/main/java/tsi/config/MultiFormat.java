/*
 * Combines several formats into one by forwarding each call to every contained format in
 * constructor order, so they all load into the same map and share one error stream.
 */
package tsi.config;

import java.io.PrintWriter;
import java.util.Map;

public class MultiFormat extends AbstractFormat {

    private final AbstractFormat[] formats;

    public MultiFormat(AbstractFormat... formats) {
        // The varargs array is kept as given; an empty one makes each forwarding loop do nothing.
        this.formats = formats;
    }

    @Override
    public void reportTiming() {
        for (AbstractFormat f : this.formats) {
            f.reportTiming();
        }
    }

    @Override
    void loadProperties(PluginFolder plugin, ConfigurationFolder folder, Map<ConfigurationFile, LoadedProperties> map) {
        for (AbstractFormat f : this.formats) {
            f.loadProperties(plugin, folder, map);
        }
    }

    @Override
    public void setErrorStream(final PrintWriter errorStream) {
        // The composite's own stream is set as well as each child's.
        super.setErrorStream(errorStream);
        for (AbstractFormat f : this.formats) {
            f.setErrorStream(errorStream);
        }
    }

    @Override
    public final void clearCachedConfigurations() {
        for (AbstractFormat f : this.formats) {
            f.clearCachedConfigurations();
        }
    }

}
