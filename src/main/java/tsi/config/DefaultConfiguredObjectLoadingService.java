package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;

import core.traction.Engine;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads configuration definitions through the configuration system, with inheritance and aliases
 * as chosen, and creates the configured objects with an {@link ObjectCreator}.
 */
public final class DefaultConfiguredObjectLoadingService extends ConfiguredObjectLoadingService {

    private final boolean supportsInheritance;
    private final boolean supportsAliasing;

    private final ConfigurationSystem.Options options = new ConfigurationSystem.Options() {
        @Override
        public final boolean supportsInheritance() {
            return supportsInheritance;
        }

        @Override
        public final boolean supportsAliasing() {
            return supportsAliasing;
        }
    };

    public DefaultConfiguredObjectLoadingService(boolean supportsInheritance, boolean supportsAliasing) {
        this.supportsInheritance = supportsInheritance;
        this.supportsAliasing = supportsAliasing;
    }

    @Override
    public final <C> void createConfiguredObjects(ConfigurationSearchParameters searchParams, ConfigurationCreator configCreator,
            ObjectCreator<? extends C> objectCreator, Map<String, ? super C> results) {
        Map<String, Configuration> name2config = new HashMap<>();
        Map<String, List<String>> name2aliases = new HashMap<>();
        this.createConfigurations(searchParams, configCreator, name2config, name2aliases);
        for (Map.Entry<String, Configuration> entry : name2config.entrySet()) {
            String name = entry.getKey();
            Configuration config = entry.getValue();
            List<String> aliases = name2aliases.remove(name);
            C object;
            try {
                object = ObjectLoadingUtil.create(config, objectCreator);
            } catch (RuntimeException e) {
                log(objectCreator, e, ObjectLoadingUtil.getMessage(config, "not loaded"
                        + ((aliases == null || aliases.isEmpty()) ? "" : "; aliases " + StringUtil.join(aliases, ", ") + " ignored")));
                continue;
            }
            results.put(name, object);
            if (aliases != null) {
                for (String alias : aliases) {
                    results.put(alias, object);
                }
            }
        }
        // Aliases left over point at names that have no configuration.
        for (Map.Entry<String, List<String>> entry : name2aliases.entrySet()) {
            log(objectCreator, null, "Aliases " + StringUtil.join(entry.getValue(), ", ")
                    + " were not applied because no configuration called '" + entry.getKey() + "' was loaded from "
                    + searchParams.getDirectory() + ".");
        }
    }

    @Override
    public final void createConfigurations(ConfigurationSearchParameters searchParams, ConfigurationCreator configCreator,
            Map<String, ? super Configuration> results, Map<String, List<String>> name2aliases) {
        Map<String, LoadedProperties> loaded = Engine.config.loadFiles(
                JavaFileUtil.removeTrailingSeparator(searchParams.getDirectory().getPath()), searchParams.getExtension(),
                searchParams.getBaseScope(), this.options);
        for (Map.Entry<String, LoadedProperties> entry : loaded.entrySet()) {
            LoadedProperties props = entry.getValue();
            if (props.isAlias()) {
                if (name2aliases != null) {
                    name2aliases.computeIfAbsent(props.getAliasFor(), k -> new ArrayList<>()).add(props.getName());
                }
            } else {
                results.put(entry.getKey(), configCreator.createConfiguration(entry.getKey(), props.getProperties(), null));
            }
        }
    }

    private static final void log(ObjectCreator<?> objectCreator, Throwable t, String message) {
        PrintWriter log = objectCreator.getLog();
        if (log == null) {
            return;
        }
        log.println(message);
        if (t != null) {
            t.printStackTrace(log);
        }
        log.flush();
    }
}
