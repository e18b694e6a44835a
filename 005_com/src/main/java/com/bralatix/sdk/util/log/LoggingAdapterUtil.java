/*
 * Keeps one process-wide set of log aliases and rewires java.util.logging handlers whenever that
 * set is replaced. The set is a GetProperty with a "prefix" namespace and an "exact" namespace,
 * each mapping a logger name to a key in Debug.getStreams(). setLogAliases stores the new set and
 * notifies LogResolver. It then removes every handler from each logger named in the old set, and
 * binds fresh handlers for each name in the new set. Each bound logger gets a DebugHandler at INFO
 * when its stream key resolves to a writer, plus an SEVERE handler on Debug.err.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.props.GetProperty;

import java.io.PrintWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingAdapterUtil {
    /**
     * constant for prefix matching
     */
    public static final String ALIASES_NS_PREFIX = "prefix";
    /**
     * constant for exact matching
     */
    public static final String ALIASES_NS_EXACT = "exact";
    /**
     * Read by bindNewHandlers and getCurrentLogAliases; volatile so a replacement made on one
     * thread is visible to readers on others.
     */
    private static volatile GetProperty currentLogAliases;

    private LoggingAdapterUtil() {
        // cannot be instantiated
    }

    /**
     *
     * @param <L>
     *            Logger class
     */
    public interface PrefixAlias<L> {
        String getAlias();

        L getLogger();
    }

    /**
     * A simple #PrefixAlias
     *
     * @param <L>
     *            concrete logger class
     */
    protected static final class SimplePrefixAlias<L> implements PrefixAlias<L> {
        /** the prefix */
        public final String prefix;
        /** the logger instance */
        public final L logger;

        /**
         * constructor
         *
         * @param prefix
         * @param logger
         */
        protected SimplePrefixAlias(final String prefix, final L logger) {
            // Normalises a non-empty prefix to end with a dot, so "com.foo" becomes "com.foo."
            // while "com.foo." and "" are kept as given; prefix must be non-null.
            this.prefix = prefix.length() > 0 && !prefix.endsWith(".") ? prefix + "." : prefix;
            this.logger = logger;
        }

        @Override
        public final String getAlias() {
            return prefix;
        }

        @Override
        public final L getLogger() {
            return logger;
        }

        @Override
        public final boolean equals(final Object other) {
            if (!(other instanceof SimplePrefixAlias)) {
                return false;
            }
            // Equality and hashCode use only the normalised prefix, so two aliases with different
            // loggers but the same prefix are equal.
            return prefix.equals(((SimplePrefixAlias<?>) other).prefix);
        }

        @Override
        public final int hashCode() {
            return 31 * prefix.hashCode();
        }

        @Override
        public final String toString() {
            // Renders the prefix as a wildcard pattern, e.g. "com.foo." prints as "com.foo.*".
            return prefix + "*";
        }
    }

    /**
     * Update the current log aliases and rebind the handlers.
     *
     * @param newLogAliases
     */
    public static final void setLogAliases(final GetProperty newLogAliases) {
        final GetProperty oldLogAliases = currentLogAliases;
        // The field must be updated before onAliasesChanged runs, because bindNewHandlers reads
        // the new set from the field rather than from a parameter; newLogAliases must therefore be
        // non-null.
        currentLogAliases = newLogAliases;
        LogResolver.onAliasesChanged(newLogAliases);
        onAliasesChanged(oldLogAliases);
    }

    public static final GetProperty getCurrentLogAliases() {
        return currentLogAliases;
    }

    private static final void onAliasesChanged(final GetProperty oldLogAliases) {
        removeOldHandlers(oldLogAliases);
        bindNewHandlers();
    }

    private static final void removeOldHandlers(final GetProperty oldLogAliases) {
        if (oldLogAliases == null) {
            return;
        }
        // Logger.getLogger returns the existing logger of that name, or creates one, so names that
        // were never bound are harmless here.
        for (final String alias : oldLogAliases.getNamespace(ALIASES_NS_PREFIX).getPropertyNames()) {
            removeHandlers(Logger.getLogger(alias));
        }
        for (final String alias : oldLogAliases.getNamespace(ALIASES_NS_EXACT).getPropertyNames()) {
            removeHandlers(Logger.getLogger(alias));
        }
    }

    private static final void removeHandlers(final Logger l) {
        // Logger.getHandlers returns an array, so removing handlers while looping over it does not
        // disturb the iteration.
        for (final Handler h : l.getHandlers()) {
            l.removeHandler(h);
        }
    }

    private static final void bindNewHandlers() {
        final GetProperty prefixes = currentLogAliases.getNamespace(ALIASES_NS_PREFIX);
        for (final String alias : prefixes.getPropertyNames()) {
            // The alias's property value is the key into Debug.getStreams(); when no stream is
            // registered under it, the lookup yields null and handleAlias skips the INFO handler.
            handleAlias(alias, (DebugWriter) Debug.getStreams().get(prefixes.getProperty(alias)));
        }
        final GetProperty exact = currentLogAliases.getNamespace(ALIASES_NS_EXACT);
        for (final String alias : exact.getPropertyNames()) {
            handleAlias(alias, (DebugWriter) Debug.getStreams().get(exact.getProperty(alias)));
        }
    }

    private static final void handleAlias(final String logName, final DebugWriter debug) {
        final Logger l = Logger.getLogger(logName);
        // Clearing first means repeated binding never stacks handlers; a name listed in both
        // namespaces ends up with the handlers from the exact pass, which runs second.
        removeHandlers(l);
        if (debug != null) {
            final DebugHandler debugHandler = new DebugHandler(debug);
            debugHandler.setLevel(Level.INFO);
            l.addHandler(debugHandler);
        }
        // The SEVERE handler on Debug.err is attached even when no debug stream was found, so
        // severe records from aliased loggers always reach the error writer.
        final PrintWriterHandler<PrintWriter> errHandler = new PrintWriterHandler<>(Debug.err);
        errHandler.setLevel(Level.SEVERE);
        l.addHandler(errHandler);
    }
}
