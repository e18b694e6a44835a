/*
 * Gives configuration formats shared error reporting, load timing, and the step from a loader's
 * results to the three lookup methods. Subclasses fill a map of ConfigurationFile to
 * LoadedProperties in loadProperties, and getProperties, getAllProperties and getFiles each build
 * a fresh HashMap through map, so every call loads the folder again. getAllProperties also links a
 * file whose inherits property names the file itself to the same-named entry already in the output
 * map. Timing spans add up across startTiming and stopTiming pairs until reportTiming logs and
 * clears them.
 */
package tsi.config;

import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * <p>Provided as reference implementation to simplify creating other implementations</p>
 *
 */
public abstract class AbstractFormat implements ConfigurationFormat {

    /**
     * Null until setErrorStream is called; while it is null, report prints nothing and also skips
     * the Debug warning, and logProblem prints nothing.
     */
    protected PrintWriter errorStream;

    /**
     * Set error output.
     *
     * @param stream a print writer
     */
    @Override
    public void setErrorStream(PrintWriter stream) {
        this.errorStream = stream;
    }

    protected void report(Path file, Exception e) {
        if (errorStream != null) {
            // A null path is printed as the text "null" rather than throwing.
            report(file == null ? "null" : file.toAbsolutePath().toString(), e);
        }
    }

    protected void report(File file, Exception e) {
        if (errorStream != null) {
            report(file == null ? "null" : file.getAbsoluteFile().toString(), e);
        }
    }

    private void report(String fileStr, Exception e) {
        errorStream.println("Got " + e + " While reading " + fileStr);
        Debug.logWarning(Debug.config, e, "Problem reading " + fileStr);
    }

    /**
     * Holds only the latest start mark, so startTiming and stopTiming pairs must not overlap,
     * while timingNanos sums every span since the last reportTiming.
     */
    protected long startNanos;

    protected long timingNanos = 0;

    /**
     * <p>Reports the accumulated loading time to the config log, if any time
     * has accumulated, and resets it.</p>
     */
    @Override
    public void reportTiming() {
        if (timingNanos > 0) {
            if (Debug.config.enabled()) {
                Debug.config.println("Loaded config using " + getClass().getName() + ": " + DurationFormats.getFormattedNanos(timingNanos));
            }
            timingNanos = 0;
        }
    }

    /**
     * Begin tracking a span of time
     */
    protected void startTiming() {
        startNanos = System.nanoTime();
    }

    /**
     * Stop tracking a span of time
     */
    protected void stopTiming() {
        // Example: a start at 1,000 ns and a stop at 4,500 ns add 3,500 ns to the running total.
        long timing = System.nanoTime() - startNanos;
        timingNanos += timing;
    }

    @Override
    public final LoadedProperties getProperties(PluginFolder folder, ConfigurationFile file) {
        // Loads every file in the folder that contains file, then picks out only that file's
        // entry; the result is null if the loader put no entry for it.
        return map(folder, file.getFolder()).get(file);
    }

    @Override
    public final void getAllProperties(PluginFolder plugin, ConfigurationFolder folder, Map<String, LoadedProperties> all) {
        map(plugin, folder).forEach((ConfigurationFile file, LoadedProperties props) -> {
            String name = file.getName();
            // Runs before this file is put into all, so the parent it finds is an entry already in
            // all under the same name, which the put below then replaces.
            applyInheritsSelf(props, all);
            all.put(name, props);
        });
    }

    @Override
    public final void getFiles(PluginFolder plugin, ConfigurationFolder folder, Collection<ConfigurationFile> files) {
        map(plugin, folder).forEach((ConfigurationFile file, LoadedProperties props) -> files.add(file));
    }

    abstract void loadProperties(PluginFolder plugin, ConfigurationFolder folder, Map<ConfigurationFile, LoadedProperties> loaded);

    private Map<ConfigurationFile, LoadedProperties> map(PluginFolder plugin, ConfigurationFolder folder) {
        HashMap<ConfigurationFile, LoadedProperties> map = new HashMap<>();
        loadProperties(plugin, folder, map);
        return map;
    }

    private void applyInheritsSelf(LoadedProperties props, Map<String, LoadedProperties> map) {
        String inherits = props.getProperties().getProperty(SpecialConfigurationProperty.INHERITS.key);
        // Only an inherits value equal to the file's own name is handled here; a different value
        // or a missing property returns without changes.
        if (!props.getName().equals(inherits)) {
            return;
        }
        LoadedProperties parent = map.get(inherits);
        if (parent == null) {
            logMissingSelfInheritanceTarget(props, inherits);
            return;
        }
        props.addInherited(parent);
    }

    private final void logProblem(LoadedProperties props, Supplier<String> details) {
        if (errorStream != null) {
            String filePath = props.getProperties().getProperty(SpecialConfigurationProperty.FILEPATH.key);
            // Fills the shared problem format with the folder path, file name, FILEPATH property
            // and details; the Supplier is only evaluated when an error stream exists.
            errorStream.println(ConfigurationSystem.PROBLEM_LOG_FORMAT.format(new Object[]{
                props.getFolder().getPath(),
                props.getName(),
                filePath,
                details.get()
            }));
        }
    }

    private final void logMissingSelfInheritanceTarget(LoadedProperties props, String inherits) {
        logProblem(props, () -> getMissingSelfInheritanceTargetDetails(inherits));
    }

    private static final String getMissingSelfInheritanceTargetDetails(String inherits) {
        return ConfigurationSystem.baseInheritanceProblemDescription(inherits)
                + " is inheriting from self at the top of the chain";
    }

}
