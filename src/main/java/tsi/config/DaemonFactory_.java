/*
 * Loads DaemonConfig elements from the "daemons" subdirectory of the configuration directory when
 * constructed, keyed by name, and drives each through a DaemonRunner. start, shutdown and
 * updateStatus are synchronized and share the runners map and the started flag. start always shuts
 * down first, shutdown does nothing unless started, and updateStatus moves between the two
 * according to the server's enable-daemons setting. Each transition posts a started, stopped or
 * updated event.
 */
package tsi.config;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.config.Daemon;
import com.bralatix.sdk.config.DaemonFactory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.DaemonsStartedEvent;
import core.traction.event.DaemonsStoppedEvent;
import core.traction.event.DaemonsUpdatedEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tsi.admin.ServerAdmin;

public final class DaemonFactory_ extends AbstractViewFactory<DaemonConfig>
implements DaemonFactory {

    public static final String DAEMONS_DIR = "daemons";

    private static final String getDaemonConfigurationsDirectoryPath(final String configurationDirectoryPath) {
        // For "/conf" this gives "/conf/daemons" where the separator is "/".
        return configurationDirectoryPath + File.separator + DAEMONS_DIR;
    }

    /**
     * Looked up by name in getDaemon and getDaemonConfig.
     */
    private final Map<String, DaemonConfig> daemons = new HashMap<>();

    // The current tasks being run.
    private final Map<String, DaemonRunner> runners = new HashMap<>();
    private boolean started = false;

    public static final DaemonFactory_ createInstance(final String configurationDirectoryPath) {
        return new DaemonFactory_(configurationDirectoryPath);
    }

    /**
     * Daemons are loaded here, but none run until startIfEnabled or updateStatus is called.
     */
    private DaemonFactory_(final String configurationDirectoryPath) {
        super(configurationDirectoryPath);
        init(configurationDirectoryPath);
    }

    @Override
    public final List<? extends ConfiguredElement> getDaemons() {
        // Returns a copy, so callers cannot change the factory's map through the result.
        return new ArrayList<>(this.daemons.values());
    }

    @Override
    public final Daemon getDaemon(final String name) {
        final var config = this.daemons.get(name);
        if (config == null) {
            return null;
        }
        // Hands out the Daemon view rather than the config itself.
        return config.asDaemon();
    }

    public final void init(final String configurationDirectoryPath) {

        this.loader().createConfiguredElements(
                getDaemonConfigurationsDirectoryPath(configurationDirectoryPath),
                DaemonConfig.class,
                DaemonConfig.class,
                this.daemons
        );
    }

    public final DaemonConfig getDaemonConfig(final String name) {

        return this.daemons.get(name);
    }

    public final void startIfEnabled() {

        // "enabledaemons" is treated as true when the server properties leave it unset.
        final var enableDaemons = SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "enabledaemons", true);
        if (!enableDaemons) {
            Debug.logWarning("Daemons were NOT started (daemons are disabled).");
            return;
        }
        this.start();
    }

    @Override
    protected final Class<DaemonConfig> getViewConfigSuperClass() {
        return DaemonConfig.class;
    }

    @Override
    protected final Class<DaemonConfig> getDefaultViewConfigClass() {
        return DaemonConfig.class;
    }

    private final synchronized void start() {
        // For any engine type that is not normal, nothing starts and started stays false, so a
        // later shutdown does nothing.
        if (!Engine.traction.getType().isNormal()) {
            Debug.logInfo("Skipping normal daemon initialization (" + String.valueOf(Engine.traction.getType()) + ").");
            return;
        }
        // Cancels runners from an earlier start so no daemon ends up with two timers; on the first
        // call this returns at once.
        this.shutdown();
        Debug.logInfo("Starting daemons.");
        for (final var daemon : this.daemons.entrySet()) {
            // A runner is recorded for every daemon, including ones that do not start now, so
            // updateRunners can later start those that become enabled.
            final var runner = new DaemonRunner(daemon.getValue());
            this.runners.put(daemon.getKey(), runner);
            runner.startIfEnabledAndEligible();
        }
        this.started = true;
        Engine.events.post(new DaemonsStartedEvent());
    }

    public final synchronized void shutdown() {
        if (!this.started) {
            return;
        }
        Debug.logInfo("Shutting down daemons.");
        for (final var runner : this.runners.values()) {
            runner.shutdown();
        }
        // Cleared because cancelled runners cannot be scheduled again; the next start builds new
        // ones.
        this.runners.clear();
        this.started = false;
        Engine.events.post(new DaemonsStoppedEvent());
    }

    public final synchronized void updateStatus() {
        Debug.logInfo("Updating daemon status.");
        if (this.started) {
            // When already running, each runner is rechecked, or everything stops if daemons were
            // disabled; when not running and enabled, a full start happens.
            if (ServerAdmin.getServerDataInterpreter().getEnableDaemons()) {
                this.updateRunners();
            } else {
                this.shutdown();
            }
        } else if (ServerAdmin.getServerDataInterpreter().getEnableDaemons()) {
            this.start();
        }
    }

    private final void updateRunners() {

        for (final var entry : this.runners.entrySet()) {
            DaemonRunner runner = entry.getValue();
            if (runner.isEnabled()) {
                // Whether or not it is started, it should be running if it is enabled.
                if (!runner.isStarted()) {
                    // A TimerTask cannot be scheduled a second time, so a new runner for the same
                    // config replaces the old one in the map.
                    runner = runner.copy();
                    runner.start();
                    this.runners.put(entry.getKey(), runner);
                }
            } else if (runner.isStarted()) {
                // A disabled runner is cancelled but stays in the map, so a later update can copy
                // and restart it.
                runner.shutdown();
            }
        }
        Engine.events.post(new DaemonsUpdatedEvent());
    }
}
