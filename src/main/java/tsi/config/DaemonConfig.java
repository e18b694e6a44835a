/*
 * Reads one daemon's settings from its configuration and exposes them directly, through a Daemon
 * view and through display properties. The settings are run-as users, period, fixed-rate flag,
 * daemon-thread flag, journal requirement and user agent. The enabled state is not read from the
 * configuration; it is asked of the server configuration by daemon name. The run-as value is a
 * list of user ids or names in which "*" means every active user, and both getUsers and
 * getUsersDisplay resolve it while skipping invalid or inactive users. Runs of the same daemon
 * name share one lock kept in a static map.
 */
package tsi.config;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.Daemon;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.StringUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.event.DefaultNotifyUsers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

public class DaemonConfig
extends BackgroundTaskViewConfig {

    public static final String PROP_USER = "user";
    public static final String PROP_PERIOD = "period";
    public static final String PROP_ENABLED = "enabled";
    public static final String PROP_FIXED_RATE = "fixed_rate";
    public static final String PROP_DAEMON = "daemon";
    public static final String PROP_REQUIRE_JOURNAL = "require_journal";
    public static final String PROP_USER_AGENT = "User-Agent";
    private static final long DEFAULT_CYCLE_PERIOD_MS = 60000L;
    /**
     * Maps a daemon name to its run lock; because the map is static, separately created
     * DaemonConfig instances with the same name get the same lock.
     */
    private static final ConcurrentHashMap<String, Lock> name2lock;

    static {
        name2lock = new ConcurrentHashMap<>();
    }

    private final class DaemonImpl
    extends Daemon {

        private DaemonImpl() {
            super(DaemonConfig.this.getConfiguration());
        }

        @Override
        public final String toString() {
            final var ret = new StringBuilder();
            ret.append("Daemon (impl):");
            ret.append(this.getName());
            return ret.toString();
        }

        @Override
        public final GetProperty getDisplayProperties() {
            return DaemonConfig.this.getDisplayProperties();
        }

        @Override
        public final String getPeriodDisplay(final Context context) {
            // Period and run-as users are shown only to callers who pass the server-admin check;
            // everyone else sees "?".
            return context.getSecurityManager().checkServerAdminQ() ? DaemonConfig.this.getPeriodDisplay() : "?";
        }

        @Override
        public final String getRunAsUsersDisplay(final Context context) {
            return context.getSecurityManager().checkServerAdminQ() ? DaemonConfig.this.getUsersDisplay() : "?";
        }
    }

    private final class DisplayProperties
    implements GetProperty {

        private DisplayProperties() {}

        @Override
        public final Set<String> getPropertyNames() {
            // getProperty answers only these three names and returns null for any other.
            return ImmutableSet.of("run_as_display", "period_display", "fixed_rate");
        }

        @Override
        public final String getProperty(final String name) {
            // A null name becomes an empty string, so the switch (which would throw on null) falls
            // to default and returns null.
            final var propName = StringUtils.defaultString(name);
            return switch(propName) {
            case "run_as_display" -> DaemonConfig.this.getUsersDisplay();
            case "period_display" -> DaemonConfig.this.getPeriodDisplay();
            case "fixed_rate" -> NativeTypeConversion.booleanToString(DaemonConfig.this.isFixedRate());
            default -> null;
            };
        }
    }

    /**
     * Field initializers run after super(config) returns, so the Daemon constructor reads the
     * configuration only once the superclass has been given it.
     */
    private final DaemonImpl daemonImpl = new DaemonImpl();

    @Override
    public String toString() {
        return this.simpleToString();
    }

    public DaemonConfig(final Configuration config) {
        // The inner Daemon view is built from this config's configuration, so its name and
        // properties match this config.
        super(config);
    }

    /**
     * Uses the "user" property; when it is absent, falls back to the "daemon" entry that
     * DefaultNotifyUsers looks up in another store.
     */
    protected String getUserIdsOrNamesListSpec() {
        String userspec = SimpleProperties.loadString(this.getConfiguration(), PROP_USER);
        if (userspec == null) {
            userspec = DefaultNotifyUsers.getUserFromOtherStore(this.getConfiguration(), PROP_DAEMON);
        }
        return userspec;
    }

    /**
     * Resolves specs in list order into a LinkedHashSet, which drops duplicates. A "*" adds all
     * active users and ends the loop, so later specs are ignored while earlier ones stay. For
     * "alice,*,bob" the result is alice followed by the other active users, with alice not
     * repeated.
     */
    public Set<User_> getUsers() {
        final Set<User_> ret = new LinkedHashSet<>();
        for (final var userSpec : this.getUserIdsOrNamesList()) {
            if (userSpec.equals("*")) {
                ret.addAll(Engine.atoms.getUsers(ActiveStatusFilter.ACTIVE));
                break;
            }
            final var candidate = Engine.atoms.getUserFromIdOrName(userSpec);
            if (candidate.isValid() && candidate.isActive()) {
                ret.add(candidate);
            }
        }
        return ret;
    }

    /**
     * Unlike getUsers, "*" does not end the loop: it adds the localized "All" once and later specs
     * still add their names. When nothing resolves, the result is the localized "None" in
     * parentheses.
     */
    public String getUsersDisplay() {
        final Iterable<String> userSpecs = this.getUserIdsOrNamesList();
        final Set<String> displayNames = new LinkedHashSet<>();
        for (final var userSpec : userSpecs) {
            if (userSpec.equals("*")) {
                displayNames.add(i18n.core("All"));
                continue;
            }
            final var candidate = Engine.atoms.getUserFromIdOrName(userSpec);
            if (!candidate.isValid() || !candidate.isActive()) continue;
            displayNames.add(candidate.getDisplayName());
        }
        if (displayNames.isEmpty()) {
            return "(" + i18n.core("None") + ")";
        }
        return StringUtil.join(displayNames, ", ");
    }

    public String getPeriodDisplay() {
        return DurationFormats.getFormattedDuration(this.getPeriod());
    }

    public boolean isFixedRate() {
        return SimpleProperties.loadBoolean(this.getConfiguration(), PROP_FIXED_RATE, false);
    }

    public boolean isEnabled() {
        // Comes from the server's per-name daemon setting, not from this configuration, so it can
        // change without reloading the daemon.
        return ServerConfiguration.getInstance().getServer().daemonEnabled(this.getName());
    }

    public boolean useDaemonThread() {
        // Defaults to true, so the timer thread will not keep the JVM alive unless "daemon" is set
        // to false.
        return SimpleProperties.loadBoolean(this.getConfiguration(), PROP_DAEMON, true);
    }

    public long getPeriod() {
        // Period in milliseconds, one minute when "period" is absent; it is used both as the timer
        // period and for display.
        return SimpleProperties.loadDurationMillis(this.getConfiguration(), PROP_PERIOD, 60000L);
    }

    public boolean getRequireJournal() {
        // Defaults to true, which makes the runner skip starting while there is no current
        // journal.
        return SimpleProperties.loadBoolean(this.getConfiguration(), PROP_REQUIRE_JOURNAL, true);
    }

    public String getUserAgent() {
        return SimpleProperties.loadString(this.getConfiguration(), PROP_USER_AGENT, "mozilla");
    }

    /**
     * The fast path returns an existing lock. Otherwise putIfAbsent settles a race: if two threads
     * create locks for one name at once, both get the one stored first. Locks are never removed
     * from the map.
     */
    protected final Lock getRunLock() {
        Lock lock = name2lock.get(this.getName());
        if (lock != null) {
            return lock;
        }
        final Lock newLock = new ReentrantLock();
        final Lock existingLock = name2lock.putIfAbsent(this.getName(), newLock);
        if (existingLock == null) {
            return newLock;
        }
        return existingLock;
    }

    @Override
    public GetProperty getDisplayProperties() {
        // This config's three display names are layered over the superclass's display properties,
        // which serve as defaults.
        return new DisplayProperties().withDefaults(super.getDisplayProperties());
    }

    public final Daemon asDaemon() {
        return this.daemonImpl;
    }

    /**
     * Builds a new list on each call, so every resolution reads the current user spec from the
     * configuration.
     */
    private final Iterable<String> getUserIdsOrNamesList() {
        final List<String> usersSpecList = new ArrayList<>();
        NativeTypeConversion.stringToList(this.getUserIdsOrNamesListSpec(), usersSpecList);
        return usersSpecList;
    }
}
